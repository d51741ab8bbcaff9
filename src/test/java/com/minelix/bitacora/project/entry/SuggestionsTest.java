package com.minelix.bitacora.project.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.autocomplete.AutocompleteAdapter;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.request.RequestSender;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void signUpAndOpenDayLog() throws Exception {
        TestServer.signUp("Sara");
        TestServer.sync();
        log = Robolectric.buildActivity(ProjectLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectLogActivity.class)).setup().get();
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

    private void submit(Activity screen) {
        screen.findViewById(R.id.project_log_day_details_header_submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        shadowOf(log).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static List<String> suggestions(View field) {
        return ((AutocompleteAdapter) ((AutoCompleteTextView) field).getAdapter()).getAllItems();
    }

    @Test
    public void fieldsSuggestTheValuesOfEarlierEntries() throws Exception {
        NewProjectEntryActivity form = tapNew();
        type(form.findViewById(R.id.edit_worklog_title), "Paint");
        type(form.findViewById(R.id.edit_project_entry_project_name), "North");
        type(form.findViewById(R.id.edit_project_entry_sublocation), "Hall");
        form.findViewById(R.id.edit_project_entry_money).performClick();
        type(form.findViewById(R.id.edit_worklog_provider), "Acme");
        submit(form);

        form = tapNew();
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        type(form.findViewById(R.id.edit_inventory_quantity), "3");
        type(form.findViewById(R.id.edit_inventory_item_name), "Cement");
        View destination = form.findViewById(R.id.edit_inventory_destination_project_layout);
        type(destination.findViewById(R.id.edit_project_entry_project_name), "North");
        submit(form);

        // A personnel log with a salary, entered on the web, comes down with the next sync.
        JSONObject personnel = new JSONObject().put("name", "Luis").put("salary", 15000).put("project_name", "North")
                .put("organization_id", Bitacora.configuration.getOrganizationId())
                .put("day", Bitacora.configuration.getDay()).put("created_at", System.currentTimeMillis());
        Thread web = new Thread(() -> new RequestSender(false).post("personnellogs", personnel, (json, status) -> { }));
        web.start();
        web.join();
        TestServer.sync();

        form = tapNew();
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Luis"), suggestions(form.findViewById(R.id.edit_personnel_name)));
        assertEquals(Collections.singletonList("North"), suggestions(form.findViewById(R.id.edit_project_entry_project_name)));
        type(form.findViewById(R.id.edit_project_entry_project_name), "North");
        assertEquals(Collections.singletonList("Hall"), suggestions(form.findViewById(R.id.edit_project_entry_sublocation)));
        type(form.findViewById(R.id.edit_personnel_name), "Luis");
        assertEquals(Collections.singletonList("150"), suggestions(form.findViewById(R.id.edit_personnel_salary)));
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Paint"), suggestions(form.findViewById(R.id.edit_worklog_title)));
        assertEquals(Collections.singletonList("Acme"), suggestions(form.findViewById(R.id.edit_worklog_provider)));
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Cement"), suggestions(form.findViewById(R.id.edit_inventory_item_name)));
    }
}
