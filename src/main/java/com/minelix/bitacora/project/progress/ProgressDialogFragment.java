/*
 * Dialog-style fragment for recording progress on an entry for a given day. onCreateView builds a
 * new Progresslog from the "project_entry" and "day" arguments when none is held, and adds the
 * entry's own dialog fields. onViewCreated wires a percentage scroller for progressive entries,
 * plus buttons to open the entry, open the log in the full editor, and finish. Finishing closes
 * the dialog and saves the log shortly after. Results from the editors can replace the held log or
 * close the dialog, and they always refresh the entry fields.
 */
package com.minelix.bitacora.project.progress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.util.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgressDialogFragment extends Fragment{

    public static final int EDIT_REQUEST_CODE = 1;
    ProjectEntry projectEntry;
    Progresslog progresslog;
    /**
     * Bounds for the scroller, set only when a new log is built for a progressive entry.
     */
    int minProgress, maxProgress;
    boolean isProgressive;
    ProgresslogDialogProjectEntryHelper projectEntryHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        projectEntry = getArguments().getParcelable("project_entry");
        isProgressive = projectEntry.getOpenState().isProgressive();
        // A log is built only when none is held, so one already taken from an editor result is
        // kept.
        if(progresslog == null){
            progresslog = new Progresslog();
            progresslog.setAttachments(new Attachment[0]);
            progresslog.setProjectEntry(projectEntry);
            progresslog.setDay(getArguments().getInt("day"));
            // A progressive entry starts the new log one above its current progress, so 40 gives
            // 41 with a range of 41 to 100; any other entry is logged as 100 and its scroller is
            // hidden.
            if(projectEntry.getOpenState().isProgressive()){
                progresslog.setProgress(minProgress =
                        projectEntry.getOpenState().getProgress() + 1);
                maxProgress = 100;
            }
            else{
                progresslog.setProgress(100);
            }
        }
        View view = inflater.inflate(R.layout.alert_progresslog, container, false);
        if(!isProgressive){
            view.findViewById(R.id.alert_progresslog_scroller).setVisibility(View.GONE);
        }
        // The entry supplies its own helper, which adds its views to the body and fills them;
        // update is called again after an editor returns.
        projectEntryHelper = projectEntry.makeProgresslogDialogHelper(getActivity());
        ViewGroup fieldsContainer = (ViewGroup) view.findViewById(R.id.alert_progresslog_body);
        projectEntryHelper.addViews(fieldsContainer);
        projectEntryHelper.update(fieldsContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AlertUtil.fixWidthOnFragmentDialog(view.findViewById(R.id.alert_progresslog_cardview));
        // The scroller exists only for progressive entries, and it writes each change straight
        // into the log.
        if(isProgressive){
            PercentageScrollerController percentageController =
                    new PercentageScrollerController(view, progresslog.getProgress(),
                            minProgress, maxProgress,
                            new PercentageScrollerController.OnPercentageChangedListener() {
                        @Override
                        public void onPercentageChanged(int newPercentage) {
                            progresslog.setProgress(newPercentage);
                        }
                    }
            );
        }
        view.findViewById(R.id.alert_progresslog_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewOpenEntryActivity();
            }
        });
        view.findViewById(R.id.alert_progresslog_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDetailedEditProgresslogActivity();
            }
        });
        TextView doneButton = (TextView) view.findViewById(R.id.alert_progresslog_done);
        // The done label reads as an update for progressive entries and as finishing otherwise.
        doneButton.setText(isProgressive ? R.string.progress_update : R.string.progress_finish);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is captured before the dialog closes, because the back press may
                // detach the fragment at once and it is gone when the delayed save runs.
                final Activity activity = getActivity();
                activity.onBackPressed();
                Bitacora.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        save(activity);
                    }
                }, 300);
            }
        });
        // A click that reaches the root view closes the dialog without saving.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A deleted flag from either editor closes the dialog.
        if(resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("deleted", false)){
            getActivity().onBackPressed();
            return;
        }
        // When the editor returns an "entries" list, its first element replaces the held log, so a
        // later done saves that copy.
        if(resultCode == Activity.RESULT_OK && data != null
                && data.getParcelableArrayListExtra("entries") != null){
            ArrayList<Progresslog> progresslogs = data.getParcelableArrayListExtra("entries");
            progresslog = progresslogs.get(0);
        }
        // The entry is always reloaded and the fields refreshed, even when the editor was
        // cancelled.
        projectEntry.updateFromDB();
        View view = getView();
        if(view != null){
            projectEntryHelper.update(view.findViewById(R.id.alert_progresslog_body));
        }
    }

    private void save(final Activity activity){
        // Saves under the configured organization id, and the sync service starts only if at least
        // one entry was saved.
        ProjectEntrySaver saver = new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(),
                progresslog, new ProjectEntrySaver.Listener() {
            @Override
            public void didFinish(List<ProjectEntry> saved, List<ProjectEntry> unsaved) {
                if(saved.size() > 0){
                    SyncService.run(activity);
                }
            }
        });
        saver.save();
        // The day log of a ProjectLogActivity is refreshed right after save() is called.
        if(activity instanceof ProjectLogActivity){
            ((ProjectLogActivity)activity).updateDaylog(false);
        }
    }

    private void startViewOpenEntryActivity(){
        // Opens the open entry with the multi edit flag set. Both editors use EDIT_REQUEST_CODE,
        // and onActivityResult acts on the returned extras rather than on which editor was opened.
        Intent intent = new Intent(getActivity(), EditProjectEntryActivity.class);
        intent.putExtra("project_entry", projectEntry);
        intent.putExtra("show_as_multi_edit_progress_helper", true);
        startActivityForResult(intent, EDIT_REQUEST_CODE);
        getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.none);
    }

    private void startDetailedEditProgresslogActivity() {
        Intent intent = new Intent(getActivity(), EditProjectEntryActivity.class);
        intent.putExtra("project_entry", progresslog);
        // The log is passed with should_save set to false; this dialog saves it itself when done
        // is pressed.
        intent.putExtra("should_save", false);
        startActivityForResult(intent, EDIT_REQUEST_CODE);
        getActivity().overridePendingTransition(android.R.anim.fade_in, R.anim.none);
    }

}
