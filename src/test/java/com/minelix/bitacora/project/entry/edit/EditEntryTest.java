/*
 * Checks editing of a worklog that is already stored and synced. Before each test, one entry is
 * saved through the new-entry screen. Each test then opens that entry by tapping its day log row,
 * which gives an EditProjectEntryActivity whose intent carries the entry under "project_entry".
 * The first test edits the title, checks the later update time and the upload flag, then withdraws
 * the user's access and expects a read-only screen. The second test deletes the entry and follows
 * the deletion into the database and on to the test server.
 */
package com.minelix.bitacora.project.entry.edit;

import static com.minelix.bitacora.project.entry.EntryScreens.openDayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.rowTitle;
import static com.minelix.bitacora.project.entry.EntryScreens.rows;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static com.minelix.bitacora.project.entry.EntryScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.ProjectEntry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5-6 of the entries issue: a stored entry opened from its day log row, edited, read-only, deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditEntryTest {

    /**
     * The day log, rebuilt before each test and passed to the submit helper so it is refreshed
     * after each save.
     */
    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** A worklog saved through the new-entry screen and synced to the server. */
    @Before
    public void storedWorklog() throws Exception {
        log = openDayLog();
        NewProjectEntryActivity screen = tapNew(log);
        field(screen, R.id.edit_worklog_quantity).setText("2");
        field(screen, R.id.edit_worklog_title).setText("Fence");
        field(screen, R.id.edit_project_entry_project_name).setText("North");
        submit(log, screen);
        // Syncing gives the entry the remote id that the delete test requires to be positive.
        // Draining the pushes afterwards leaves only the pushes the tests cause themselves.
        TestServer.sync();
        TestServer.server.takePushes();
    }

    private static ProjectEntry entryOf(Activity screen) {
        // The entry the screen was opened with, read back so its values can be compared before and
        // after a save.
        return screen.getIntent().getParcelableExtra("project_entry");
    }

    private static TextView field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void storedEntryShowsItsValuesSavesAChangeAndIsReadOnlyWithoutWritePermission() throws Exception {
        // The update time is captured before the edit, so the save can be shown to move it
        // forward.
        EditProjectEntryActivity edit = tapRow(log, 0);
        long updatedAt = entryOf(edit).getUpdatedAt();
        assertEquals("Fence", field(edit, R.id.edit_worklog_title).getText().toString());
        assertEquals("North", field(edit, R.id.edit_project_entry_project_name).getText().toString());
        assertEquals("2", field(edit, R.id.edit_worklog_quantity).getText().toString());
        // The edit screen hides the header's New button, which the new-entry screen uses to add
        // forms.
        assertEquals(View.GONE, edit.findViewById(R.id.project_log_day_details_header_new_button).getVisibility());
        field(edit, R.id.edit_worklog_title).setText("Fence gate");
        submit(log, edit);

        assertEquals("Fence gate", rowTitle(log, 0));
        EditProjectEntryActivity again = tapRow(log, 0);
        assertTrue(entryOf(again).getUpdatedAt() > updatedAt);
        assertTrue(entryOf(again).getRequestUpdateToServer());

        // Clearing the stored access and granting only the organization with the value 1 is
        // expected to leave the user unable to write. The next opening of the row therefore shows
        // a form with disabled fields and no delete button.
        long userId = Bitacora.session.getUserId();
        new AccessTable().clear(userId);
        TestServer.grant(userId, "Organization", Bitacora.configuration.getOrganizationId(), 1);
        EditProjectEntryActivity view = tapRow(log, 0);
        assertFalse(field(view, R.id.edit_worklog_title).isEnabled());
        assertFalse(field(view, R.id.edit_project_entry_project_name).isEnabled());
        assertFalse(field(view, R.id.edit_project_entry_comments_edittext).isEnabled());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.multi_type_project_entry_delete).getVisibility());
        // In read-only mode the submit button only closes the screen.
        view.findViewById(R.id.project_log_day_details_header_submit_button).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void deletedEntryLeavesTheDayLogAndIsDeletedOnTheServer() throws Exception {
        EditProjectEntryActivity edit = tapRow(log, 0);
        long remoteId = entryOf(edit).getRemoteId();
        assertTrue(remoteId > 0);
        // Delete asks for confirmation, and button1 is the dialog's positive button. Idling the
        // main looper lets the deletion run before the screen is checked as finishing.
        edit.findViewById(R.id.multi_type_project_entry_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        // Robolectric does not route a finished screen's result, so RESULT_OK is delivered to the
        // log by hand. The two-second idle then lets the log's posted work run before its rows are
        // counted.
        shadowOf(log).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, rows(log).size());
        // The row stays in the table, marked for deletion and for upload rather than removed, so
        // that the next sync can report it to the server.
        try (Cursor row = Bitacora.dbHelper.getDatabase().rawQuery(
                "SELECT request_delete, request_update_to_server FROM project_entries WHERE remote_id = ?",
                new String[]{String.valueOf(remoteId)})) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(1, row.getInt(1));
        }

        TestServer.sync();
        boolean deletedOnServer = false;
        // The second element of each push is a JSON body. Any push whose "entry" object has this
        // remote id and deleted set counts, so the order and number of pushes do not matter.
        for (String[] push : TestServer.server.takePushes()) {
            JSONObject entry = new JSONObject(push[1]).optJSONObject("entry");
            deletedOnServer |= entry != null && entry.optLong("id") == remoteId && entry.optBoolean("deleted");
        }
        assertTrue(deletedOnServer);
    }
}
