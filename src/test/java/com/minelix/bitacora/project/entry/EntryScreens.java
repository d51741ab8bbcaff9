package com.minelix.bitacora.project.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The entry tests' shared steps: the day log, the screens it starts, its rows, a submitted form. */
public final class EntryScreens {

    private EntryScreens() {
    }

    /** A new user signed up and synced, with the day log open. */
    public static ProjectLogActivity openDayLog() throws Exception {
        TestServer.signUp("Ana");
        TestServer.sync();
        return dayLog();
    }

    /** The day log as WelcomeActivity starts it. */
    public static ProjectLogActivity dayLog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(ProjectLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectLogActivity.class)).setup().get();
    }

    /** The screen the day log starts after its 300 ms fade, built with the day log's own intent. */
    public static <T extends Activity> T next(ProjectLogActivity log, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(log).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static NewProjectEntryActivity tapNew(ProjectLogActivity log) {
        View add = log.findViewById(R.id.project_log_add_entry_button);
        long now = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        return next(log, NewProjectEntryActivity.class);
    }

    /** Row `position` of one of the day log's lists, as laid out on screen. */
    public static View row(ProjectLogActivity log, int listId, int position) {
        RecyclerView list = log.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The day log's entry rows. */
    public static List<View> rows(ProjectLogActivity log) {
        List<View> rows = new ArrayList<>();
        int count = ((RecyclerView) log.findViewById(R.id.project_log_recyclerview)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            rows.add(row(log, R.id.project_log_recyclerview, i));
        }
        return rows;
    }

    public static String rowTitle(ProjectLogActivity log, int position) {
        TextView title = row(log, R.id.project_log_recyclerview, position).findViewById(R.id.project_entry_list_item_main);
        return title.getText().toString();
    }

    public static EditProjectEntryActivity tapRow(ProjectLogActivity log, int position) {
        row(log, R.id.project_log_recyclerview, position).performClick();
        return next(log, EditProjectEntryActivity.class);
    }

    /** Submit; the screen finishes and the day log gets its result. */
    public static void submit(ProjectLogActivity log, Activity screen) {
        screen.findViewById(R.id.project_log_day_details_header_submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        shadowOf(log).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }
}
