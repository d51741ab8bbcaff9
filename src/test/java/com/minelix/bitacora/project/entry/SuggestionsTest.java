/*
 * Robolectric tests of autocomplete: entry fields offer values saved in earlier entries of any
 * kind. The first test saves a worklog and an inventory log through the form, posts a personnel
 * log to the server and syncs, then reads each field's full suggestion list. The second builds a
 * field query with an extra SQL condition and runs it directly over the extension tables. The
 * third calls `Filter`'s protected steps by reflection in an order that mimics fast typing.
 */
package com.minelix.bitacora.project.entry;

import static com.minelix.bitacora.project.entry.EntryScreens.openDayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.db.DbContract;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.autocomplete.AutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.EntryFieldSuggestionsCursorProvider;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.request.RequestSender;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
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
        log = openDayLog();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /**
     * Reads the adapter's full list of suggestions rather than the filtered rows, so the result
     * does not depend on what has been typed.
     */
    private static List<String> suggestions(View field) {
        return ((AutocompleteAdapter) ((AutoCompleteTextView) field).getAdapter()).getAllItems();
    }

    @Test
    public void fieldsSuggestTheValuesOfEarlierEntries() throws Exception {
        NewProjectEntryActivity form = tapNew(log);
        type(form.findViewById(R.id.edit_worklog_title), "Paint");
        type(form.findViewById(R.id.edit_project_entry_project_name), "North");
        type(form.findViewById(R.id.edit_project_entry_sublocation), "Hall");
        // The money toggle is clicked before the provider field is filled.
        form.findViewById(R.id.edit_project_entry_money).performClick();
        type(form.findViewById(R.id.edit_worklog_provider), "Acme");
        submit(log, form);

        form = tapNew(log);
        // Each click on the type title switches the form to another entry type; here it reaches
        // the inventory fields, and after the sync below, personnel, worklog and inventory in
        // turn.
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        type(form.findViewById(R.id.edit_inventory_quantity), "3");
        type(form.findViewById(R.id.edit_inventory_item_name), "Cement");
        View destination = form.findViewById(R.id.edit_inventory_destination_project_layout);
        type(destination.findViewById(R.id.edit_project_entry_project_name), "North");
        submit(log, form);

        // A personnel log with a salary, entered on the web, comes down with the next sync.
        JSONObject personnel = new JSONObject().put("name", "Luis").put("salary", 15000).put("project_name", "North")
                .put("organization_id", Bitacora.configuration.getOrganizationId())
                .put("day", Bitacora.configuration.getDay()).put("created_at", System.currentTimeMillis());
        // Posted on its own thread and joined, so the request has finished before the sync; the
        // reply callback does nothing.
        Thread web = new Thread(() -> new RequestSender(false).post("personnellogs", personnel, (json, status) -> { }));
        web.start();
        web.join();
        TestServer.sync();

        form = tapNew(log);
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Luis"), suggestions(form.findViewById(R.id.edit_personnel_name)));
        assertEquals(Collections.singletonList("North"), suggestions(form.findViewById(R.id.edit_project_entry_project_name)));
        // Sublocations follow the typed project: "Hall" is offered once "North" is in the project
        // field.
        type(form.findViewById(R.id.edit_project_entry_project_name), "North");
        assertEquals(Collections.singletonList("Hall"), suggestions(form.findViewById(R.id.edit_project_entry_sublocation)));
        type(form.findViewById(R.id.edit_personnel_name), "Luis");
        // Salaries follow the typed name; the posted salary 15000 comes back as the suggestion
        // "150", a factor of 100.
        assertEquals(Collections.singletonList("150"), suggestions(form.findViewById(R.id.edit_personnel_salary)));
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Paint"), suggestions(form.findViewById(R.id.edit_worklog_title)));
        assertEquals(Collections.singletonList("Acme"), suggestions(form.findViewById(R.id.edit_worklog_provider)));
        form.findViewById(R.id.multi_type_project_entry_type_title).performClick();
        assertEquals(Collections.singletonList("Cement"), suggestions(form.findViewById(R.id.edit_inventory_item_name)));
    }

    @Test
    public void anExtraConditionHoldsForTheValuesOfEveryKindOfEntry() {
        // Both entries are placed relative to the configured day.
        int day = Bitacora.configuration.getDay();
        Inventorylog inventory = new Inventorylog();
        inventory.setItemName("Cement");
        // The inventory log gets "Yard" one day earlier and the worklog "Hall" on the day; the
        // condition `e.day = ?` with this day must keep "Hall" alone, although the two sit in
        // different extension tables.
        saved(inventory, day - 1, "Yard");
        Worklog worklog = new Worklog();
        worklog.setTitle("Paint");
        saved(worklog, day, "Hall");
        ProjectEntryTable.SqlFieldQueryOptions options = new ProjectEntryTable.SqlFieldQueryOptions();
        options.fieldName = "sublocation";
        // `e` is the entry alias in the generated query, and the `?` is bound from `extraArgs`.
        options.extraQuery = "e.day =? ";
        options.extraArgs = Collections.singletonList(String.valueOf(day));
        assertEquals(Collections.singletonList("Hall"), new CursorAutocompleteAdapter(log,
                new EntryFieldSuggestionsCursorProvider(options, DbContract.getProjectEntryExtensionTables()), null).getAllItems());
    }

    @Test
    public void aPassPublishedAfterTheNextKeystrokeWasFilteredShowsItsOwnMatches() throws Exception {
        // Fixed items, so that the filter runs without the database.
        AutocompleteAdapter adapter = new AutocompleteAdapter(log) {
            @Override
            public List<String> getAllItems() {
                return Arrays.asList("Hall", "Yard");
            }
        };
        Filter filter = adapter.getFilter();
        // Both methods are protected in `Filter`, so they are reached by reflection; invoking them
        // on `filter` dispatches to the adapter's own filter.
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        // `publishResults` takes the filter results type, which is read from `performFiltering`'s
        // return type.
        Method publish = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, perform.getReturnType());
        perform.setAccessible(true);
        publish.setAccessible(true);
        // Typing quickly: the worker thread filters "Y" before the main thread publishes "H".
        Object forH = perform.invoke(filter, "H");
        perform.invoke(filter, "Y");
        publish.invoke(filter, "H", forH);
        assertEquals(1, adapter.getCount());
        assertEquals("Hall", adapter.getItem(0));
    }

    /**
     * Saves the entry straight through `ProjectEntrySaver` for the configured organization, in
     * project "North" with no attachments.
     */
    private static void saved(ProjectEntry entry, int day, String sublocation) {
        entry.setDay(day);
        entry.setProjectName("North");
        entry.setSublocation(sublocation);
        entry.setAttachments(new Attachment[0]);
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), entry, null).save();
    }
}
