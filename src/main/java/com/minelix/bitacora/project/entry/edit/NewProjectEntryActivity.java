package com.minelix.bitacora.project.entry.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.util.AlertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates new project entries, one form per MultiTypeEditProjectEntryController. The New button
 * adds a form, each form can toggle its entry type, and Submit saves every form's entry for the
 * screen's day.
 */
public class NewProjectEntryActivity extends BaseEditProjectEntryActivity {

    List<MultiTypeEditProjectEntryController> controllers = new ArrayList<>();

    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, because the base override binds the shared views and the controller
        // setup looks up views in this layout.
        setContentView(R.layout.activity_edit_project_entry);

        addEntryForm();

        // false means the permission is already granted; otherwise the location is asked for once
        // the request is answered.
        if (!checkLocationPermissions()) getCurrentLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The tens carry the form index and the units the helper's action; for example, 13 is a
        // file pick for the second form.
        getEditHelper(requestCode / 10).onActivityResult(requestCode % 10, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 is checkLocationPermissions' request; no helper action uses a units digit of 0.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getCurrentLocation();
        } else {
            getEditHelper(requestCode / 10).onRequestPermissionsResult(requestCode % 10, permissions, grantResults);
        }
    }

    private void getCurrentLocation() {
        // A null result leaves the entries without a location.
        mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) NewProjectEntryActivity.this.location = location;
            }
        });
    }

    private View addEntryForm() {
        ViewGroup layout = (ViewGroup)findViewById(R.id.base_edit_project_entry_scrollview_layout);
        View controllerView = LayoutInflater.from(this).inflate(R.layout.multi_type_edit_project_entry, layout, false);
        layout.addView(controllerView);

        // With no entry, the controller starts one of the last chosen type.
        controllers.add(new MultiTypeEditProjectEntryController(this, controllerView, null, false));

        checkSubmitButtonEnabledState();

        return controllerView;
    }

    @Override
    public void newButtonPressed() {
        final View controllerView = addEntryForm();

        // Scrolls once the new form has been laid out and has its position.
        Bitacora.handler.post(new Runnable() {
            @Override
            public void run() {
                smoothCenterToView(controllerView);
            }
        });
    }

    @Override
    public void submitButtonPressed() {
        if (!isReadyToSubmit()) return;

        hideKeyboard();

        List<ProjectEntry> entries = new ArrayList<ProjectEntry>();

        for (MultiTypeEditProjectEntryController controller : controllers) {
            ProjectEntry entry = controller.entryTypeHelper.getEntry();

            // New entries go to the day shown in the header.
            entry.setDay(day);

            if (location != null) {
                entry.setLocLatitude(location.getLatitude());
                entry.setLocLongitude(location.getLongitude());
            }

            entries.add(entry);
        }

        saveEntries(entries);
    }

    @Override
    protected boolean isReadyToSubmit() {
        if (controllers.isEmpty()) return false;

        for (MultiTypeEditProjectEntryController controller : controllers)
            if (!controller.isReadyToSubmit()) return false;

        return true;
    }

    /**
     * Nothing is saved yet, so deleting a new entry removes its form.
     */
    @Override
    public void deleteProjectEntry(final ProjectEntry projectEntry) {
        AlertUtil.showSimpleBodyActionDialog(this, getString(R.string.delete), getString(R.string.delete_entry_message), getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (MultiTypeEditProjectEntryController controller : controllers) {
                    if (controller.entryTypeHelper.getEntry() == projectEntry) {
                        ((ViewGroup) controller.view.getParent()).removeView(controller.view);
                        controllers.remove(controller);
                        break;
                    }
                }

                checkSubmitButtonEnabledState();
            }
        }, null);
    }

    @Override
    public boolean allowToggleEntryType() {
        return true;
    }

    @Override
    public int getRequestCodeForEditHelper(EditProjectEntryHelper editHelper) {
        // The index of the form holding the helper, whichever of its types it belongs to.
        for (int i = 0; i < controllers.size(); i++)
            if (controllers.get(i).helpers.containsValue(editHelper)) return i;

        return -1;
    }

    @Override
    public EditProjectEntryHelper getEditHelper(int code) {
        return controllers.get(code).entryTypeHelper;
    }

    // ExtraItemsProvider

    /**
     * Values entered in the other forms are suggested in the form that owns the adapter.
     */
    @Override
    public List<String> getExtraItems(ExtraItemsAutocompleteAdapter adapter) {
        ArrayList<String> extraItems = new ArrayList<>();

        EditProjectEntryHelper owner = getOwnerOfExtraItemsAutocompleteAdapter(adapter);

        for (MultiTypeEditProjectEntryController controller : controllers)
            if (controller.entryTypeHelper != owner)
                controller.entryTypeHelper.addExtraItems(adapter, owner, extraItems);

        return extraItems;
    }

    @Override
    public List<String> getRemovedItems(ExtraItemsAutocompleteAdapter adapter) {
        // Exceptions from the helper are logged, and whatever was collected so far is returned.
        ArrayList<String> removedItems = new ArrayList<>();

        try {
            getOwnerOfExtraItemsAutocompleteAdapter(adapter).addRemovedItems(adapter, removedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return removedItems;
    }

    private EditProjectEntryHelper getOwnerOfExtraItemsAutocompleteAdapter(ExtraItemsAutocompleteAdapter adapter) {
        for (MultiTypeEditProjectEntryController controller : controllers)
            if (controller.entryTypeHelper.isOwnerOfExtraItemsAutocompleteAdapter(adapter))
                return controller.entryTypeHelper;

        return null;
    }
}
