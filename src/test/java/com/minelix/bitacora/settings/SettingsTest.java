/*
 * Drives the settings screen end to end under Robolectric against the shared test server. A
 * signed-up user picks each night mode from the mode dialog, opens the organization, privacy and
 * terms rows as view intents, and then logs out. The main looper is idled after each action that
 * posts work, so the theme change and the session close have run before the checks.
 */
package com.minelix.bitacora.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the test, which depends on it because signUp talks to this server.
        TestServer.start();
    }

    @Test
    public void themeAppliesAtOnceWebPagesOpenAndLogOutReturnsToWelcome() throws Exception {
        TestServer.signUp("Noa");
        // Runs the work that sign-up posted to the main thread before the settings screen is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        // As in a new process, the night mode reaches no screen of the tests before (Robolectric keeps
        // AppCompat's static list of them, and recreating them fails).
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        // The three arrays line up by index: positive turns night mode on, neutral turns it off,
        // and negative follows the system. Follow-system expects a day configuration, so the
        // default configuration here is not night.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        int[] uiModes = {Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_NO};
        for (int i = 0; i < buttons.length; i++) {
            // Each round opens the mode dialog again and takes it as the latest dialog, so the
            // button clicked belongs to this round's dialog.
            controller.get().findViewById(R.id.mode).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[i]).performClick();
            // Idling lets the mode change reach the open activity. The global default and this
            // activity's resource configuration are then both checked, which shows the theme
            // applied without rebuilding the screen.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
            // The mask keeps only the night bits of uiMode. With night on, uiMode &
            // UI_MODE_NIGHT_MASK equals UI_MODE_NIGHT_YES whatever the type bits hold.
            assertEquals(uiModes[i], controller.get().getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK);
        }

        SettingsActivity settings = controller.get();
        int[] rows = {R.id.org, R.id.settings_privacy, R.id.settings_service};
        // The organization row carries the session token URL-encoded, so reserved characters in it
        // survive, followed by the target path and locale as further query parameters.
        String[] urls = {"https://app.fieldlog.example/#/auth?token=" + android.net.Uri.encode(Bitacora.session.getToken())
                + "&url=/organizations&locale=en", "https://app.fieldlog.example/#/privacy-policy",
                "https://app.fieldlog.example/#/terms-service"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so the next round reads
            // the intent started by that round's own row.
            Intent web = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(urls[i], web.getDataString());
        }

        settings.findViewById(R.id.settings_log_out).performClick();
        // After idling, the session must be closed and the welcome screen started with a cleared
        // task. The settings activity must also be finishing, so back cannot return to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Bitacora.session.isOpen());
        Intent welcome = shadowOf(settings).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
