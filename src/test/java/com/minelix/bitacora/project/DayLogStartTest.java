/*
 * Checks what ProjectLogActivity does when it starts. The header's MenuProgressBar animates while
 * a sync runs and stops afterwards, turns from black to red once the session token is invalidated,
 * and opens MenuActivity when tapped. Starting the screen also posts the device locale for a user
 * who has none and gives the user id to Mixpanel. The dots' colour is read by drawing the view
 * into a bitmap, which is why that test runs in native graphics mode.
 */
package com.minelix.bitacora.project;

import static com.minelix.bitacora.project.DayLogHost.DAY;
import static com.minelix.bitacora.project.DayLogHost.idle;
import static com.minelix.bitacora.project.DayLogHost.signUp;
import static com.minelix.bitacora.project.DayLogHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.menu.MenuActivity;
import com.minelix.bitacora.menu.MenuProgressBar;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DayLogStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuDotsPulseWhileASyncRunsTurnRedWithoutATokenAndOpenTheMenu() throws Exception {
        signUp("Kim");
        ProjectLogActivity activity = start(DAY);
        MenuProgressBar dots = activity.findViewById(R.id.project_log_header_dots);
        // The dots are animating right after start, before the test runs any sync; the sync that
        // follows leaves them still.
        assertTrue(dots.isAnimating());
        TestServer.sync();
        assertFalse(dots.isAnimating());
        List<Boolean> whileRunning = new ArrayList<>();
        // The receiver records the dots' state at each progress broadcast whose "done" extra is
        // false, that is, while the sync is running.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getBooleanExtra("done", false)) {
                    whileRunning.add(dots.isAnimating());
                }
            }
        }, new IntentFilter(SyncService.PROGRESS_REPORT_INTENT));
        TestServer.sync();
        // At least one progress report arrived, and the dots were animating at every one of them.
        assertTrue(whileRunning.size() > 0 && !whileRunning.contains(false));
        assertFalse(dots.isAnimating());

        assertEquals(ContextCompat.getColor(activity, R.color.bitacora_black), middleDotColor(dots));
        Bitacora.session.invalidateToken();
        // Runs posted work so that the token change reaches the dots before they are drawn.
        idle(100);
        assertEquals(ContextCompat.getColor(activity, R.color.bitacora_red), middleDotColor(dots));
        dots.performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static int middleDotColor(MenuProgressBar dots) {
        // Draws the view into an ARGB bitmap and samples the centre pixel, where the middle dot
        // lies.
        Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        return bitmap.getPixel(dots.getWidth() / 2, dots.getHeight() / 2);
    }

    @Test
    public void onStartTheUserIdGoesToTheAnalyticsAndAMissingLocaleIsPosted() throws Exception {
        User user = signUp("Lia");
        // A newly signed-up user has an empty default locale.
        assertEquals("", new UserTable().getUser(user.getId()).getDefaultLocale());
        // A paused executor holds the AsyncTasks started during start until runAll, after which
        // the default executor is restored.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ProjectLogActivity activity = start(DAY);
        requests.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The sync brings the posted locale back into the local user table.
        TestServer.sync();
        assertEquals(Locale.getDefault().toLanguageTag(), new UserTable().getUser(user.getId()).getDefaultLocale());
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, ProjectLogActivity.MIXPANEL_TOKEN);
        // Both Mixpanel's event identity and its people identity are the user id written as a
        // string.
        assertEquals(String.valueOf(user.getId()), mixpanel.getDistinctId());
        assertEquals(String.valueOf(user.getId()), mixpanel.getPeople().getDistinctId());
    }
}
