/*
 * Drives NewProjectEntryActivity from the day log's New button for each kind of entry: a worklog,
 * the three inventory directions, a personnel log, and two forms saved together. Each test fills
 * forms found as children of the screen's scroll layout and submits through EntryScreens. It then
 * reads the saved entries back from DayLogProvider for the configured organization and day. Typed
 * amounts are stored in hundredths, so a quantity of "2" comes back as 200. The last test checks
 * OptionTextViewHelper's cycling and the custom ScrollView directly.
 */
package com.minelix.bitacora.project.entry.edit;

import static com.minelix.bitacora.project.entry.EntryScreens.openDayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.rowTitle;
import static com.minelix.bitacora.project.entry.EntryScreens.rows;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static com.minelix.bitacora.project.entry.EntryScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.daylog.DayLog;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.autocomplete.AutocompleteAdapter;
import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.personnel.Personnellog;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.project.worklog.WorklogType;
import com.minelix.bitacora.util.OptionTextViewHelper;
import com.minelix.bitacora.util.view.ScrollView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Jobs 1-4 of the entries issue: new entries through NewProjectEntryActivity, started from the day log. */
@RunWith(RobolectricTestRunner.class)
public class NewEntryTest {

    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void signUpAndOpenDayLog() throws Exception {
        log = openDayLog();
    }

