/*
 * Robolectric tests of the project log's open-entries panel: which saved entries it lists, how the
 * split slider above it resizes it, and how progress logged from the panel moves an entry out.
 * Each test signs up a user through DayLogHost, saves entries on days before or on DAY against the
 * shared TestServer, starts ProjectLogActivity for DAY, and then drives it with touch events and
 * looper idling. Row text read back from the two RecyclerViews is how every test checks what each
 * list shows. The private helpers build the repeated touch sequences and layout parameters.
 */
package com.minelix.bitacora.project;

import static com.minelix.bitacora.project.DayLogHost.DAY;
import static com.minelix.bitacora.project.DayLogHost.idle;
import static com.minelix.bitacora.project.DayLogHost.open;
import static com.minelix.bitacora.project.DayLogHost.rows;
import static com.minelix.bitacora.project.DayLogHost.save;
import static com.minelix.bitacora.project.DayLogHost.signUp;
import static com.minelix.bitacora.project.DayLogHost.start;
import static com.minelix.bitacora.project.DayLogHost.text;
import static com.minelix.bitacora.project.DayLogHost.touch;
import static com.minelix.bitacora.project.DayLogHost.worklog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.util.SplitSlider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The project and util packages are listed for Robolectric instrumentation, which covers
 * ProjectLogActivity and SplitSlider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.minelix.bitacora.project", "com.minelix.bitacora.util"})
public class OpenEntriesTest {

    // Runs once for the whole class; every test then signs up and saves entries against this one
    // server.
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    // Four entries cover the panel's filter: two unfinished open entries from earlier days, one
    // open entry at progress 100, and one entry on DAY itself.
    @Test
    public void thePanelListsUnfinishedOpenEntriesResizesByDragAndALongPressShowsOnlyMine() throws Exception {
        saveMineAndAnOpenOne("Hana");
        Worklog finished = open("Gate", true);
        // Gate is open but at progress 100, so the panel must leave it out even though it is saved
        // on an earlier day like the others.
        finished.getOpenState().setProgress(100);
        save(finished, DAY - 2, "House");
        // Walls is saved on DAY, so it belongs in the day's own list and not in the panel of open
        // entries.
        save(worklog("Walls"), DAY, "House");
        ProjectLogActivity activity = start(DAY);
        // Compared as sets because the test fixes no order for the panel's rows.
        assertEquals(new HashSet<>(Arrays.asList("Paint", "Fence")),
                new HashSet<>(rows(activity, R.id.project_log_open_entries_recyclerview)));
        assertEquals(Collections.singletonList("Walls"), rows(activity, R.id.project_log_recyclerview));

        View slider = activity.findViewById(R.id.project_log_split_slider);
        View panel = (View) activity.findViewById(R.id.project_log_open_entries_recyclerview).getParent();
        // The panel's laid-out height is the distance both drags use, so it must be positive for
        // the collapse and restore checks to mean anything.
        int openHeight = panel.getHeight();
        assertTrue(openHeight > 0);
        // A downward drag by the panel's full height collapses it to 0, and an upward drag by the
        // same amount restores exactly the first height.
        drag(activity, slider, openHeight);
        assertEquals(0, panel.getHeight());
        drag(activity, slider, -openHeight);
        assertEquals(openHeight, panel.getHeight());

        // A press held 1000 ms without moving counts as a long press, which narrows the panel to
        // Paint, the only entry assigned to the signed-up user.
        touch(activity, slider, MotionEvent.ACTION_DOWN, 0, 0);
        idle(1000);
        touch(activity, slider, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Collections.singletonList("Paint"), rows(activity, R.id.project_log_open_entries_recyclerview));
        ImageView icon = activity.findViewById(R.id.project_log_split_slider_icon);
        // getCreatedFromResId reports which drawable resource the icon was loaded from, so this
        // checks that the filter switched the arrow to its "on" image.
        assertEquals(R.drawable.open_entries_arrow_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(activity, R.color.bitacora_green),
                ((ColorDrawable) activity.findViewById(R.id.project_log_split_slider_separator).getBackground()).getColor());
    }

    /** Signs the user up and saves two open entries: "Paint", assigned to the user, and "Fence". */
    private static void saveMineAndAnOpenOne(String userName) throws Exception {
        User user = signUp(userName);
        Worklog mine = open("Paint", true);
        // Setting the assignee before the save is what gives the long-press filter exactly one
        // matching entry.
        mine.setAssigneeId(user.getId());
        save(mine, DAY - 3, "House");
        save(open("Fence", false), DAY - 1, "House");
    }

    // Drag helper: press, move halfway, move the full distance, release, then wait long enough for
    // the slider to settle before the caller reads heights.
    private static void drag(Activity activity, View slider, int distance) {
        // Every y is shifted by the same -8, so press and release lie exactly distance apart; for
        // example, distance 200 gives y values -8, 92, 192 and 192.
        touch(activity, slider, MotionEvent.ACTION_DOWN, 0, -8);
        // The 20 ms gaps space the events out in time, so the slider treats them as a drag rather
        // than a single instant.
        idle(20);
        touch(activity, slider, MotionEvent.ACTION_MOVE, 0, distance / 2f - 8);
        idle(20);
        touch(activity, slider, MotionEvent.ACTION_MOVE, 0, distance - 8);
        touch(activity, slider, MotionEvent.ACTION_UP, 0, distance - 8);
        // Idling 1000 ms lets any settling after the release finish before the caller measures the
        // panel.
        idle(1000);
    }

