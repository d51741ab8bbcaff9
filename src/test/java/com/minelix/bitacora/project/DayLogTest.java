/*
 * Drives ProjectLogActivity over entries saved locally on DAY and the days near it. It covers
 * which entries show and with which row layout, how long text is cut, changing the day by swipe,
 * long press and date picker, filtering with the project spinner, the add button, and what a user
 * with restricted access can see. Each test signs up a new user, saves entries through DayLogHost,
 * starts the screen on a day and reads the row texts. The Config asks Robolectric to instrument
 * the app's project and util packages.
 */
package com.minelix.bitacora.project;

import static com.minelix.bitacora.project.DayLogHost.DAY;
import static com.minelix.bitacora.project.DayLogHost.idle;
import static com.minelix.bitacora.project.DayLogHost.open;
import static com.minelix.bitacora.project.DayLogHost.rows;
import static com.minelix.bitacora.project.DayLogHost.save;
import static com.minelix.bitacora.project.DayLogHost.signUp;
import static com.minelix.bitacora.project.DayLogHost.start;
import static com.minelix.bitacora.project.DayLogHost.swipe;
import static com.minelix.bitacora.project.DayLogHost.text;
import static com.minelix.bitacora.project.DayLogHost.touch;
import static com.minelix.bitacora.project.DayLogHost.worklog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.personnel.Personnellog;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.typeface.justified.JustifiedTextView;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.util.DayUtils;
import com.minelix.bitacora.util.TextViewSizeUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.minelix.bitacora.project", "com.minelix.bitacora.util"})
public class DayLogTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void theSelectedDayShowsTheProjectsEntriesWithARowForEachKind() throws Exception {
        signUp("Dora");
        save(worklog("Pier"), DAY, "Bridge");
        save(worklog("Walls"), DAY, "House");
        Personnellog personnel = new Personnellog();
        personnel.setName("Luis");
        personnel.setMinutes(480);
        save(personnel, DAY, "House");
        Inventorylog inventory = new Inventorylog();
        inventory.setItemName("Cement");
        inventory.setQuantity(1000);
        save(inventory, DAY, "House");
        // Paint is an open, progressive worklog that starts two days earlier. The progress log
        // saved next on DAY points at it, and that log's row shows Paint's title.
        Worklog paint = save(open("Paint", true), DAY - 2, "House");
        Progresslog progress = new Progresslog();
        progress.setProjectEntry(paint);
        progress.setProgress(40);
        // The progress log is saved without a project name, yet its row appears in House's list.
        save(progress, DAY, null);
        save(worklog("Roof"), DAY - 1, "House");

