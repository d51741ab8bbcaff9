/*
 * Drives the list row used to create a new organization inline. Focusing the name field clears its
 * placeholder text and enters editing mode, which fades in the create and cancel controls and asks
 * the adapter to highlight this row. Submitting by keyboard action or the create button leaves
 * editing mode and starts a pro action for the typed name, showing the progress bar meanwhile.
 * When the action reports back, a created organization is inserted into the adapter and a sync is
 * started, and clearOnNextBind makes the adapter's next bind reset the row.
 */
package com.minelix.bitacora.organization;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.pro.ProActionCreateOrganization;
import com.minelix.bitacora.pro.ProUtils;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.util.ProgressBar;

public class NewOrgViewHolder extends OrgsAdapter.ViewHolder {

    EditText name;
    ProgressBar progressbar;
    View controls;
    View createNew;
    View cancel;
    /**
     * True between the first focus and a submit or cancel; it stops a second focus event from
     * wiping text already typed.
     */
    boolean isEditing;
    /**
     * Set when creation reports back, so the row is reset on the adapter's next bind rather than
     * at once.
     */
    boolean clearOnNextBind;

    public NewOrgViewHolder(final View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.org_list_item_new_name);
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !isEditing) {
                    name.setText("");
                    setEditing(true);
                }
            }
        });
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles any action id and returns true so the event counts as consumed; editing
                // mode ends even when the name turns out to be empty.
                setEditing(false);
                createNewOrganization(String.valueOf(name.getText()), itemView.getContext());
                return true;
            }
        });

        controls = itemView.findViewById(R.id.org_list_item_controls);
        createNew = controls.findViewById(R.id.orgs_list_item_new_create);
        createNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditing(false);
                createNewOrganization(String.valueOf(name.getText()), itemView.getContext());
            }
        });
        // Both controls stay disabled until setEditing(true) enables them.
        createNew.setEnabled(false);
        cancel = controls.findViewById(R.id.orgs_list_item_new_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditing(false);
                // Restores the placeholder; because isEditing is now false, the next focus clears
                // it again.
                name.setText(R.string.create_new);
            }
        });
        cancel.setEnabled(false);

        progressbar = itemView.findViewById(R.id.org_list_item_new_progressbar);
        progressbar.hide();
    }

    /**
     * Does nothing unless a creation has finished since the last reset.
     */
    public void bind() {
        if (clearOnNextBind) {
            clear();
        }
    }

    private void clear() {
        clearOnNextBind = false;
        progressbar.hide();
        name.setText(R.string.create_new);
        setEditing(false);
    }

    private void createNewOrganization(final String newName, final Context context) {
        // Only null or zero-length names are ignored; a name of spaces still goes to the server.
        if (newName == null || newName.isEmpty()) {
            return;
        }
        progressbar.show();
        ProActionCreateOrganization action = new ProActionCreateOrganization(newName, new ProActionCreateOrganization.Callback() {
            @Override
            public void callback(Organization organization) {
                // Set on both outcomes: on success the reset happens when the adapter rebinds
                // after insertOrg, while on failure clear() runs immediately and resets the flag
                // itself.
                clearOnNextBind = true;
                if (organization != null) {
                    adapter.insertOrg(organization);
                    SyncService.run(context);
                } else {
                    clear();
                }
            }
        });
        ProUtils.attemptProAction(itemView.getContext(), action);
    }

    /**
     * Keeps the flag, the adapter highlight, the 200 ms fade of the controls and their enabled
     * state in step.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        adapter.highlightNewOrgItem(editing);
        controls.animate().alpha(editing ? 1 : 0).setDuration(200).start();
        createNew.setEnabled(editing);
        cancel.setEnabled(editing);
        if (!editing) {
            // Moving focus off the name field lets a later tap on it fire the focus listener
            // again.
            itemView.requestFocus();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
    }
}
