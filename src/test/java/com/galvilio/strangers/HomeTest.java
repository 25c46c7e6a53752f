/*
 * Drives the home screen and the screens it opens through the shared setup from HomeBase, which
 * signs up a new male user born in 1990 before most tests begin. Each test walks one feature
 * through real clicks, key presses and dialogs, then checks the visible views, the started intents
 * and the saved preferences together. Private helpers at the end wait for toolbar items and
 * screens to appear, read the latest dialog and simulate leaving and returning to the app. Tests
 * that change the default locale rely on HomeBase restoring it after each test.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvilio.strangers.activities.DisclaimerActivity;
import com.galvilio.strangers.activities.HelpActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.ProfileActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lovepiyuapps.livechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/** The home screen and what it opens; the rate prompt's clock is the test's (com.kobakei.ratethisapp instrumented). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.kobakei.ratethisapp")
public class HomeTest extends HomeBase {

    /**
     * The bottom bar and the pager must stay in step both ways: a bar click moves the pager, and a
     * pager move selects the bar item.
     */
    @Test
    public void pagerAndBottomBarInStep() {
        // Discover, page 0, is selected as soon as home opens.
        toHome();
        ViewPager pager = (ViewPager) view(R.id.pager);
        BottomNavigationView navigation = (BottomNavigationView) view(R.id.navigation);
        assertEquals(R.id.menu_discover, navigation.getSelectedItemId());

        // Friends is the second bar item, so selecting it must show pager page 1.
        click(R.id.menu_friends);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.menu_friends, navigation.getSelectedItemId());

        // This calls the pager directly, with no bar click, to check that the bar follows the
        // pager's page listener.
        pager.setCurrentItem(0); // swiped back
        assertEquals(R.id.menu_discover, navigation.getSelectedItemId());
    }

    @Test
    public void menuItemsShareAndFilterInfo() {
        // The share item's submenu lists only apps that resolve an ACTION_SEND text/plain intent,
        // so one fake app is registered before home is built.
        ResolveInfo messenger = new ResolveInfo(); // an app that takes shared text
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.example.messenger";
        messenger.activityInfo.name = "com.example.messenger.Share";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.nonLocalizedLabel = "Messenger";
        // Registering it after toHome could miss it if the share menu is built when home is
        // created.
        shadowOf(driver.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        HomeActivity home = toHome();
        // Each of these three items opens its own screen; back() waits for that screen and then
        // for home again, so a wrong target fails with a timeout.
        menu(R.id.action_view_profile);
        back(ProfileActivity.class);
        menu(R.id.action_community_guidelines);
        back(DisclaimerActivity.class);
        menu(R.id.action_support);
        back(HelpActivity.class);

        menu(R.id.action_facebook_page);
        // A page link does not open a screen of the app; it only starts a VIEW intent, so the
        // intent is read instead of waiting for a screen.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/examplepage/", page.getDataString());

        menu(R.id.action_about);
        // The about dialog fills the author string with the app's version name, here "1.0".
        assertEquals(home.getString(R.string.author, "1.0"), dialogMessage());
        // The filter info button is a view on the discover page, not a menu item, so it goes
        // through click().
        click(R.id.filterInfoButton);
        assertEquals(home.getString(R.string.filter_dialog_message), dialogMessage());

        menu(R.id.action_share); // then the app chosen: it gets the share text
        // The share item's targets sit in its submenu; item 0 is the one registered app, since no
        // other app was set up to take text.
        Menu targets = toolbarMenu().findItem(R.id.action_share).getSubMenu();
        assertEquals("Messenger", targets.getItem(0).getTitle().toString());
        // Choosing the target must start an intent aimed at that app's exact activity that carries
        // the app's share text.
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.example.messenger.Share", shared.getComponent().getClassName());
        assertEquals(home.getString(R.string.share_text), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void discoverFiltersKeptInPreferences() {
        toHome();
        // The discover filters are saved in their own preferences file, not in the default one.
        SharedPreferences prefs = driver.app().getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
        ToggleButton video = (ToggleButton) view(R.id.videoChatToggleButton);
        ToggleButton text = (ToggleButton) view(R.id.textChatToggleButton);
        click(R.id.videoChatToggleButton);
        // Both toggles start on: turning video off leaves text, and then turning text off would
        // leave no chat type, so the app turns video on again instead.
        click(R.id.textChatToggleButton); // both off is refused: video comes back
        assertTrue(video.isChecked() && !text.isChecked());
        assertTrue(prefs.getBoolean("filterVideoChatEnabled", false));
        assertFalse(prefs.getBoolean("filterTextChatEnabled", true));

        SeekBar bar = (SeekBar) view(R.id.distanceBar);
        TextView distance = (TextView) view(R.id.distanceText);
        // The bar starts at its highest position, which means no distance limit.
        assertEquals("Any distance", distance.getText().toString());
        // The locale is switched between presses so that each new label is formatted with the
        // locale current at that moment.
        Locale.setDefault(Locale.GERMANY);
        // Each left press lowers the bar by one step of 25: "Any distance", then 500, 475 and 450.
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Up to 500 km", distance.getText().toString());
        // The stored value is kilometres in every locale: 500 km is stored as 500.
        assertEquals(500, prefs.getInt("filterActualDistance", 0));
        Locale.setDefault(Locale.US);
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT);
        // Under a US locale the label is in miles while the stored value stays in km: 475 mi ×
        // 1.609 ≈ 764.
        assertEquals("Up to 475 mi", distance.getText().toString());
        assertEquals(764, prefs.getInt("filterActualDistance", 0));
        // When the country has no three-letter code, the label falls back to km and the failed
        // lookup is logged as a crash report.
        Locale.setDefault(new Locale("en", "ZZ")); // no three-letter country: km, and a crash report
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Up to 450 km", distance.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrash").stream()
                .anyMatch(l -> l.throwable instanceof java.util.MissingResourceException));
        // Three right presses go 450 → 475 → 500 → top position, and at the top the saved distance
        // key is removed, not set to a value.
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Any distance", distance.getText().toString());
        assertFalse(prefs.contains("filterActualDistance"));

        // Ages from 16: item i is age 16 + i; the other spinner follows to keep min <= max.
        Spinner min = (Spinner) view(R.id.minAgeSpinner);
        // The spinners are selected by position, so a position p means age 16 + p.
        Spinner max = (Spinner) view(R.id.maxAgeSpinner);
        // Position 14 is age 30; the minimum keeps its default of 16.
        select(max, 14);
        assertAges(prefs, 16, 30);
        // Position 34 is age 50, which is above the maximum of 30, so the maximum is raised to 50
        // as well.
        select(min, 34);
        assertAges(prefs, 50, 50);
        // A maximum of 20, at position 4, is below the minimum of 50, so the minimum drops to 20
        // and its spinner moves to position 4.
        select(max, 4);
        assertAges(prefs, 20, 20);
        assertEquals(4, min.getSelectedItemPosition());
    }

    @Test
    public void helpPageAndSupportEmail() {
        // The device locale is set before launch; the help URL must send it apart from the app's
        // own language, which stays English.
        Locale.setDefault(new Locale("de", "AT"));
        toHome();
        menu(R.id.action_support);
        HelpActivity help = driver.runUntilTop(HelpActivity.class, 5000);
        assertEquals("https://service.example/static/html/support.php?appLanguage=en&appLocale=en_US"
                        + "&deviceLanguage=de&deviceLocale=de_AT",
                shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

        // Sending an email first asks for confirmation; confirm() accepts and runs the main looper
        // so the chooser is started.
        click(R.id.sendEmailButton);
        confirm();
        // The mail intent is wrapped in a chooser, so the real SENDTO intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(help.getString(R.string.email_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@service.example", mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{"support@service.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(help.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With activity checks on, starting an intent that no activity resolves fails, which
        // drives the app down its path for when no mail app is installed.
        shadowOf(driver.app()).checkActivities(true); // no app takes it
        click(R.id.sendEmailButton);
        confirm();
        // With no mail app to take the intent, a toast must tell the user so.
        assertEquals(help.getString(R.string.email_no_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationFixRebuildsTheAdRequest() {
        HomeActivity home = toHome();
        // Home asks for coarse location on its own when it opens; the request is granted by hand
        // here and its result is passed back to home.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        shadowOf(driver.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // After the grant, home registers exactly one listener on the network provider.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.21);
        fix.setLongitude(16.37);
        shadowOf(locationManager).simulateLocation(fix);
        AdView adView = (AdView) view(R.id.adView);
        // Ads can be requested before any location is known, so the wait is for a later request
        // that carries the fix.
        assertTrue(driver.runUntil(5000, () -> adView.getLastRequest().getLocation() != null));
        AdRequest request = adView.getLastRequest();
        // The delta is 0 because the coordinates should pass through unchanged.
        assertEquals(48.21, request.getLocation().getLatitude(), 0);
        assertEquals(16.37, request.getLocation().getLongitude(), 0);
        // Gender code 1 comes from the male button picked during setup in toHome.
        assertEquals(1, request.getGender()); // male, from the setup
    }

    /** Discover shows one avatar for each user online, up to five, and as many fewer when users leave */
    @Test
    public void discoverAvatarsFollowTheUsersOnline() {
        toHome();
        // The server addresses messages by user identifier, which the app saved in its default
        // preferences at its handshake.
        String user = PreferenceManager.getDefaultSharedPreferences(driver.app()).getString("userIdentifier", "");
        String avatar = "android.resource://" + driver.app().getPackageName() + "/" + R.drawable.avatar_default_male;
        LinearLayout avatars = (LinearLayout) view(R.id.avatarsContainer);
        // The server pushes the count and one avatar URI per user, here five copies of the default
        // male avatar.
        server.send(user, "discoverStatistics", Map.of("sessionsCount", 5, "avatars", Collections.nCopies(5, avatar)));
        assertTrue(driver.runUntil(5000, () -> avatars.getChildCount() == 5));
        server.send(user, "discoverStatistics", Map.of("sessionsCount", 2, "avatars", Collections.nCopies(2, avatar)));
        // Waiting on the manager's count alone is not enough to see the layout change; the extra
        // 200 ms lets the update reach the avatars view.
        assertTrue(driver.runUntil(5000, () -> driver.app().getAvatarManager().getSessionsCount() == 2));
        driver.run(200);
        assertEquals(2, avatars.getChildCount());
    }

    /** A denial asks again only when the rationale is to be shown: a permanent one ends the flow */
    @Test
    public void deniedPermissionsAskAgainOnlyWithTheirRationale() {
        HomeActivity home = toHome();
        // One result per permission: location asks for one and camera for two, and the extra entry
        // is not read for location.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ShadowActivity.PermissionsRequest location = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, denied);
        // The same request object stays the latest, so no new request was made: with no rationale
        // to show, a denial is final.
        assertSame(location, shadowOf(home).getLastRequestedPermission());

        // Start chat with video on asks for both camera and microphone.
        click(R.id.buttonStartChat); // video chat: camera and microphone
        ShadowActivity.PermissionsRequest camera = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, camera.requestedPermissions);
        home.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, denied);
        assertSame(camera, shadowOf(home).getLastRequestedPermission());

        // Once the rationale is flagged as due, the same denial shows the location explanation
        // dialog instead of ending.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        home.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, denied);
        assertEquals(home.getString(R.string.permission_location_text), dialogMessage());
    }

    @Test
    public void ratePromptAfterItsDaysAndStarts() {
        // The first start comes from toHome; the prompt needs both enough days and enough starts.
        HomeActivity home = toHome(); // start 1
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        // Once 3 days have passed, starts 2, 3 and 4 show nothing, and only the fifth start shows
        // the prompt.
        for (int start = 2; start <= 5; start++) assertEquals(start == 5, returnShowsPrompt());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.erd_message), shadowOf(prompt).getMessage().toString());
        // "Later" resets the count: five more starts show nothing until 3 more days pass, and the
        // next start then shows the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later: counted again
        // The dialog's click handling is posted to the main looper, so it is idled before the next
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        for (int start = 1; start <= 5; start++) assertFalse(returnShowsPrompt());
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertTrue(returnShowsPrompt());

        // Rating opens the store page for the app's package and stops all later prompts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.lovepiyuapps.livechat", store.getDataString());
        assertFalse(returnShowsPrompt());
    }

    /** The user leaves the app and comes back to the home screen. */
    private boolean returnShowsPrompt() {
        // A showing dialog counts only if it was not the latest dialog before this return, so a
        // dialog left over from an earlier return is not counted.
        Dialog before = ShadowDialog.getLatestDialog();
        // The last controller in the driver's task is the top screen, which here is home.
        ActivityController<? extends Activity> home = driver.task.get(driver.task.size() - 1);
        // A full stop and restart runs the onStart path again, where the start count is taken.
        home.pause().stop();
        home.restart().resume();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest.isShowing();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // The toolbar menu can be filled only after home is laid out, so this waits for the item
        // before performing it.
        driver.runUntil(2000, () -> toolbarMenu().findItem(id) != null);
        toolbarMenu().performIdentifierAction(id, 0);
    }

    private void back(Class<? extends Activity> screen) {
        // Waiting for the expected screen first fails the test if the item opened something else,
        // and back then must return to home.
        driver.runUntilTop(screen, 5000).onBackPressed();
        driver.runUntilTop(HomeActivity.class, 5000);
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is already closed but still the latest would hold a stale message, so
        // being shown is asserted first.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(SeekBar bar, int keyCode) {
        // Only a key-down is sent; a key-down alone moves the seek bar one step.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner selection listeners run from posted callbacks, so the looper runs for 100 ms
        // before preferences are read.
        driver.run(100);
    }

    private static void assertAges(SharedPreferences prefs, int min, int max) {
        // Both ages are compared as one "min-max" string, so a failure shows both values; the
        // defaults of 16 and 99 apply when a key is missing.
        assertEquals(min + "-" + max, prefs.getInt("filterMinAge", 16) + "-" + prefs.getInt("filterMaxAge", 99));
    }
}
