/*
 * Opens ProgressBarActivity under Robolectric and drives its buttons the way a user would. It
 * clicks the separation, period and growth buttons a set number of times and checks that the
 * ProgressBar and the labels next to the buttons reach exact values. Then it checks that the
 * progress buttons set 100 and 0, and that one minus or plus step stays within a third of those
 * ends.
 */
package com.minelix.bitacora.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.util.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarToolTest {

    @Test
    public void buttonsChangeSeparationPeriodGrowthAndProgress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressBarActivity.class);
        // Fails right here if the activity cannot be resolved, for example when the manifest does
        // not declare it, rather than failing later inside buildActivity.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ProgressBarActivity activity = Robolectric.buildActivity(ProgressBarActivity.class, intent).setup().get();
        ProgressBar bar = activity.findViewById(R.id.progressbar);

        // Each click moves a value by exactly 0.05, however many came before.
        click(activity, R.id.progressbar_separation_minus, 8);
        // A delta of 0f demands exact float equality with 2.3f, so any rounding that builds up
        // over the clicks fails the test.
        assertEquals(2.3f, bar.getSeparationScaleX(), 0f);
        click(activity, R.id.progressbar_period_minus, 2);
        assertEquals(1.0f, bar.getAnimationDuration(), 0f);
        click(activity, R.id.progressbar_growth_plus, 15);
        assertEquals(1.1f, bar.getPulseScale(), 0f);
        assertEquals("2.3", text(activity, R.id.progressbar_separation));
        assertEquals("1.0", text(activity, R.id.progressbar_period));
        assertEquals("1.1", text(activity, R.id.progressbar_growth));

        activity.findViewById(R.id.progressbar_progress_100).performClick();
        assertEquals(100, bar.getLoadProgress());
        activity.findViewById(R.id.progressbar_progress_minus).performClick();
        // One minus step from 100 may land anywhere above 67 and up to 100, so the test does not
        // fix the step size.
        assertTrue(bar.getLoadProgress() > 67 && bar.getLoadProgress() <= 100);
        activity.findViewById(R.id.progressbar_progress_0).performClick();
        activity.findViewById(R.id.progressbar_progress_plus).performClick();
        assertTrue(bar.getLoadProgress() >= 0 && bar.getLoadProgress() < 33);
        // The progress label must show the bar's integer progress as it stands.
        assertEquals(String.valueOf(bar.getLoadProgress()), text(activity, R.id.progressbar_progress));
    }

    private static void click(ProgressBarActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Returns the label's text as a String, so it can be compared with the expected text.
     */
    private static String text(ProgressBarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
