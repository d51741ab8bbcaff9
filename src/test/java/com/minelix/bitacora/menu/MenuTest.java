/*
 * Checks that tapping the dots in the project-log header starts MenuActivity, and that each of the
 * menu's three rows shows a title and a subtitle and starts its own screen. Each of those screens
 * must repeat the same title and subtitle in its header, and its back button must finish it. Each
 * screen is built by Robolectric from the intent the menu actually recorded, so whatever that
 * intent carries reaches the screen. The server starts once for the class, and the sign-up's
 * queued main-looper work is run before the log screen is built.
 */
package com.minelix.bitacora.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.organization.OrgsActivity;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.reports.ReportsActivity;
import com.minelix.bitacora.settings.SettingsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void dotsOpenTheMenuWhoseRowsOpenEachScreenWithItsHeader() throws Exception {
        TestServer.signUp("Mia");
        // Runs the main-looper tasks that sign-up posted, so the log screen starts with the
        // session and organization in place.
        shadowOf(Looper.getMainLooper()).idle();
        Activity log = Robolectric.buildActivity(ProjectLogActivity.class).setup().get();
        log.findViewById(R.id.project_log_header_dots).performClick();
        // Robolectric does not launch started activities. getNextStartedActivity pops the recorded
        // intent, which is then used to build the menu.
        Intent menuIntent = shadowOf(log).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();

        // The three arrays are parallel: index i pairs a row id with its expected title and
        // subtitle and with the activity class it must start.
        int[] rows = {R.id.menu_reports, R.id.menu_organizations, R.id.menu_settings};
        String[][] texts = {{"Reports", "Totals, personnel and inventory"},
                {"Organizations", "Organizations and members"}, {"Settings", "Preferences and account"}};
        Class<?>[] screens = {ReportsActivity.class, OrgsActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            ViewGroup row = menu.findViewById(rows[i]);
            // Expects the row's first child to be the title TextView and its second child to be
            // the subtitle TextView.
            assertEquals(texts[i][0], ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(texts[i][1], ((TextView) row.getChildAt(1)).getText().toString());
            row.performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            assertEquals(texts[i][0], ((TextView) screen.findViewById(R.id.menu_item_header_title)).getText().toString());
            assertEquals(texts[i][1], ((TextView) screen.findViewById(R.id.menu_item_header_subtitle)).getText().toString());
            screen.findViewById(R.id.menu_item_header_back).performClick();
            // isFinishing turns true once finish() is called, so this is how a back tap is
            // observed without a real activity stack.
            assertTrue(screen.isFinishing());
        }
    }
}
