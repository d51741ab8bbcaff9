/*
 * Robolectric tests of open entries: a new worklog is made open and progressive, saved, then
 * logged against through the day log's progress dialog, and its progress logs are edited. The
 * helpers drive the real screens and flush the main looper after each step, so every click's
 * posted work has run before the next assertion. `pick` sets a day in the latest date picker,
 * `openProgressive` and `done` drive the open-state panel, and `logProgress` adds one progress log
 * per call. Saved state is checked either through the screens or by a direct SQL join of the
 * open-entry table with `project_entries`.
 */
package com.minelix.bitacora.project.entry;

import static com.minelix.bitacora.project.entry.EntryScreens.openDayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.row;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static com.minelix.bitacora.project.entry.EntryScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.project.entry.open.OpenEntryTable;
import com.minelix.bitacora.util.DayUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class OpenStateTest {

    /**
     * Day log opened fresh before each test; `tapNew`, `tapRow`, `row`, `submit` and `logProgress`
     * all act on it.
     */
    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once per class, before any `@Before` method signs up and opens the day log.
        TestServer.start();
    }

    @Before
    public void signUpAndOpenDayLog() throws Exception {
        log = openDayLog();
    }

    /**
     * Advances the main looper's clock by `millis` and runs whatever is due in that span, so
     * repeated actions of a held press get to fire.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses at (5,5), lets `holdMillis` of looper time pass, then releases; a 20 ms hold counts
     * as one tap, while a 3000 ms hold moves the percentage by several steps.
     */
    private void touch(View view, long holdMillis) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time; the up event's time is `now + holdMillis`, which
        // keeps the pair one gesture of that length.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMillis, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Picks a day in the date picker the last tap opened, as a person would, and confirms it. */
    private void pick(int day, int button) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based and `DayUtils.month` is one-based, hence the `- 1`.
        picker.updateDate(DayUtils.year(day), DayUtils.month(day) - 1, DayUtils.dayOfMonth(day));
        // The test confirms with `BUTTON_POSITIVE`, and uses `BUTTON_NEUTRAL` to choose today.
        picker.getButton(button).performClick();
        // The date callback runs on the main looper, so the field text only changes after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Converts a date into the app's integer day with a one-based month, the same form stored in
     * `end_day` and `day`.
     */
    private static int day(LocalDate date) {
        return DayUtils.day(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    /**
     * Every entry these tests make has the title "Wall" in project "North", which
     * `aProgressLogIsEdited…` later reads back.
     */
    private NewProjectEntryActivity newWorklog() {
        NewProjectEntryActivity form = tapNew(log);
        ((EditText) form.findViewById(R.id.edit_worklog_title)).setText("Wall");
        ((EditText) form.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        return form;
    }

    /** Makes the form's entry open and progressive in EditOpenStateFragment, which stays shown. */
    private TextView openProgressive(NewProjectEntryActivity form) {
        // Opens the open-state panel; the idle lets it show before its views are clicked.
        form.findViewById(R.id.edit_project_entry_open_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The details are still hidden here, so showing them is left to the open toggle that
        // follows.
        assertEquals(View.GONE, form.findViewById(R.id.edit_open_state_details).getVisibility());
        form.findViewById(R.id.edit_open_state_open).performClick();
        form.findViewById(R.id.edit_open_state_progressive).performClick();
        // Returned so the caller can click the end day and read its text.
        return form.findViewById(R.id.edit_open_state_end_day);
    }

    /**
     * Closes the open-state editing and flushes the looper so the form's summary views update.
     */
    private void done(NewProjectEntryActivity form) {
        form.findViewById(R.id.edit_open_state_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOpenProgressiveEntryEndsNoEarlierThanItsDayAndShowsInTheOpenEntriesPanel() throws Exception {
        // Three days ahead, so that today falls before the entry's start, which the neutral-button
        // step below depends on.
        LocalDate start = LocalDate.now().plusDays(3);
        NewProjectEntryActivity form = newWorklog();
        // The entry's day comes from the header; the open state starts on it.
        form.findViewById(R.id.project_log_day_details_header_day_combo).performClick();
        pick(day(start), DialogInterface.BUTTON_POSITIVE);
        TextView endDay = openProgressive(form);
        // End-day text just after the entry becomes progressive, before any end day is picked; the
        // neutral pick must restore it.
        String untilStart = endDay.getText().toString();
        endDay.performClick();
        pick(day(start.plusDays(5)), DialogInterface.BUTTON_POSITIVE);
        // Picking start + 5 days must change the text away from the start value.
        assertFalse(untilStart.equals(endDay.getText().toString()));
        // Today lies before the start: the end day is held at the start.
        endDay.performClick();
        pick(day(start.plusDays(5)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(untilStart, endDay.getText().toString());
        // Picks start + 5 again, because the neutral step moved the end day back; this is the
        // value the query then expects in `end_day`.
        endDay.performClick();
        pick(day(start.plusDays(5)), DialogInterface.BUTTON_POSITIVE);
        done(form);
        // Once the panel closes, the form's row shows the open state and the progressive marker.
        assertEquals(View.VISIBLE, form.findViewById(R.id.edit_project_entry_open_state_textview).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.edit_project_entry_open_state_progressive).getVisibility());
        submit(log, form);

        // Joins on `project_entry_id` to read the entry's own day next to the open state's
        // columns.
        try (Cursor saved = Bitacora.dbHelper.getDatabase().rawQuery("SELECT o.progressive, o.end_day, e.day FROM "
                + new OpenEntryTable().getName() + " o JOIN project_entries e ON e._id = o.project_entry_id", null)) {
            assertTrue(saved.moveToFirst());
            // Progressive is stored as the integer 1.
            assertEquals(1, saved.getInt(0));
            assertEquals(day(start.plusDays(5)), saved.getInt(1));
            assertEquals(day(start), saved.getInt(2));
        }
        // The entry's day is three days ahead, so the day log's main list has no rows; the entry
        // shows only in the open-entries panel.
        assertEquals(0, ((RecyclerView) log.findViewById(R.id.project_log_recyclerview)).getAdapter().getItemCount());
        // Tapping the open entry opens the progress dialog, whose done button carries the
        // `progress_update` label.
        row(log, R.id.project_log_open_entries_recyclerview, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(log.getString(R.string.progress_update),
                ((TextView) log.findViewById(R.id.alert_progresslog_done)).getText().toString());
    }

    /** Logs progress on the open entry through the day log's progress dialog, `steps` taps above its minimum. */
    private void logProgress(int steps) {
        // Opens the progress dialog for the first open entry; with `steps` = 0 the log is saved at
        // its minimum.
        row(log, R.id.project_log_open_entries_recyclerview, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < steps; i++) {
            touch(log.findViewById(R.id.percentage_scroller_add), 20);
        }
        log.findViewById(R.id.alert_progresslog_done).performClick();
        // Gives 1.5 s of looper time for the saved log's follow-up work before the next call.
        idle(1500);
    }

    /** A saved progressive open entry, then a progress log for each count of + presses. */
    private void progressiveEntryWithLogs(int... presses) throws Exception {
        NewProjectEntryActivity form = newWorklog();
        openProgressive(form);
        done(form);
        submit(log, form);
        // One progress log per element, in order; (0, 3) yields the 1% and 5% logs that
        // `aProgressLogIsEdited…` expects.
        for (int press : presses) {
            logProgress(press);
        }
    }

    @Test
    public void aProgressLogIsEditedWithinItsNeighboursFromTheOpenEntrysLogs() throws Exception {
        // First log at its minimum of 1%, second three taps above it, at 5%.
        progressiveEntryWithLogs(0, 3);

        // Row 0 of today's list is the first progress log, the 1% one.
        EditProjectEntryActivity logs = tapRow(log, 0);
        EditText title = logs.findViewById(R.id.edit_worklog_title);
        assertEquals("Wall", title.getText().toString());
        // The log shows the open entry's title, but does not let it be edited.
        assertFalse(title.isEnabled());
        TextView percentage = logs.findViewById(R.id.edit_progress_progress);
        assertEquals("1%", percentage.getText().toString());
        ViewGroup fields = logs.findViewById(R.id.multi_type_project_entry_fields_layout);
        // The last child of the fields layout stays hidden until the header's details button is
        // clicked.
        View other = fields.getChildAt(fields.getChildCount() - 1);
        assertEquals(View.GONE, other.getVisibility());
        logs.findViewById(R.id.project_log_day_details_header_details_button).performClick();
        assertEquals(View.VISIBLE, other.getVisibility());

        // The first log lies between 1 and the next log's 5%.
        percentage.performClick();
        Dialog scroller = ShadowDialog.getLatestDialog();
        // A 3 s hold keeps adding but stops at 4%, one below the next log's 5%; the 3 s subtract
        // hold below stops at the 1% floor.
        touch(scroller.findViewById(R.id.percentage_scroller_add), 3000);
        assertEquals("4%", percentage.getText().toString());
        touch(scroller.findViewById(R.id.percentage_scroller_subtract), 3000);
        assertEquals("1%", percentage.getText().toString());
        // A single 20 ms tap lifts the value to 2%, the percentage found after saving and
        // reopening.
        touch(scroller.findViewById(R.id.percentage_scroller_add), 20);
        scroller.dismiss();
        submit(log, logs);
        logs = tapRow(log, 0);
        assertEquals("2%", ((TextView) logs.findViewById(R.id.edit_progress_progress)).getText().toString());

        // The edit-open-entry button starts `EditProjectEntryActivity` for a result with request
        // code 7; Robolectric only records the start, so the test builds that activity from the
        // captured intent.
        logs.findViewById(R.id.project_log_day_details_header_edit_open_entry_button).performClick();
        ShadowActivity.IntentForResult own = shadowOf(logs).getNextStartedActivityForResult();
        assertEquals(7, own.requestCode);
        EditProjectEntryActivity openEntry = Robolectric.buildActivity(EditProjectEntryActivity.class, own.intent).setup().get();
        title = openEntry.findViewById(R.id.edit_worklog_title);
        assertEquals("Wall", title.getText().toString());
        // Unlike in the progress log, the title can be edited in the open entry's own editor.
        assertTrue(title.isEnabled());
    }

    @Test
    public void aDayPickedInTheHeaderMovesTheProgressLogBeingEdited() throws Exception {
        // Both logs are saved without taps: the first at 1%, the second one above it at 2%.
        progressiveEntryWithLogs(0, 0);

        EditProjectEntryActivity logs = tapRow(log, 0);
        logs.findViewById(R.id.project_log_day_details_header_day_combo).performClick();
        // Moves the first, 1% log to yesterday.
        pick(day(LocalDate.now().minusDays(1)), DialogInterface.BUTTON_POSITIVE);
        submit(log, logs);
        // Today keeps only the second log.
        assertEquals(1, ((RecyclerView) log.findViewById(R.id.project_log_recyclerview)).getAdapter().getItemCount());
        TextView top = row(log, R.id.project_log_recyclerview, 0).findViewById(R.id.project_entry_list_item_top);
        // The text itself is the failure message; the row that remains today is the second log, at
        // 2%.
        assertTrue(top.getText().toString(), top.getText().toString().contains("2%"));
    }
}