    // The second half builds a SplitSlider by hand in a plain RelativeLayout, with no snap
    // heights, to check that the bottom view follows the drag exactly.
    @Test
    public void aFirstLongPressShowsOnlyMineAndASliderOverPlainViewsWithoutSnapHeightsFollowsADragAndATap() throws Exception {
        saveMineAndAnOpenOne("Jon");
        ProjectLogActivity activity = start(DAY);
        View slider = activity.findViewById(R.id.project_log_split_slider);
        touch(activity, slider, MotionEvent.ACTION_DOWN, 0, 0);
        idle(1000);
        touch(activity, slider, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Collections.singletonList("Paint"), rows(activity, R.id.project_log_open_entries_recyclerview));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout body = new RelativeLayout(host);
        FrameLayout bot = new FrameLayout(host);
        bot.setId(View.generateViewId());
        // The top view has height -1 (MATCH_PARENT) and sits above bot, so it fills whatever
        // height bot leaves.
        body.addView(new View(host), below(bot, -1, 0));
        // bot starts 200 px high and is pinned to the parent's bottom, so a taller bot pushes its
        // top edge up.
        RelativeLayout.LayoutParams botParams = new RelativeLayout.LayoutParams(-1, 200);
        botParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        body.addView(bot, botParams);
        SplitSlider bare = new SplitSlider(host);
        // The slider is 40 px high, placed above bot with a bottom margin of -20, so it straddles
        // the boundary: 20 px over the top view and 20 px over bot.
        body.addView(bare, below(bot, 40, -20));
        bare.setTopView(body.getChildAt(0));
        bare.setBotView(bot);
        host.setContentView(body);
        // Idling gives the new content view a layout pass before any touch is dispatched.
        idle(100);
        // An upward drag of 60 px grows bot from 200 to 260; with no snap heights nothing rounds
        // the result.
        drag(host, bare, -60);
        assertEquals(260, bot.getHeight());
        // A 20 ms press and release with no movement is a tap, and bot must stay at 260.
        touch(host, bare, MotionEvent.ACTION_DOWN, 0, 0);
        idle(20);
        touch(host, bare, MotionEvent.ACTION_UP, 0, 0);
        idle(100);
        assertEquals(260, bot.getHeight());
    }

    // Width -1 is MATCH_PARENT; the view is placed above bot, and a negative bottomMargin lets it
    // overlap bot by that many pixels.
    private static RelativeLayout.LayoutParams below(View bot, int height, int bottomMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, height);
        params.addRule(RelativeLayout.ABOVE, bot.getId());
        params.bottomMargin = bottomMargin;
        return params;
    }

    // Paint and Fence are open entries from earlier days; Paint is the one driven to 100% here.
    @Test
    public void tappingAnOpenEntryLogsProgressWithinItsBoundsAndAFinishedEntryLeavesThePanel() throws Exception {
        signUp("Ivan");
        save(open("Paint", true), DAY - 3, "House");
        save(open("Fence", false), DAY - 1, "House");
        ProjectLogActivity activity = start(DAY);
        RecyclerView openEntries = activity.findViewById(R.id.project_log_open_entries_recyclerview);
        // The loop looks up Paint by its text because the panel's row order is not fixed.
        for (int i = 0; i < openEntries.getChildCount(); i++) {
            if (text(openEntries.getChildAt(i), R.id.project_entry_list_item_main).equals("Paint")) {
                openEntries.getChildAt(i).performClick();
            }
        }
        idle(500);
        TextView percentage = activity.findViewById(R.id.percentage_scroller_text);
        View add = activity.findViewById(R.id.percentage_scroller_add);
        View subtract = activity.findViewById(R.id.percentage_scroller_subtract);
        // The scroller starts at 1%, which is also its lowest value.
        assertEquals("1%", percentage.getText().toString());
        tap(activity, add, 2);
        assertEquals("3%", percentage.getText().toString());
        // Five subtractions from 3% would give -2%, but the value stops at the 1% lower bound.
        tap(activity, subtract, 5);
        assertEquals("1%", percentage.getText().toString());
        // Holding add for 3000 ms keeps raising the value until it stops at the 100% upper bound.
        touch(activity, add, MotionEvent.ACTION_DOWN, 0, 0);
        idle(3000);
        touch(activity, add, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("100%", percentage.getText().toString());

        // The view button opens EditProjectEntryActivity as the multi-edit progress helper.
        activity.findViewById(R.id.alert_progresslog_view).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProjectEntryActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("show_as_multi_edit_progress_helper", false));
        // The details button passes the progress entry at 100% with should_save false, so that
        // screen edits it without saving it itself.
        activity.findViewById(R.id.alert_progresslog_details).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertFalse(details.getBooleanExtra("should_save", true));
        assertEquals(100, ((Progresslog) details.getParcelableExtra("project_entry")).getProgress());

        TextView done = activity.findViewById(R.id.alert_progresslog_done);
        assertEquals("Update", done.getText().toString());
        // Logging 100% finishes Paint, so it leaves the panel and shows in the day's list, its top
        // line carrying "100% ".
        done.performClick();
        idle(500);
        assertEquals(Collections.singletonList("Fence"), rows(activity, R.id.project_log_open_entries_recyclerview));
        RecyclerView list = activity.findViewById(R.id.project_log_recyclerview);
        assertEquals(Collections.singletonList("Paint"), rows(activity, R.id.project_log_recyclerview));
        assertTrue(text(list.getChildAt(0), R.id.project_entry_list_item_top).contains("100% "));
    }

    // Sends each press and release with no idle between them, so every repeat is a short tap and
    // never a hold.
    private static void tap(ProjectLogActivity activity, View view, int times) {
        for (int i = 0; i < times; i++) {
            touch(activity, view, MotionEvent.ACTION_DOWN, 0, 0);
            touch(activity, view, MotionEvent.ACTION_UP, 0, 0);
        }
    }
}
