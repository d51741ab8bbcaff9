/*
 * Chooses and manages the edit helper behind one entry form view. A missing entry gets a helper
 * for the configured default type, a multi-edit progress request gets MultiEditProgresslogHelper,
 * and any other entry supplies its own helper. When the activity allows it, tapping the title
 * switches to the next entry type and saves that choice as the new default. Helpers made by type
 * are cached in a map, so returning to a type reuses the same helper.
 */
package com.minelix.bitacora.project.entry.edit;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryFactory;
import com.minelix.bitacora.project.entry.ProjectEntryType;
import com.minelix.bitacora.project.progress.MultiEditProgresslogHelper;

import java.util.HashMap;
import java.util.Map;

public class MultiTypeEditProjectEntryController {

    BaseEditProjectEntryActivity activity;
    View view;

    /**
     * Keyed by entry type byte and filled only through getHelper; helpers chosen through the other
     * constructor branches are not stored here.
     */
    Map<Byte, EditProjectEntryHelper> helpers = new HashMap<Byte, EditProjectEntryHelper>();

    EditProjectEntryHelper entryTypeHelper;

    public MultiTypeEditProjectEntryController(BaseEditProjectEntryActivity activity, View view, ProjectEntry entry, boolean showAsMultiEditProgressHelper) {

        this.activity = activity;
        this.view = view;

        if (entry == null)
            entryTypeHelper = getHelper(Bitacora.configuration.getNewProjectEntryType());
        else if (showAsMultiEditProgressHelper)
            entryTypeHelper = new MultiEditProgresslogHelper(activity, view, entry);
        else
            entryTypeHelper = entry.makeEditHelper(activity, view);

        // The selected helper is activated before the title and delete button are set up, since
        // setupDelete reads its editable state.
        entryTypeHelper.didSelectEntryType();

        setupTitle();
        setupDelete();
    }

    private void setupTitle() {
        TextView titleView = (TextView)view.findViewById(R.id.multi_type_project_entry_type_title);
        ImageView typeTitleView = (ImageView)view.findViewById(R.id.type_title);

        // Both title views get the toggle listener only when the activity allows switching types;
        // otherwise taps do nothing.
        if (activity.allowToggleEntryType())
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleHelper();
                }
            });

        if (activity.allowToggleEntryType())
            typeTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleHelper();
                }
            });
    }

    private void setupDelete() {
        View button = view.findViewById(R.id.multi_type_project_entry_delete);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.deleteProjectEntry(entryTypeHelper.projectEntry);
            }
        });

        // The delete button shows only for editable helpers that are not multi-edit progress
        // helpers; INVISIBLE keeps its space in the layout.
        button.setVisibility(entryTypeHelper.isEditable && !(entryTypeHelper instanceof MultiEditProgresslogHelper)? View.VISIBLE : View.INVISIBLE);
    }

    private EditProjectEntryHelper getHelper(byte type) {
        EditProjectEntryHelper helper = helpers.get(type);

        // A null from makeHelper is stored too, and because get then still returns null, later
        // calls try to make the helper again.
        if (helper == null) {
            helper = makeHelper(type);
            helpers.put(type, helper);
        }

        return helper;
    }
    private EditProjectEntryHelper makeHelper(byte type) {
        EditProjectEntryHelper helper = null;

        ProjectEntry entry = ProjectEntryFactory.make(type);
        // Stays null when ProjectEntryFactory returns no entry for the type.
        if (entry != null) helper = entry.makeEditHelper(activity, view);

        return helper;
    }

    private void toggleHelper() {
        byte type = ProjectEntryType.next(entryTypeHelper.getEntry().getType());
        // The next type is saved as the default, so the next new entry opens with this type.
        Bitacora.configuration.setNewProjectEntryType(type);

        if (activity.keyboardStatus.isKeyboardVisible()) {
            // While the keyboard is up, focus moves to a placeholder field before the old helper
            // is deselected.
            view.findViewById(R.id.multi_type_project_entry_dummy_edittext).requestFocus();
        }

        entryTypeHelper.didDeselectEntryType();

        entryTypeHelper = getHelper(type);
        entryTypeHelper.didSelectEntryType();

        // If the keyboard is still visible, focus moves to the new helper's first field and the
        // keyboard is shown for it, so typing carries on after the switch.
        if (activity.keyboardStatus.isKeyboardVisible()) {
            EditText editText = entryTypeHelper.getFirstField();
            editText.requestFocus();
            entryTypeHelper.showKeyboard(editText);
        }
    }

    public boolean isReadyToSubmit() {
        return entryTypeHelper.isReadyToSubmit();
    }
}