        ProjectLogActivity activity = start(DAY);
        // Only House's entries for DAY appear: Bridge's Pier and House's Roof from the previous
        // day are left out.
        assertEquals(new HashSet<>(Arrays.asList("Walls", "Luis", "Cement", "Paint")),
                new HashSet<>(rows(activity, R.id.project_log_recyclerview)));
        RecyclerView list = activity.findViewById(R.id.project_log_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int layout = list.getAdapter().getItemViewType(list.getChildAdapterPosition(row));
            String main = text(row, R.id.project_entry_list_item_main);
            // Each kind has its own layout: progress, personnel and inventory rows, with the
            // worklog layout for every other row.
            assertEquals(main, main.equals("Paint") ? R.layout.progresslog_list_item : main.equals("Luis")
                    ? R.layout.personnellog_list_item : main.equals("Cement") ? R.layout.inventorylog_list_item
                    : R.layout.worklog_list_item, layout);
            if (main.equals("Paint")) {
                // The progress row's top line carries the percentage, here 40%.
                assertTrue(text(row, R.id.project_entry_list_item_top).contains("40% "));
            }
        }
    }

    @Test
    public void aLongProviderIsCutToTheRowWidthAndADayComboDrawsBeforeItsDayIsSet() throws Exception {
        signUp("Juan");
        Inventorylog inventory = new Inventorylog();
        inventory.setItemName("Cement");
        inventory.setInventorylogType((byte) 1);
        // Thirty copies of "Materiales" make a provider far wider than a row.
        inventory.setProvider(String.join(" ", Collections.nCopies(30, "Materiales")));
        save(inventory, DAY, "House");
        ProjectLogActivity activity = start(DAY);
        RecyclerView list = activity.findViewById(R.id.project_log_recyclerview);
        TextView bottom = list.getChildAt(0).findViewById(R.id.project_entry_list_item_bottom);
        String line = bottom.getText().toString().split("\n")[0];
        // The first bottom line is cut partway into a word and ends with an ellipsis.
        assertTrue(line, line.startsWith("Materiales Mat") && line.endsWith("\u2026"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The cut line, measured at 14 dp in the row's typeface, fits within the screen width
        // minus 165 dp.
        assertTrue(TextViewSizeUtils.getWidth(bottom.getTypeface(), 14 * metrics.density, line)
                <= (int) (metrics.widthPixels - metrics.density * 165));

        // The day combo is inflated on its own and drawn twice, the second time with an empty
        // month text. The test passes as long as drawing raises nothing.
        View combo = LayoutInflater.from(activity).inflate(R.layout.day_combo, null);
        combo.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        combo.layout(0, 0, 200, 56);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 56, Bitmap.Config.ARGB_8888));
        combo.draw(canvas);
        ((JustifiedTextView) combo.findViewById(R.id.day_combo_month)).setText("");
        combo.draw(canvas);
    }

    @Test
    public void pickerLongPressAndSwipesChangeTheDayAndADoubleSwipeJumpsToTheNextDayWithContent() throws Exception {
        signUp("Eva");
        save(worklog("Walls"), DAY, "House");
        save(worklog("Roof"), DAY + 5, "House");
        ProjectLogActivity activity = start(DAY);
        View list = activity.findViewById(R.id.project_log_recyclerview);

        idle(1000);
        // A finger moving left advances the screen one day, to an empty day.
        swipe(activity, list, -150);
        assertEquals(DAY + 1, Bitacora.configuration.getDay());
        assertEquals(Collections.emptyList(), rows(activity, R.id.project_log_recyclerview));
        // A second quick swipe jumps past the empty days to DAY + 5, the next day with content.
        swipe(activity, list, -150);
        assertEquals(DAY + 5, Bitacora.configuration.getDay());
        assertEquals(Collections.singletonList("Roof"), rows(activity, R.id.project_log_recyclerview));
        idle(1000);
        // After a second's pause, a swipe to the right goes back just one day.
        swipe(activity, list, 150);
        assertEquals(DAY + 4, Bitacora.configuration.getDay());

        View dayCombo = activity.findViewById(R.id.project_log_header_day_combo);
        // A long press on the day combo returns to today.
        dayCombo.performLongClick();
        assertEquals(DayUtils.getToday(), Bitacora.configuration.getDay());
        dayCombo.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero. Confirming the picked date brings the screen
        // back to DAY, as the assertions below check.
        picker.updateDate(2024, 5, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(DAY, Bitacora.configuration.getDay());
        assertEquals("10", text(dayCombo, R.id.day_combo_day_of_month));
        assertEquals(Collections.singletonList("Walls"), rows(activity, R.id.project_log_recyclerview));
    }

    @Test
    public void theProjectSpinnerFiltersByProjectOrAllAndStoresTheChoice() throws Exception {
        signUp("Fede");
        save(worklog("Pier"), DAY, "Bridge");
        save(worklog("Walls"), DAY, "House");
        ProjectLogActivity activity = start(DAY);
        Spinner spinner = activity.findViewById(R.id.project_log_header_project_name);
        // Three items: Bridge, House, and "All projects" last.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Bridge", spinner.getAdapter().getItem(0).toString());
        assertEquals("All projects", spinner.getAdapter().getItem(2).toString());
        // House is preselected, so only Walls is listed.
        assertEquals("House", text(spinner.getSelectedView(), R.id.project_org_header_project_name));
        assertEquals(Collections.singletonList("Walls"), rows(activity, R.id.project_log_recyclerview));

        // Choosing "All projects" lists both projects' entries and stores all_projects as true in
        // the project_log preferences.
        spinner.setSelection(2);
        assertEquals(new HashSet<>(Arrays.asList("Pier", "Walls")),
                new HashSet<>(rows(activity, R.id.project_log_recyclerview)));
        assertTrue(activity.getSharedPreferences("project_log", 0).getBoolean("all_projects", false));
        // Choosing a single project makes it the configured project name and stores all_projects
        // as false.
        spinner.setSelection(0);
        assertEquals(Collections.singletonList("Pier"), rows(activity, R.id.project_log_recyclerview));
        assertEquals("Bridge", Bitacora.configuration.getProjectName());
        assertFalse(activity.getSharedPreferences("project_log", 0).getBoolean("all_projects", true));
    }

    @Test
    public void theAddButtonOpensTheNewEntryScreenAndRefreshesOnReturnUnlessTheUserMayNotWrite() throws Exception {
        User user = signUp("Gus");
        save(worklog("Walls"), DAY, "House");
        ProjectLogActivity activity = start(DAY);
        View add = activity.findViewById(R.id.project_log_add_entry_button);
        // A down and up pair is sent through the activity rather than a performClick call, so the
        // button's touch handling runs. The 400 ms idle lets the posted start happen.
        touch(activity, add, MotionEvent.ACTION_DOWN, 0, 0);
        touch(activity, add, MotionEvent.ACTION_UP, 0, 0);
        idle(400);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewProjectEntryActivity.class.getName(), intent.getComponent().getClassName());
        // An entry is saved while the new-entry screen is open. Returning RESULT_OK makes the log
        // show it after the 1200 ms idle.
        save(worklog("Roof"), DAY, "House");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        idle(1200);
        assertEquals(new HashSet<>(Arrays.asList("Walls", "Roof")),
                new HashSet<>(rows(activity, R.id.project_log_recyclerview)));

        // Replaces the user's access with a grant of level 3 on the organization. With that grant
        // the add button has alpha 0 and a tap on it starts nothing.
        new AccessTable().clear(user.getId());
        TestServer.grant(user.getId(), "Organization", Bitacora.configuration.getOrganizationId(), 3);
        activity = start(DAY);
        add = activity.findViewById(R.id.project_log_add_entry_button);
        idle(300);
        assertEquals(0f, add.getAlpha(), 0);
        touch(activity, add, MotionEvent.ACTION_DOWN, 0, 0);
        touch(activity, add, MotionEvent.ACTION_UP, 0, 0);
        idle(400);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aUserWithoutFullEntryAccessSeesOthersEntriesOnlyInProjectsTheyMayReadAndAlwaysTheirOwn() throws Exception {
        User user = signUp("Iris");
        save(worklog("Walls"), DAY, "House");
        Worklog roof = save(worklog("Roof"), DAY, "House");
        save(worklog("Pier"), DAY, "Bridge");
        Worklog gate = save(worklog("Gate"), DAY, "Bridge");
        // Syncs before the restriction is set up around the ids of the saved entries.
        TestServer.sync();
        // TestServer.restrictToHouseAndOwnInBridge gets the ids of Roof and Gate. With that setup,
        // Gate is the one entry saved on DAY that is left out below.
        TestServer.restrictToHouseAndOwnInBridge(user, roof.getId(), gate.getId());

        ProjectLogActivity activity = start(DAY);
        Spinner spinner = activity.findViewById(R.id.project_log_header_project_name);
        // The spinner's last item is "All projects", so entries from both projects are considered.
        spinner.setSelection(spinner.getAdapter().getCount() - 1);
        assertEquals(new HashSet<>(Arrays.asList("Walls", "Roof", "Pier")),
                new HashSet<>(rows(activity, R.id.project_log_recyclerview)));
    }
}
