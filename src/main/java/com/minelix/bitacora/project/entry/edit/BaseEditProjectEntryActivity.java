/*
 * Base screen for editing project log entries, which subclasses extend with their own layout and
 * entry helpers. Its setContentView wires the shared pieces: the keyboard tracker, the loading
 * overlay, the tutorial view and a scroll view whose separator appears once the header has
 * scrolled away. saveEntries first copies any pending local attachments into the app folder on a
 * background task and then calls itself again. After that it either hands the entries to
 * ProjectEntrySaver, which reports back through didFinish, or returns them to the calling activity
 * in the result intent. Open-state editing pushes an EditOpenStateFragment tagged with a
 * subclass-provided code, and onOpenStateEdited maps that code back to the helper that asked for
 * it.
 */
package com.minelix.bitacora.project.entry.edit;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.ProjectLogDayDetailsActivity;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.open.EditOpenStateFragment;
import com.minelix.bitacora.project.entry.open.OpenState;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.KeyboardStatus;
import com.minelix.bitacora.util.StorageHelper;
import com.minelix.bitacora.util.view.ScrollView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditProjectEntryActivity extends ProjectLogDayDetailsActivity implements ExtraItemsAutocompleteAdapter.ExtraItemsProvider, ProjectEntrySaver.Listener, EditOpenStateFragment.OnOpenStateEditedListener {

    /**
     * Created in setContentView, so it is null until a subclass has set its layout;
     * MultiTypeEditProjectEntryController reads it when switching entry types.
     */
    public KeyboardStatus keyboardStatus;

    private int editLogTutorialStep;
    private View tutorialLogEntry03View;
    /**
     * Read from the "should_save" extra and true by default; when false, the entries are not
     * persisted here but passed back to the caller in the result intent.
     */
    private boolean shouldSave;

    protected View scrollViewSeparator;
    protected ScrollView scrollView;
    /**
     * Scroll offset in pixels at which the separator is toggled; it equals the entry type header
     * height.
     */
    protected int scrollViewSeparatorThreshold;

    protected View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldSave = getIntent().getBooleanExtra("should_save", true);

        // Resizing the window for the soft keyboard keeps the scroll view's visible area above the
        // keyboard, so focused fields can still be scrolled into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Views are looked up here rather than in onCreate so they exist as soon as a subclass calls
     * setContentView; any layout passed in must contain every id found below, or the calls on the
     * results fail with a null view.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        keyboardStatus = new KeyboardStatus(this);

        loadingView = findViewById(R.id.base_edit_project_entry_loading_view);

        tutorialLogEntry03View = findViewById(R.id.edit_project_entry_tutorial_log_entry_03);
        // The tutorial view starts fully transparent.
        tutorialLogEntry03View.setAlpha(0f);

        findViewById(R.id.edit_project_entry_tutorial_flow_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTutorialStep(2);
            }
        });

        setupScrollView();

    }

    public void setTutorialStep(int step) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void setupTutorial() {
        SharedPreferences sp = getPreferences();
        editLogTutorialStep = sp.getInt("editLogTutorialStep", 0);
    }

    private void showViewWithDelay(View v, long delay) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0);
        v.animate().setStartDelay(delay).alpha(1);
    }

    private void hideView(final View v) {
        v.animate().setStartDelay(0).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void clearTutorial() {
        getPreferences().edit().remove("editLogTutorialStep").apply();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences("project_new_log", Context.MODE_PRIVATE);
    }

    /**
     * The listener reacts only when a scroll crosses the threshold, comparing the old and new
     * offsets. With a threshold of 120, scrolling from 100 to 130 shows the separator, from 130 to
     * 110 hides it, and from 130 to 140 leaves it as it is.
     */
    private void setupScrollView() {
        scrollViewSeparatorThreshold = getResources().getDimensionPixelSize(R.dimen.edit_project_entry_type_header_height);
        scrollView = (ScrollView)findViewById(R.id.base_edit_project_entry_scrollview);
        scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (oldScrollY > scrollViewSeparatorThreshold && scrollY <= scrollViewSeparatorThreshold)
                    scrollViewSeparator.setVisibility(View.INVISIBLE);

                if (oldScrollY <= scrollViewSeparatorThreshold && scrollY > scrollViewSeparatorThreshold)
                    scrollViewSeparator.setVisibility(View.VISIBLE);

            }
        });

        scrollViewSeparator = findViewById(R.id.base_edit_project_entry_scrollview_separator);
        // Hidden at first because the scroll view starts at offset 0, which is at or below the
        // threshold.
        scrollViewSeparator.setVisibility(View.INVISIBLE);
    }

    protected void smoothCenterToView(View v) {

        // getTop is relative to the direct parent, so the loop adds up the offsets of v and each
        // ancestor until it reaches the scroll view, which gives v's position inside the scrolled
        // content.
        if (scrollView == null) return;

        int distance = 0;

        while (v != null && v != scrollView) {

            distance += v.getTop();

            v = (View) v.getParent();
        }

        // A null here means the parent chain ended without meeting the scroll view, so v is not
        // inside it and nothing is scrolled.
        if (v == null) return;

        // Centers view at 1/3
        int centerY = distance - scrollView.getHeight() / 3;

        // Places the view's top one third of the way down the viewport and clamps at 0. With
        // distance 900 and height 600 it scrolls to 700; with distance 100 the result of -100
        // becomes 0.
        centerY = Math.max(centerY, 0);

        scrollView.smoothScrollTo(0, centerY);
    }

    // Saving

    protected void saveEntries(List<ProjectEntry> entries) {

        // When an attachment still needs copying, copyAttachments takes over and calls saveEntries
        // again after a successful copy, so the save path runs only once that check passes.
        if (attachmentsRequireCopy(entries)) {
            copyAttachments(entries);
            return;
        }

        if (shouldSave) {
            // ProjectEntrySaver reports the outcome through didFinish on this activity, which then
            // finishes or shows an error.
            new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), entries, this).save();
        } else {
            Intent intent = new Intent();
            // putParcelableArrayListExtra accepts only an ArrayList, so any other List is copied
            // into one.
            intent.putParcelableArrayListExtra("entries", entries instanceof ArrayList? (ArrayList<ProjectEntry>)entries : new ArrayList<>(entries));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns true as soon as one attachment has a local URI, has not finished uploading, and its
     * local URI is not yet ready in the app folder.
     */
    private boolean attachmentsRequireCopy(List<ProjectEntry> entries) {
        for (ProjectEntry entry : entries)
            for (Attachment attachment : entry.getAttachments())
                if (attachment.getLocalUri() != null && !attachment.isUploadDone() && !attachment.isLocalUriReadyToSave(StorageHelper.getAppFolder(this)))
                    return true;

        return false;
    }

    private void copyAttachments(final List<ProjectEntry> entries) {

        // Shows the overlay and hides the keyboard while files are copied off the UI thread.
        showLoadingView();

        new AsyncTask<Void, Void, Void>() {

            // Stays false if any copy throws; attachments copied before the failure stay copied.
            boolean success;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    for (ProjectEntry entry : entries) {
                        for (Attachment attachment : entry.getAttachments()) {
                            if (!attachment.isUploadDone() && !attachment.isLocalUriReadyToSave(StorageHelper.getAppFolder(BaseEditProjectEntryActivity.this)))
                                attachment.copyToAppFolder(BaseEditProjectEntryActivity.this, StorageHelper.getAppFolder(BaseEditProjectEntryActivity.this));
                        }
                    }

                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                hideLoadingView();

                // onPostExecute runs on the UI thread, so it can hide the overlay, show alerts or
                // call saveEntries again.
                if (success)
                    saveEntries(entries);
                else
                    AlertUtil.showMessage(BaseEditProjectEntryActivity.this, getString(R.string.unable_to_copy_files));
            }
        }.execute();
    }

    @Override
    public void didFinish(List<ProjectEntry> saved, List<ProjectEntry> failed) {
        // A sync runs whenever at least one entry was saved, even if others failed.
        if (saved.size() > 0) SyncService.run(this);

        // The activity finishes only when nothing failed; otherwise the overlay is hidden and the
        // user stays on the form.
        if (failed.size() == 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            hideLoadingView();

            // One failure gets the singular message; more than one gets the plural message with
            // the failure count.
            if (failed.size() == 1)
                AlertUtil.showMessage(this, getString(R.string.unable_to_save_entry));
            else
                AlertUtil.showMessage(this, getString(R.string.unable_to_save_entries, failed.size()));
        }
    }

    // Loading View

    protected void showLoadingView() {
        // The overlay is faded by alpha only and its visibility is not changed; showing it also
        // closes the soft keyboard.
        loadingView.animate().alpha(1).setDuration(200).start();

        hideKeyboard();
    }

    protected void hideLoadingView() {
        loadingView.animate().alpha(0).setDuration(200).start();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Using the decor view's window token closes the keyboard whichever view currently has
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    // Buttons

    public View showDetailsButton(View.OnClickListener listener) {
        View button = findViewById(R.id.project_log_day_details_header_details_button);

        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);

        return button;
    }

    public View showEditOpenEntryButton(int drawableResource, View.OnClickListener listener) {
        ImageView button = (ImageView) findViewById(R.id.project_log_day_details_header_edit_open_entry_button);

        button.setImageResource(drawableResource);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);

        return button;
    }

    /**
     * When true, tapping the entry type title cycles through entry types in
     * MultiTypeEditProjectEntryController.
     */
    public abstract boolean allowToggleEntryType();

    public void deleteProjectEntry(ProjectEntry projectEntry) {

    }

    // Edit Open State Delegate

    public abstract int getRequestCodeForEditHelper(EditProjectEntryHelper editHelper);
    /**
     * Together with getRequestCodeForEditHelper it must form a round trip: the code stored in the
     * fragment arguments comes back in onOpenStateEdited and has to resolve to the same helper.
     */
    public abstract EditProjectEntryHelper getEditHelper(int code);

    public void editOpenState(EditProjectEntryHelper editProjectEntryHelper) {

        final int code = getRequestCodeForEditHelper(editProjectEntryHelper);

        EditOpenStateFragment fragment = new EditOpenStateFragment();

        Bundle args = new Bundle();
        args.putInt("code", code);
        args.putParcelable("open_state", editProjectEntryHelper.getEntry().getOpenState());
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so closing the fragment
        // fades in the same way it opened.
        transaction.setCustomAnimations(R.anim.fade_in_alpha_fast, R.anim.fade_out_alpha, R.anim.fade_in_alpha_fast, R.anim.fade_out_alpha);
        transaction.replace(R.id.edit_project_entry_fragment_container, fragment);
        // Adding to the back stack lets onBackPressed in onOpenStateEdited remove the fragment and
        // restore the form.
        transaction.addToBackStack("edit_open_state");
        transaction.commit();
    }

    @Override
    public void onOpenStateEdited(OpenState openState, int code) {
        EditProjectEntryHelper helper = getEditHelper(code);
        helper.didEditOpenState(openState);

        // Runs after the helper has received the new state, so the edit is applied before the
        // fragment is popped.
        onBackPressed();
    }
}
