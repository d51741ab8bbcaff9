/*
 * Holds what the day-log tests share: signing up and syncing, saving entries the way the app does,
 * starting ProjectLogActivity on a day, reading row texts, and sending touches and swipes. Entries
 * are saved with ProjectEntrySaver for the configured organization, so signUp, which also syncs,
 * has to run before save. touch keeps the down time and position of the last ACTION_DOWN in static
 * fields, so every gesture it sends must begin with ACTION_DOWN.
 */
package com.minelix.bitacora.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.user.User;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the day-log tests share: a signed-up user after a sync, entries saved as the app saves them, the screen. */
final class DayLogHost {
    /**
     * The day the tests centre on. Nearby days are written as DAY plus or minus a count, and the
     * swipe test reaches the next day at DAY + 1.
     */
    static final int DAY = 20240610;
    private static long downTime;
    private static final int[] downAt = new int[2];

    static User signUp(String name) throws Exception {
        User user = TestServer.signUp(name);
        // The sync sets the configured organization that save() passes to the saver.
        TestServer.sync();
        return user;
    }

    static <T extends ProjectEntry> T save(T entry, int day, String project) {
        entry.setDay(day);
        entry.setProjectName(project);
        // An empty attachments array rather than none at all.
        entry.setAttachments(new Attachment[0]);
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), entry, null).save();
        return entry;
    }

    static Worklog worklog(String title) {
        Worklog worklog = new Worklog();
        worklog.setTitle(title);
        return worklog;
    }

    /** An open entry that is still in progress. */
    static Worklog open(String title, boolean progressive) {
        Worklog worklog = worklog(title);
        worklog.getOpenState().setOpen(true);
        worklog.getOpenState().setProgressive(progressive);
        // The end day is DAY + 20, so the entry is still open on DAY and on the days around it.
        worklog.getOpenState().setEndDay(DAY + 20);
        return worklog;
    }

    static ProjectLogActivity start(int day) {
        // The day is set before the activity is built so that it loads that day. The 100 ms idle
        // lets the posted loading finish.
        Bitacora.configuration.setDay(day);
        ProjectLogActivity activity = Robolectric.buildActivity(ProjectLogActivity.class).setup().get();
        idle(100);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main texts of the rows a list shows. */
    static List<String> rows(Activity activity, int listId) {
        // The idle lets pending adapter updates bind their rows. Only the children currently laid
        // out are read.
        idle(50);
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), R.id.project_entry_list_item_main));
        }
        return texts;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger event at an offset from where the gesture's ACTION_DOWN found the view's centre. */
    static void touch(Activity activity, View view, int action, float dx, float dy) {
        // Every event of one gesture carries the downTime of its ACTION_DOWN.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
            // The position is taken once, at ACTION_DOWN, so later events stay offsets from that
            // point.
            view.getLocationInWindow(downAt);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action,
                downAt[0] + view.getWidth() / 2f + dx, downAt[1] + view.getHeight() / 2f + dy, 0));
    }

    /** A quick horizontal swipe (60 ms) across the view; a negative distance moves the finger to the left. */
    static void swipe(Activity activity, View view, float distance) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Steps 0 to 3 send a down, two moves and an up, 20 ms apart. x advances by a third of the
        // distance each step; for -150 the offsets are 0, -50, -100 and -150.
        for (int step = 0; step <= 3; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action,
                    at[0] + view.getWidth() / 2f + distance * step / 3, at[1] + view.getHeight() / 2f, 0));
        }
    }
}
