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
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ProgressBarActivity activity = Robolectric.buildActivity(ProgressBarActivity.class, intent).setup().get();
        ProgressBar bar = activity.findViewById(R.id.progressbar);

        activity.findViewById(R.id.progressbar_separation_plus).performClick();
        assertEquals(2.75f, bar.getSeparationScaleX(), 0.001f);
        activity.findViewById(R.id.progressbar_period_plus).performClick();
        activity.findViewById(R.id.progressbar_period_plus).performClick();
        assertEquals(1.2f, bar.getAnimationDuration(), 0.001f);
        activity.findViewById(R.id.progressbar_growth_plus).performClick();
        assertEquals(0.4f, bar.getPulseScale(), 0.001f);
        activity.findViewById(R.id.progressbar_growth_minus).performClick();
        assertEquals(0.35f, bar.getPulseScale(), 0.011f);
        assertEquals(String.valueOf(bar.getSeparationScaleX()), text(activity, R.id.progressbar_separation));
        assertEquals(String.valueOf(bar.getAnimationDuration()), text(activity, R.id.progressbar_period));
        assertEquals(String.valueOf(bar.getPulseScale()), text(activity, R.id.progressbar_growth));

        activity.findViewById(R.id.progressbar_progress_100).performClick();
        assertEquals(100, bar.getLoadProgress());
        activity.findViewById(R.id.progressbar_progress_minus).performClick();
        assertTrue(bar.getLoadProgress() > 67 && bar.getLoadProgress() <= 100);
        activity.findViewById(R.id.progressbar_progress_0).performClick();
        activity.findViewById(R.id.progressbar_progress_plus).performClick();
        assertTrue(bar.getLoadProgress() >= 0 && bar.getLoadProgress() < 33);
        assertEquals(String.valueOf(bar.getLoadProgress()), text(activity, R.id.progressbar_progress));
    }

    private static String text(ProgressBarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