    /**
     * Returns the form at the given position. The screen stacks one form per child of the scroll
     * layout, so index 1 is the form added by the first extra New tap.
     */
    private static View form(Activity screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.base_edit_project_entry_scrollview_layout)).getChildAt(index);
    }

    /**
     * The view's visible rectangle in window coordinates, used to check that header views do not
     * overlap.
     */
    private static Rect bounds(Activity screen, int id) {
        Rect rect = new Rect();
        screen.findViewById(id).getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Clicks a view inside one form, so that ids shared by several forms resolve within that form
     * only.
     */
    private static void click(View form, int id) {
        form.findViewById(id).performClick();
    }

    /** The type's header complement: offered/received, incoming/movement/outgoing. */
    private static void toggleComplement(View form) {
        ((ViewGroup) form.findViewById(R.id.multi_type_project_entry_type_header_layout)).getChildAt(0).performClick();
    }

    /**
     * Ids of the inventory form's source and destination blocks. Each block holds its own project
     * name field, which is reached by looking up PROJECT inside that block.
     */
    private static final int SOURCE = R.id.edit_inventory_source_project_layout;
    private static final int DEST = R.id.edit_inventory_destination_project_layout;
    private static final int PROJECT = R.id.edit_project_entry_project_name;

    /**
     * Turns a saved project id back into its name, so assertions can compare it with the text that
     * was typed.
     */
    private static String projectName(long projectId) {
        return Bitacora.projectsHolder.getProjectWithId(projectId).getName();
    }

    /**
     * Reads every entry of the configured day from DayLogProvider, independent of what the list on
     * screen shows.
     */
    private static List<ProjectEntry> dayEntries() {
        DayLog dayLog = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(),
                Bitacora.configuration.getDay(), false, false);
        List<ProjectEntry> entries = new ArrayList<>();
        for (int i = 0; i < dayLog.size(); i++) {
            entries.add(dayLog.getEntry(i));
        }
        return entries;
    }

    /**
     * Native graphics gives views real measured sizes, which the header bounds checks below depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newWorklogIsSavedForTheDayAndShowsInTheDayLog() {
        NewProjectEntryActivity screen = tapNew(log);
        View form = form(screen, 0);
        View submit = screen.findViewById(R.id.project_log_day_details_header_submit_button);
        assertEquals("WORK", ((TextView) form.findViewById(R.id.multi_type_project_entry_type_title)).getText());
        assertFalse(submit.isEnabled());
        // On the 320dp screen the header's day combo stays clear of back and New.
        shadowOf(Looper.getMainLooper()).idle();
        Rect combo = bounds(screen, R.id.project_log_day_details_header_day_combo);
        assertTrue(combo.width() > 0 && bounds(screen, R.id.project_log_day_details_header_back).right <= combo.left);
        assertTrue(combo.right <= bounds(screen, R.id.project_log_day_details_header_new_button).left);

        // One toggle switches the worklog to its complement, which is saved below as RECEIVED.
        toggleComplement(form);
        type(form, R.id.edit_worklog_quantity, "2");
        type(form, R.id.edit_worklog_title, "Fence");
        // Quantity and title alone still leave submit disabled; typing the project name next
        // enables it.
        assertFalse(submit.isEnabled());
        type(form, PROJECT, "North");
        assertTrue(submit.isEnabled());
        type(form, R.id.edit_project_entry_sublocation, "Gate");
        type(form, R.id.edit_project_entry_comments_edittext, "Two posts");
        // The money toggle reveals the cost and sale fields.
        click(form, R.id.edit_project_entry_money);
        assertEquals(View.VISIBLE, form.findViewById(R.id.edit_worklog_cost).getVisibility());
        type(form, R.id.edit_worklog_cost, "10");
        type(form, R.id.edit_worklog_sale, "15");
        // The label reads total while 10 and 15 are typed, and the click below switches it. The
        // expected saved prices, 500 and 750, are those totals divided by the quantity 2, in
        // hundredths, with isPriceUnit true.
        assertEquals(screen.getString(R.string.total), ((TextView) form.findViewById(R.id.edit_worklog_total_label)).getText());
        click(form, R.id.edit_worklog_total_label);
        type(form, R.id.edit_worklog_provider, "Acme");
        // One click moves the payment status to NOTPAID, as asserted after saving.
        click(form, R.id.edit_worklog_payment_status);
        submit(log, screen);

        assertEquals("Fence", rowTitle(log, 0));
        // The day holds only this entry, so index 0 and the cast to Worklog refer to it.
        Worklog saved = (Worklog) dayEntries().get(0);
        assertEquals(Bitacora.configuration.getDay(), saved.getDay());
        assertTrue(saved.getRequestUpdateToServer());
        assertEquals(WorklogType.RECEIVED, saved.getWorklogType());
        // The quantity "2" is stored as 200, in hundredths.
        assertEquals(200, saved.getQuantity());
        assertEquals("North", projectName(saved.getProjectId()));
        assertEquals("Gate", saved.getSublocation());
        assertEquals("Two posts", saved.getComments());
        assertTrue(saved.isPriceUnit());
        assertEquals(500, saved.getCostPrice());
        assertEquals(750, saved.getSalePrice());
        assertEquals("Acme", saved.getProvider());
        assertEquals(WorklogType.PaymentStatus.NOTPAID, saved.getPaymentStatus());
    }

    @Test
    public void inventoryLogsShowTheFieldsOfIncomingMovementAndOutgoing() {
        NewProjectEntryActivity screen = tapNew(log);
        // Clicking the type title moves the form from WORK to INVENTORY. The two New taps then add
        // forms of the same type, as the second form's INVENTORY title shows.
        click(form(screen, 0), R.id.multi_type_project_entry_type_title);
        for (int i = 0; i < 2; i++) {
            click(screen, R.id.project_log_day_details_header_new_button);
        }
        View incoming = form(screen, 0), movement = form(screen, 1), outgoing = form(screen, 2);
        assertEquals("INVENTORY", ((TextView) movement.findViewById(R.id.multi_type_project_entry_type_title)).getText());
        // Each toggle moves a form one step along incoming, movement, outgoing. The first form
        // stays incoming, the second becomes movement, and the third, toggled twice, becomes
        // outgoing.
        toggleComplement(movement);
        toggleComplement(outgoing);
        toggleComplement(outgoing);

        // Visibility follows the direction. Incoming has no source block, movement shows both
        // blocks but no incoming fields, and outgoing has no destination block but a reason field.
        assertEquals(View.GONE, incoming.findViewById(SOURCE).getVisibility());
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.edit_inventory_incoming_provider).getVisibility());
        assertEquals(View.VISIBLE, movement.findViewById(SOURCE).getVisibility());
        assertEquals(View.VISIBLE, movement.findViewById(DEST).getVisibility());
        assertEquals(View.GONE, movement.findViewById(R.id.edit_inventory_incoming_1).getVisibility());
        assertEquals(View.GONE, outgoing.findViewById(DEST).getVisibility());
        assertEquals(View.VISIBLE, outgoing.findViewById(R.id.edit_inventory_reason).getVisibility());

        type(incoming, R.id.edit_inventory_quantity, "5");
        type(incoming, R.id.edit_inventory_item_name, "Cement");
        // An incoming item's project is typed in the destination block and saved as the entry's
        // project id, with source id 0.
        type(incoming.findViewById(DEST), PROJECT, "Depot");
        type(incoming, R.id.edit_inventory_incoming_cost, "8");
        type(incoming, R.id.edit_inventory_incoming_provider, "Acme");
        click(incoming, R.id.edit_inventory_incoming_payment_status);

        type(movement, R.id.edit_inventory_quantity, "3");
        type(movement, R.id.edit_inventory_item_name, "Cement");
        type(movement.findViewById(SOURCE), PROJECT, "Depot");
        type(movement.findViewById(DEST), PROJECT, "North");
        type(movement.findViewById(DEST), R.id.edit_project_entry_sublocation, "Gate");

        type(outgoing, R.id.edit_inventory_quantity, "1");
        type(outgoing, R.id.edit_inventory_item_name, "Cement");
        // While the outgoing form's source project is empty, submit stays disabled even though the
        // other two forms are filled.
        assertFalse(screen.findViewById(R.id.project_log_day_details_header_submit_button).isEnabled());
        type(outgoing.findViewById(SOURCE), PROJECT, "North");
        type(outgoing, R.id.edit_inventory_outgoing_sale, "12");
        type(outgoing, R.id.edit_inventory_outgoing_recipient, "Bob");
        type(outgoing, R.id.edit_inventory_reason, "Sold");
        submit(log, screen);

        assertEquals(3, rows(log).size());
        List<Inventorylog> saved = new ArrayList<>();
        for (ProjectEntry entry : dayEntries()) {
            saved.add((Inventorylog) entry);
        }
        // The day log's order is not relied on. Sorting by inventory type puts incoming, movement
        // and outgoing in that order, as the assertions below expect.
        saved.sort((a, b) -> a.getInventorylogType() - b.getInventorylogType());
        Inventorylog in = saved.get(0), move = saved.get(1), out = saved.get(2);
        // Amounts come back in hundredths: 5 becomes 500, 8 becomes 800 and 12 becomes 1200.
        assertEquals(500, in.getQuantity());
        assertEquals("Cement", in.getItemName());
        assertEquals("Depot", projectName(in.getProjectId()));
        assertEquals(0, in.getSourceProjectId());
        assertEquals(800, in.getCostPrice());
        assertEquals("Acme", in.getProvider());
        // The single payment status click leaves the status at 2.
        assertEquals(2, in.getPaymentStatus());
        assertEquals("Depot", projectName(move.getSourceProjectId()));
        assertEquals("North", projectName(move.getProjectId()));
        assertEquals("Gate", move.getSublocation());
        assertEquals("North", projectName(out.getSourceProjectId()));
        assertEquals(0, out.getProjectId());
        assertEquals(1200, out.getSalePrice());
        // The outgoing recipient is stored in the provider field.
        assertEquals("Bob", out.getProvider());
        assertEquals("Sold", out.getReason());
    }

    /**
     * Focusing a time field opens its TimePickerDialog. The helper sets the time, confirms with
     * the positive button, and idles so the field shows the time. It then clears focus before the
     * next field is picked.
     */
    private static void pickTime(TextView field, int hour, int minute) {
        field.requestFocus();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        field.clearFocus();
    }

    @Test
    public void personnelLogTakesEntranceAndExitAndRefusesAnEntranceAfterTheExit() {
        NewProjectEntryActivity screen = tapNew(log);
        View form = form(screen, 0);
        // One click on the type title and one on type_title leave the form as PERSONNEL.
        click(form, R.id.multi_type_project_entry_type_title);
        click(form, R.id.type_title);
        assertEquals("PERSONNEL", ((TextView) form.findViewById(R.id.multi_type_project_entry_type_title)).getText());
        type(form, R.id.edit_personnel_name, "Luis");
        TextView entrance = form.findViewById(R.id.edit_personnel_entrance);
        TextView exit = form.findViewById(R.id.edit_personnel_exit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // The hours label swaps the exit field for an hours field. The second click swaps it back
        // so entrance and exit times are used, which matches isHours being false after saving.
        click(form, R.id.edit_personnel_hours_label);
        assertEquals(View.VISIBLE, form.findViewById(R.id.edit_personnel_hours).getVisibility());
        assertEquals(View.GONE, exit.getVisibility());
        click(form, R.id.edit_personnel_hours_label);

        // The exit is set first so that a 13:00 entrance falls after it. That entrance is refused
        // with a toast and the field is left empty.
        pickTime(exit, 12, 0);
        pickTime(entrance, 13, 0);
        assertEquals(screen.getString(R.string.entrance_after_exit), ShadowToast.getTextOfLatestToast());
        assertEquals("", entrance.getText().toString());
        pickTime(entrance, 8, 30);
        type(form, PROJECT, "North");
        type(form, R.id.edit_project_entry_sublocation, "Gate");
        submit(log, screen);

        Personnellog saved = (Personnellog) dayEntries().get(0);
        assertEquals("Luis", saved.getName());
        assertFalse(saved.isHours());
        // Times are stored as minutes after midnight: 8:30 is 510 and 12:00 is 720.
        assertEquals(8 * 60 + 30, saved.getEntrance());
        assertEquals(12 * 60, saved.getExit());
        assertEquals("North", projectName(saved.getProjectId()));
        assertEquals("Gate", saved.getSublocation());
    }

    @Test
    public void twoNewFormsAreSavedTogetherAndSuggestEachOthersValues() {
        NewProjectEntryActivity screen = tapNew(log);
        type(form(screen, 0), R.id.edit_worklog_title, "Fence");
        type(form(screen, 0), R.id.edit_project_entry_project_name, "North");
        // Adding a blank second form disables submit again, even though the first form is filled.
        click(screen, R.id.project_log_day_details_header_new_button);
        View second = form(screen, 1);
        assertFalse(screen.findViewById(R.id.project_log_day_details_header_submit_button).isEnabled());

        AutoCompleteTextView title = second.findViewById(R.id.edit_worklog_title);
        AutoCompleteTextView project = second.findViewById(R.id.edit_project_entry_project_name);
        // The second form's suggestion lists already contain the first form's unsaved title and
        // project.
        assertTrue(((AutocompleteAdapter) title.getAdapter()).getAllItems().contains("Fence"));
        assertTrue(((AutocompleteAdapter) project.getAdapter()).getAllItems().contains("North"));
        title.setText("Roof");
        project.setText("North");
        submit(log, screen);

        // The order of the two rows is not asserted, so the titles are sorted before comparing.
        List<String> titles = new ArrayList<>(List.of(rowTitle(log, 0), rowTitle(log, 1)));
        titles.sort(null);
        assertEquals(List.of("Fence", "Roof"), titles);
    }

    /**
     * Overload of click for the header buttons, which sit outside any form.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void anOptionLabelAdvancesFromAnEqualKeyAndTheFormScrollViewScrollsWithoutAListener() {
        // new String("due") is equal to, but not the same object as, the map key, so selection
        // must match keys by equality. One click then moves to the next option, shows its label,
        // and passes its key to the listener.
        TextView status = new TextView(log);
        LinkedHashMap<Object, String> options = new LinkedHashMap<>();
        options.put("na", "N/A");
        options.put("due", "Not paid");
        options.put("paid", "Paid");
        List<Object> chosen = new ArrayList<>();
        new OptionTextViewHelper(status, options, (view, option) -> chosen.add(option)).selectOption(new String("due"));
        status.performClick();
        assertEquals("Paid", status.getText().toString());
        assertEquals(List.of("paid"), chosen);

        // The 400-pixel content is taller than the 200-pixel view, leaving room to scroll.
        // scrollTo must reach 50 even though no scroll listener is set.
        ScrollView scroll = new ScrollView(log);
        View content = new View(log);
        scroll.addView(content);
        scroll.layout(0, 0, 100, 200);
        content.layout(0, 0, 100, 400);
        scroll.scrollTo(0, 50);
        assertEquals(50, scroll.getScrollY());
    }
}
