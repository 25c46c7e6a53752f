package com.galvilio.strangers;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.lovepiyuapps.livechat.R;

import chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;

/** Test helper: the chat server stand-in, and a new user's way from launch to the profile step and home. */
public abstract class HomeBase {

    protected final AppDriver driver = new AppDriver();
    protected ChatServer server;
    private Locale locale;

    @Before
    public void startServer() {
        locale = Locale.getDefault();
        server = ChatServer.start(URI.create(System.getProperty("chat.server")).getPort());
    }

    @After
    public void stopAll() {
        driver.finishAll();
        server.stop();
        Locale.setDefault(locale);
    }

    /** Launch and handshake: a new user's introduction. */
    protected SetupActivity toSetup() {
        driver.launch();
        driver.skip(Duration.ofSeconds(2)); // the launch screen's fade
        return driver.runUntilTop(SetupActivity.class, 15000);
    }

    /** The introduction's start button: a new user's profile step. */
    protected SetupActivity toProfileStep() {
        SetupActivity setup = toSetup();
        click(R.id.buttonStart);
        driver.runUntil(5000, () -> setup.findViewById(R.id.buttonSkipLogin) != null);
        return setup;
    }

    /** Picks the date in the birth date field's picker (month from 0). */
    protected void pickBirthDate(int year, int month, int day) {
        click(R.id.dobEdit);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runUntil(1000, () -> !picker.isShowing());
    }

    /** A new user's setup with a profile, to the home screen. */
    protected HomeActivity toHome() {
        toProfileStep();
        click(R.id.rButtonMale);
        pickBirthDate(1990, 4, 12);
        click(R.id.buttonSkipLogin);
        return driver.runUntilTop(HomeActivity.class, 5000);
    }

    protected View view(int id) {
        return driver.top().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
    }
}
