package com.minelix.bitacora.project.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ShareAndDayTest {

    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /** The day log as WelcomeActivity starts it. */
    private void openDayLog() {
        log = Robolectric.buildActivity(ProjectLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectLogActivity.class)).setup().get();
    }

    @Before
    public void signUpAndSaveAnEntry() throws Exception {
        TestServer.signUp("Rita");
        TestServer.sync();
        openDayLog();
        NewProjectEntryActivity form = tapNew();
        ((EditText) form.findViewById(R.id.edit_worklog_title)).setText("Roof");
        ((EditText) form.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        submit(form);
    }

    /** The next screen the day log starts (after its 300 ms fade), built with the day log's intent. */
    private <T extends Activity> T next(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(log).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private NewProjectEntryActivity tapNew() {
        View add = log.findViewById(R.id.project_log_add_entry_button);
        long now = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        return next(NewProjectEntryActivity.class);
    }

    private EditProjectEntryActivity tapRow(int position) {
        RecyclerView list = log.findViewById(R.id.project_log_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return next(EditProjectEntryActivity.class);
    }

    private void submit(Activity screen) {
        screen.findViewById(R.id.project_log_day_details_header_submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        shadowOf(log).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int entriesShown() {
        return ((RecyclerView) log.findViewById(R.id.project_log_recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void theSignatureOfASyncedEntryOpensItsSharedPageInTheBrowser() throws Exception {
        assertEquals(View.GONE, tapRow(0).findViewById(R.id.edit_project_entry_signature).getVisibility());
        TestServer.sync();
        openDayLog();
        EditProjectEntryActivity edit = tapRow(0);
        View signature = edit.findViewById(R.id.edit_project_entry_signature);
        assertEquals(View.VISIBLE, signature.getVisibility());

        signature.performClick();
        // The reply comes on a worker thread; earlier starts of this run are passed over.
        Intent browser = null;
        for (int i = 0; i < 1000 && (browser == null || !Intent.ACTION_VIEW.equals(browser.getAction())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            browser = shadowOf(edit).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = browser.getData().toString();
        assertTrue(page, page.matches("https://app\\.fieldlog\\.example/auth\\?token=" + Bitacora.session.getToken()
                + "&url=/entry/\\w+&locale=(en|es)"));
    }

    @Test
    public void aDayPickedInTheHeaderMovesTheEntryToThatDay() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        EditProjectEntryActivity edit = tapRow(0);
        edit.findViewById(R.id.project_log_day_details_header_day_combo).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(edit);

        openDayLog();
        assertEquals(DayUtils.day(yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth()),
                Bitacora.configuration.getDay());
        assertEquals(1, entriesShown());
        log.findViewById(R.id.project_log_header_day_combo).performLongClick();
        assertEquals(0, entriesShown());
    }
}
