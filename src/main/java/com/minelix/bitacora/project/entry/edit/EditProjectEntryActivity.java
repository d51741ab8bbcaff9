/*
 * Edits a single project entry by hosting one MultiTypeEditProjectEntryController inside the base
 * activity's scroll layout. The entry comes from the saved instance state when there is one,
 * otherwise from the "project_entry" intent extra. Activity and permission results are passed on
 * to the controller's current helper. Submitting checks readiness, fills in the log day and saves
 * through the base class's saveEntries; deleting flags the entry and then takes the same submit
 * path.
 */
package com.minelix.bitacora.project.entry.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.util.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class EditProjectEntryActivity extends BaseEditProjectEntryActivity {

    /**
     * Written to the saved instance state so edits survive the activity being recreated.
     */
    ProjectEntry projectEntry;
    boolean showAsMultiEditProgressHelper;

    MultiTypeEditProjectEntryController multiTypeEditProjectEntryController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any view access, since the base class sets up its views inside
        // setContentView.
        setContentView(R.layout.activity_edit_project_entry);

        newButton.setVisibility(View.GONE);

        // Saved state is checked before the intent so an entry restored after recreation wins over
        // the one originally passed in.
        if (savedInstanceState != null)
            projectEntry = savedInstanceState.getParcelable("project_entry");

        if (projectEntry == null)
            projectEntry = getIntent().getParcelableExtra("project_entry");

        showAsMultiEditProgressHelper = getIntent().getBooleanExtra("show_as_multi_edit_progress_helper", false);

        setupMultiTypeEditProjectEntryController();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the last decimal digit of the request code reaches the helper; for example 23
        // becomes 3.
        multiTypeEditProjectEntryController.entryTypeHelper.onActivityResult(requestCode % 10, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        multiTypeEditProjectEntryController.entryTypeHelper.onRequestPermissionsResult(requestCode % 10, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("project_entry", projectEntry);
    }

    private void setupMultiTypeEditProjectEntryController() {
        ViewGroup layout = (ViewGroup)findViewById(R.id.base_edit_project_entry_scrollview_layout);
        View controllerView = LayoutInflater.from(this).inflate(R.layout.multi_type_edit_project_entry, layout, false);
        // Inflating with attachToRoot false and then calling addView gives the view layout params
        // from the parent while adding it explicitly.
        layout.addView(controllerView);

        multiTypeEditProjectEntryController = new MultiTypeEditProjectEntryController(this, controllerView, projectEntry, showAsMultiEditProgressHelper);

        // Called after the controller exists; isReadyToSubmit returns false while it is still
        // null.
        checkSubmitButtonEnabledState();
    }

    @Override
    public void newButtonPressed() {

    }

    @Override
    public void submitButtonPressed() {
        // A helper that is not editable has nothing to save, so submitting just returns RESULT_OK.
        if (multiTypeEditProjectEntryController.entryTypeHelper.isEditable()) {
            if (!isReadyToSubmit()) {
                markRequiredFields();
                return;
            }

            hideKeyboard();

            List<ProjectEntry> entries = new ArrayList<ProjectEntry>();

            // A day of 0 is treated as unset and replaced by the activity's current day; any other
            // value is kept.
            if (projectEntry.getDay() == 0) projectEntry.setDay(day);

            entries.add(projectEntry);

            saveEntries(entries);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected boolean isReadyToSubmit() {
        return multiTypeEditProjectEntryController != null && multiTypeEditProjectEntryController.isReadyToSubmit();
    }

    private void markRequiredFields() {

    }

    @Override
    public void deleteProjectEntry(final ProjectEntry projectEntry) {
        // The parameter shadows the field. Confirming marks the entry for deletion and runs
        // submitButtonPressed, so deletion goes through the same readiness check and saveEntries.
        AlertUtil.showSimpleBodyActionDialog(this, getString(R.string.delete), getString(R.string.delete_entry_message), getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                projectEntry.setRequestDelete(true);

                submitButtonPressed();
            }
        }, null);
    }

    @Override
    public boolean allowToggleEntryType() {
        return false;
    }

    @Override
    public int getRequestCodeForEditHelper(EditProjectEntryHelper editHelper) {
        // Only one helper exists here, so a fixed code is enough and getEditHelper ignores the
        // code it is given.
        return 0;
    }

    @Override
    public EditProjectEntryHelper getEditHelper(int code) {
        return multiTypeEditProjectEntryController.entryTypeHelper;
    }

    // ExtraItemsProvider

    @Override
    public List<String> getExtraItems(ExtraItemsAutocompleteAdapter adapter) {
        return new ArrayList<>();
    }

    @Override
    public List<String> getRemovedItems(ExtraItemsAutocompleteAdapter adapter) {
        // If the helper throws, the error is printed and whatever it had already added is
        // returned.
        ArrayList<String> removedItems = new ArrayList<>();

        try {
            multiTypeEditProjectEntryController.entryTypeHelper.addRemovedItems(adapter, removedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return removedItems;
    }
}
