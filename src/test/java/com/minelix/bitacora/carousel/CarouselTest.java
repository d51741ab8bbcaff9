/*
 * Checks the first-run carousel that MainActivity shows when started through the manifest's
 * launcher intent. It has five pages, opens on the sync tutorial title and offers a support link.
 * Its next button moves the pager and the dot indicator together to the last page, where the
 * button reads got_it2. The last press stores carouselShown in the default shared preferences and
 * starts WelcomeActivity; a second launch then skips the carousel layout and goes straight to the
 * welcome screen.
 */
package com.minelix.bitacora.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.matthewtamlin.sliding_intro_screen_library.DotIndicator;
import com.minelix.bitacora.MainActivity;
import com.minelix.bitacora.R;
import com.minelix.bitacora.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    private static MainActivity launch() {
        // The launch intent comes from the package manager, so MainActivity starts as the launcher
        // would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void firstStartShowsTheCarouselUntilItsLastPageThenWelcomeOnEveryStart() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.carouselViewPager);
        DotIndicator dots = activity.findViewById(R.id.carouselViewPagerIndicator);
        Button next = activity.findViewById(R.id.carouselNextButton);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.tutorial_c_sync),
                ((TextView) activity.findViewById(R.id.carouselPageTitle)).getText().toString());

        // The support link starts a view intent whose host is checked below.
        activity.findViewById(R.id.carouselSupportLink).performClick();
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("api.whatsapp.com", whatsapp.getData().getHost());

        // Four presses: before each, pager and indicator agree on page n, read from the
        // indicator's private selectedItem by reflection; they end on 4, the last of the five
        // pages.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, (int) ReflectionHelpers.getField(dots, "selectedItem"));
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, (int) ReflectionHelpers.getField(dots, "selectedItem"));
        assertEquals(activity.getString(R.string.got_it2), next.getText().toString());

        next.performClick();
        // The flag stored here is what the second launch below finds, since both activities read
        // the same default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("carouselShown", false));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        MainActivity later = launch();
        // A null pager means the carousel layout was never set on the second launch.
        assertNull(later.findViewById(R.id.carouselViewPager));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
