/*
 * Robolectric tests on an already saved worklog: once synced, its signature opens a shared page in
 * the browser, and a day picked in its header moves it to that day. Each test starts from the day
 * log with one worklog, "Roof" in "North", saved through the new-entry form in `@Before`, so row 0
 * is always that entry. After a sync or a save the tests reopen the day log with `dayLog()` so its
 * rows match the stored data.
 */
package com.minelix.bitacora.project.entry;

import static com.minelix.bitacora.project.entry.EntryScreens.dayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.openDayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static com.minelix.bitacora.project.entry.EntryScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.util.DayUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ShareAndDayTest {

    /**
     * Replaced by `dayLog()` after a sync or save, so that the screen shows current data.
     */
    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void signUpAndSaveAnEntry() throws Exception {
        // Signs up, opens today's log and saves one worklog through the form, which every test
        // then finds at row 0.
        log = openDayLog();
        NewProjectEntryActivity form = tapNew(log);
        ((EditText) form.findViewById(R.id.edit_worklog_title)).setText("Roof");
        ((EditText) form.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        submit(log, form);
    }

    /**
     * Row count of the day log's main list.
     */
    private int entriesShown() {
        return ((RecyclerView) log.findViewById(R.id.project_log_recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void theSignatureOfASyncedEntryOpensItsSharedPageInTheBrowser() throws Exception {
        // Before any sync the signature stays hidden.
        assertEquals(View.GONE, tapRow(log, 0).findViewById(R.id.edit_project_entry_signature).getVisibility());
        TestServer.sync();
        // Reopened after the sync so the tapped row is the synced copy of the entry.
        log = dayLog();
        EditProjectEntryActivity edit = tapRow(log, 0);
        View signature = edit.findViewById(R.id.edit_project_entry_signature);
        assertEquals(View.VISIBLE, signature.getVisibility());

        signature.performClick();
        // The reply comes on a worker thread; earlier starts of this run are passed over.
        Intent browser = null;
        // Polls up to 1000 times with a 10 ms sleep, idling the main looper each time so the
        // worker's posted reply runs; `getNextStartedActivity` hands out recorded starts one by
        // one, so earlier ones are consumed until an `ACTION_VIEW` appears.
        for (int i = 0; i < 1000 && (browser == null || !Intent.ACTION_VIEW.equals(browser.getAction())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            browser = shadowOf(edit).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = browser.getData().toString();
        // The page must carry the current session token, an `/entry/` path of word characters and
        // a locale of `en` or `es`.
        assertTrue(page, page.matches("https://app\\.fieldlog\\.example/auth\\?token=" + Bitacora.session.getToken()
                + "&url=/entry/\\w+&locale=(en|es)"));
    }

    @Test
    public void aDayPickedInTheHeaderMovesTheEntryToThatDay() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        EditProjectEntryActivity edit = tapRow(log, 0);
        edit.findViewById(R.id.project_log_day_details_header_day_combo).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, hence `getMonthValue() - 1`.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(log, edit);

        // After reopening, the configured day has become yesterday, so the log follows the moved
        // entry, which is its one row.
        log = dayLog();
        assertEquals(DayUtils.day(yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth()),
                Bitacora.configuration.getDay());
        assertEquals(1, entriesShown());
        // The long click on the header day leaves yesterday, and the moved entry no longer shows.
        log.findViewById(R.id.project_log_header_day_combo).performLongClick();
        assertEquals(0, entriesShown());
    }
}
