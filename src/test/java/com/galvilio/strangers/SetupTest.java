/*
 * Checks the setup screen of a new user through helpers and fields inherited from HomeBase: the
 * profile step refuses to go on until gender and birth date are set, the guidelines link opens a
 * web page built from the app and device locales and returns to the same setup, and Facebook
 * sign-in sends two tracker events and writes a success line to the crash log. Each test compares
 * app state with what the shared ChatServer recorded for the stored user.
 */
package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.galvilio.strangers.activities.DisclaimerActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.lovepiyuapps.livechat.R;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A new user's setup: the profile step's checks, the guidelines page, Facebook sign-in tracked and logged. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends HomeBase {

    @Test
    public void profileStepNeedsGenderAndBirthDate() {
        SetupActivity setup = toProfileStep();
        // The server's record for the user the app stored, so the test can see that no profile is
        // sent until both fields are valid.
        ChatServer.User user = server.user(PreferenceManager.getDefaultSharedPreferences(setup)
                .getString("userIdentifier", ""));

        click(R.id.buttonSkipLogin);
        // With no gender chosen only the gender group is animated; the date field is not flagged
        // yet.
        assertNotNull(view(R.id.rGender).getAnimation());
        assertNull(view(R.id.dobEdit).getAnimation());

        click(R.id.rButtonFemale);
        click(R.id.buttonSkipLogin);
        // Once gender is set, the missing date is the field that gets flagged.
        assertNotNull(view(R.id.dobEdit).getAnimation());
        driver.run(300);
        // After letting the looper run, setup is still on top and nothing reached the server.
        assertSame(setup, driver.top());
        assertTrue(user.profile.isEmpty());

        // Month 11 comes back as birthMonth=12 below, so months are passed here counting from
        // zero.
        pickBirthDate(1990, 11, 24);
        click(R.id.buttonSkipLogin);
        driver.runUntilTop(HomeActivity.class, 5000);
        assertTrue(setup.isDestroyed());
        assertTrue(driver.runUntil(5000, () -> !user.profile.isEmpty()));
        // Comparing the whole string also fixes the key order of the server's profile map.
        assertEquals("{gender=female, birthDay=24, birthMonth=12, birthYear=1990}", user.profile.toString());
    }

    @Test
    public void guidelinesPageWithTheLocales() {
        // The device locale set here shows up in the page address as the device language and
        // locale, apart from the app's own language and locale.
        Locale.setDefault(new Locale("de", "AT"));
        SetupActivity setup = toSetup();
        click(R.id.guidelinesText);
        DisclaimerActivity page = driver.runUntilTop(DisclaimerActivity.class, 5000);
        assertEquals("https://service.example/static/html/disclaimer.php?appLanguage=en&appLocale=en_US"
                        + "&deviceLanguage=de&deviceLocale=de_AT",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The up arrow is found as the only ImageButton child, and clicking it goes back.
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar); // its up arrow
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // assertSame shows the same setup instance comes back rather than a new one.
        assertSame(setup, driver.runUntilTop(SetupActivity.class, 5000));
    }

    @Test
    public void facebookSignInIsTrackedAndInTheCrashLog() {
        toProfileStep();
        // Counted first, so only the hits made by this sign-in are compared.
        int before = driver.app().getTracker().getHits().size();
        click(R.id.buttonFacebookLogin);
        driver.runUntilTop(HomeActivity.class, 5000);

        List<Map<String, String>> hits = driver.app().getTracker().getHits();
        // Exactly two events in this order, each equal to the map built by event.
        assertEquals(List.of(event("Start"), event("Success")), hits.subList(before, hits.size()));
        List<String> crashLog = new ArrayList<>();
        // Collects the messages logged under this tag, so a failing check prints the whole log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrash")) crashLog.add(item.msg);
        assertTrue(crashLog.toString(), crashLog.stream().anyMatch(m -> m.endsWith("(P4): Facebook Login success")));
        // No message mentioning onCreate may be logged during this flow.
        assertTrue(crashLog.toString(), crashLog.stream().noneMatch(m -> m.contains("onCreate")));
    }

    /**
     * HashMap equality ignores insertion order, so only the three keys and their values have to
     * match.
     */
    private static Map<String, String> event(String action) {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", "event");
        hit.put("category", "FacebookLogin");
        hit.put("action", action);
        return hit;
    }
}
