/*
 * Robolectric tests of an entry's tag fields, its assignee row and the tag suggestions a user may
 * see. `@Before` signs up a user, syncs and opens the day log; the user is kept to build the
 * assignee label and to restrict access. `tag` and `tagFields` index the tag container, which
 * holds three fixed children before the tag fields and one after them. The last test saves tagged
 * worklogs directly and reads the tag provider's suggestions after access is restricted.
 */
package com.minelix.bitacora.project.entry;

import static com.minelix.bitacora.project.entry.EntryScreens.dayLog;
import static com.minelix.bitacora.project.entry.EntryScreens.submit;
import static com.minelix.bitacora.project.entry.EntryScreens.tapNew;
import static com.minelix.bitacora.project.entry.EntryScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.autocomplete.AutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.project.entry.tag.Tag;
import com.minelix.bitacora.project.entry.tag.TagCursorProvider;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.user.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsAndAssigneeTest {

    /**
     * The signed-up user: source of the assignee's "name [email]" label and the user whose access
     * is restricted.
     */
    private User user;
    private ProjectLogActivity log;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void signUpAndOpenDayLog() throws Exception {
        user = TestServer.signUp("Ana");
        TestServer.sync();
        log = dayLog();
    }

    /**
     * Tag `index` is child `3 + index`, because three fixed children come first.
     */
    private EditText tag(Activity screen, int index) {
        ViewGroup tags = screen.findViewById(R.id.edit_project_entry_tags_container);
        return tags.getChildAt(3 + index).findViewById(R.id.edit_project_entry_tag_edittext);
    }

    /** The tag fields shown, between the container's third fixed child and its last. */
    private List<String> tagFields(Activity screen) {
        List<String> names = new ArrayList<>();
        // Subtracts the three leading fixed children and the one trailing child; for example, 6
        // children give 2 tag fields.
        int count = ((ViewGroup) screen.findViewById(R.id.edit_project_entry_tags_container)).getChildCount() - 4;
        for (int i = 0; i < count; i++) {
            names.add(tag(screen, i).getText().toString());
        }
        return names;
    }

    @Test
    public void tagsAreAddedEditedAndDeletedWithTheOrganizationsTagsSuggested() throws Exception {
        NewProjectEntryActivity form = tapNew(log);
        ((EditText) form.findViewById(R.id.edit_worklog_title)).setText("Fence");
        ((EditText) form.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        // The tags label shows the first tag field; each click on the new-tag button adds another
        // after it.
        form.findViewById(R.id.edit_project_entry_tags_label).performClick();
        tag(form, 0).setText("urgent");
        form.findViewById(R.id.edit_project_entry_tags_new).performClick();
        tag(form, 1).setText("roof");
        submit(log, form);

        EditProjectEntryActivity edit = tapRow(log, 0);
        assertEquals(Arrays.asList("urgent", "roof"), tagFields(edit));
        // Renames the first tag, adds a third field and deletes the second ("roof"), leaving "very
        // urgent" and "fence"; the idle lets the removal finish before counting.
        tag(edit, 0).setText("very urgent");
        edit.findViewById(R.id.edit_project_entry_tags_new).performClick();
        tag(edit, 2).setText("fence");
        ((View) tag(edit, 1).getParent()).findViewById(R.id.edit_project_entry_tag_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("very urgent", "fence"), tagFields(edit));
        submit(log, edit);
        // Reopened from the list, so this checks the saved tags, not the form's state.
        assertEquals(Arrays.asList("very urgent", "fence"), tagFields(tapRow(log, 0)));

        // Another entry is offered the organization's tags.
        NewProjectEntryActivity other = tapNew(log);
        other.findViewById(R.id.edit_project_entry_tags_label).performClick();
        AutoCompleteTextView field = (AutoCompleteTextView) tag(other, 0);
        // The organization now offers only the current names, with "urgent" and "roof" gone.
        assertEquals(Arrays.asList("fence", "very urgent"), ((AutocompleteAdapter) field.getAdapter()).getAllItems());
    }

    @Test
    public void assigneeRowTogglesAndSuggestsTheOrganizationsUsers() throws Exception {
        NewProjectEntryActivity form = tapNew(log);
        View row = form.findViewById(R.id.edit_project_entry_user_assigned);
        AutoCompleteTextView assignee = form.findViewById(R.id.edit_project_entry_user_assigned_edittext);
        ImageView icon = form.findViewById(R.id.edit_project_entry_user_assigned_icon);
        // The assignee field starts hidden and the icon shows `user_off`; clicking the row toggles
        // both.
        assertEquals(View.GONE, assignee.getVisibility());
        assertEquals(R.drawable.user_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        row.performClick();
        assertEquals(View.VISIBLE, assignee.getVisibility());
        assertEquals(R.drawable.user, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Users are offered as "name [email]", and the newly signed-up user is the only one
        // offered.
        String me = user.getName() + " [" + user.getEmail() + "]";
        assertEquals(Collections.singletonList(me), ((AutocompleteAdapter) assignee.getAdapter()).getAllItems());
        assignee.setText(me);
        ((EditText) form.findViewById(R.id.edit_worklog_title)).setText("Gate");
        ((EditText) form.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        submit(log, form);

        EditProjectEntryActivity edit = tapRow(log, 0);
        assignee = edit.findViewById(R.id.edit_project_entry_user_assigned_edittext);
        assertEquals(View.VISIBLE, assignee.getVisibility());
        assertEquals(me, assignee.getText().toString());
        // A second click on the row hides the field again.
        edit.findViewById(R.id.edit_project_entry_user_assigned).performClick();
        assertEquals(View.GONE, assignee.getVisibility());
    }

    @Test
    public void aUserWithoutFullEntryAccessIsOfferedOnlyTheTagsOfEntriesTheyMayRead() throws Exception {
        long org = Bitacora.configuration.getOrganizationId();
        // Two tagged worklogs in different projects; after the sync and the restriction, only
        // "plaster", the tag of the "House" entry, is offered.
        tagged("Walls", "House", "plaster");
        Worklog gate = tagged("Gate", "Bridge", "hinge");
        TestServer.sync();
        TestServer.restrictToHouseAndOwnInBridge(user, gate.getId());
        assertEquals(Collections.singletonList("plaster"),
                new CursorAutocompleteAdapter(log, new TagCursorProvider(org), null).getAllItems());
    }

    /**
     * Saves a worklog with one tag and no attachments, and returns it so the caller can pass its
     * id on.
     */
    private static Worklog tagged(String title, String project, String tagName) {
        Worklog worklog = new Worklog();
        worklog.setTitle(title);
        worklog.setProjectName(project);
        Tag tag = new Tag();
        tag.setName(tagName);
        worklog.setTags(new Tag[]{tag});
        worklog.setAttachments(new Attachment[0]);
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), worklog, null).save();
        return worklog;
    }
}
