/*
 * Shows an open entry together with the progress logs stored for it, with at most one log
 * editable. The constructor builds a read-only helper for the open entry, loads that entry's
 * stored logs, gives each one an EditProgresslogHelper, and appends a new unsaved log at the end.
 * At first only the edited log is shown and editable, and a details button toggles the others. As
 * MinMaxProgressProvider it bounds each log's percentage by its neighbours in the list, and it
 * passes entry type selection and activity results on to the helpers it holds.
 */
package com.minelix.bitacora.project.progress;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.project.entry.ProjectEntryType;

import java.util.ArrayList;
import java.util.List;

public class MultiEditProgresslogHelper extends EditProjectEntryHelper
        implements EditProgresslogHelper.MinMaxProgressProvider{

    List<EditProgresslogHelper> progresslogHelpers;
    /**
     * Request code for editing the open entry; onActivityResult handles this code itself instead
     * of passing it on.
     */
    public static final int EDIT_OPEN_ENTRY = 7;
    boolean isShowingAll;
    EditProjectEntryHelper openEntryEntryHelper;
    List<Progresslog> progresslogs;


    public MultiEditProgresslogHelper(BaseEditProjectEntryActivity activity,
                                      View contentView, final ProjectEntry projectEntry){
        super(activity, contentView, projectEntry);
        progresslogHelpers = new ArrayList<>();
        // The entry passed in is either the progress log being edited or the open entry itself; in
        // the second case no log is editable.
        Progresslog progresslog = projectEntry instanceof Progresslog
                ? (Progresslog) projectEntry : null;
        ProjectEntry openEntry = progresslog == null ? projectEntry : progresslog.getProjectEntry();
        openEntryEntryHelper = openEntry.makeEditHelper(activity, contentView);
        openEntryEntryHelper.setIsEditable(false);
        // Must run after openEntryEntryHelper is set, because the stored logs are looked up by
        // that helper's entry id.
        progresslogs = getAllProgresslogs();
        for(int i = 0; i < progresslogs.size(); i++){
            Progresslog log = progresslogs.get(i);
            // The stored copy of the edited log is replaced by the instance passed in, so edits
            // land on that object and the identity checks in getMinProgress, getMaxProgress and
            // the details toggle find it.
            if(progresslog != null && log.getId() == progresslog.getId()){
                progresslogs.set(i, progresslog);
                log = progresslog;
            }
            EditProgresslogHelper progresslogHelper = new EditProgresslogHelper(activity, contentView,
                    log, log == progresslog, this);
            progresslogHelper.setIsEditable(log == progresslog);
            progresslogHelpers.add(progresslogHelper);
        }
        // A new log with id 0 is not among the stored ones, so it is appended last: its minimum
        // follows the last stored log and its maximum is 100.
        if(progresslog != null && progresslog.getId() == 0){
            progresslogs.add(progresslog);
            progresslogHelpers.add(new EditProgresslogHelper(activity, contentView, progresslog, true, this));
        }

        // The details button appears only when some log starts hidden: two or more logs, or a
        // single stored log while the open entry itself is being shown.
        if(progresslogs.size() > 1 || (progresslogs.size() == 1 && progresslog == null)){
            activity.showDetailsButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isShowingAll = !isShowingAll;
                    ((ImageView)view).setImageResource(isShowingAll
                            ? R.drawable.progresslog_details_active : R.drawable.progresslog_details);
                    for(EditProgresslogHelper helper : progresslogHelpers){
                        // The edited log stays visible, and every other helper flips between shown
                        // and hidden.
                        if(helper.getEntry() != projectEntry){
                            helper.toggleShow();
                        }
                    }
                }
            });
        }

        activity.showEditOpenEntryButton(R.drawable.edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, EditProjectEntryActivity.class);
                intent.putExtra("project_entry", openEntry);
                activity.startActivityForResult(intent, EDIT_OPEN_ENTRY);
                activity.overridePendingTransition(android.R.anim.fade_in, R.anim.none);
            }
        });

        // Animates the log rows as they are shown or hidden.
        fieldsLayout.setLayoutTransition(new LayoutTransition());
        // Each helper built above made its own entry the one a header day change moves: it is this entry.
        projectEntryBU = projectEntry;
    }

    private List<Progresslog> getAllProgresslogs(){
        List<Progresslog> progresslogs = new ArrayList<>();
        List<Long> ids = new ProgresslogTable().getIdsForOpenEntry(openEntryEntryHelper.getEntry().getId());
        if(ids.size() > 0){
            List<ProjectEntry> entries =
                    new ProjectEntryTable().getProjectEntries(ids, ProjectEntryType.PROGRESS);
            for(ProjectEntry entry : entries) {
                progresslogs.add((Progresslog) entry);
            }
        }
        return progresslogs;
    }

    public void didSelectEntryType(){
        openEntryEntryHelper.didSelectEntryType();
        for(EditProgresslogHelper helper : progresslogHelpers){
            helper.didSelectEntryType();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the open entry editor the entry is reloaded. If it was flagged for
        // deletion, this screen closes with a deleted result; otherwise the fields are rebuilt by
        // deselecting and selecting the entry type again. An entry that is neither a log nor open
        // is skipped.
        if(requestCode == EDIT_OPEN_ENTRY){
            ProjectEntry openEntry = projectEntry instanceof Progresslog
                    ? ((Progresslog) projectEntry).getProjectEntry()
                    : projectEntry.getOpenState().isOpen() ? projectEntry : null;
            if(openEntry != null){
                openEntry.updateFromDB();
                openEntryEntryHelper.setProjectNameFromId();
                if(openEntry.getRequestDelete()){
                    Intent backIntent = new Intent();
                    backIntent.putExtra("deleted", true);
                    activity.setResult(Activity.RESULT_OK, backIntent);
                    activity.finish();
                }
                else{
                    didDeselectEntryType();
                    didSelectEntryType();
                }
            }

        }
        else{
            openEntryEntryHelper.onActivityResult(requestCode, resultCode, data);
            for(EditProgresslogHelper helper : progresslogHelpers){
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Adds no fields of its own; the log helpers put theirs into the shared fields container.
     */
    @Override
    protected void adaptEntryTypeFields() {}

    @Override
    protected void adaptEntryTypeHeader() {}

    @Override
    protected String getEntryTypeTitle() {
        return null;
    }

    @Override
    protected EditText getFirstField() {
        return null;
    }

    protected int getThemeColor(){
        return 0;
    }

    @Override
    public int getMinProgress(Progresslog currentProgresslog) {
        // Walks the logs in list order: the lowest allowed value is one above the previous log's
        // percentage, or 1 for the first log. With logs at 20, 45 and 70, the third log gets 46. A
        // log that is not in the list also gets 1.
        int minProgress = 1;
        for(Progresslog progresslog : progresslogs){
            if(progresslog == currentProgresslog){
                return minProgress;
            }
            minProgress = progresslog.getProgress() + 1;
        }
        return 1;
    }

    @Override
    public int getMaxProgress(Progresslog currentProgresslog) {
        // Returns one below the next log's percentage, or 100 for the last log or for one not in
        // the list. With logs at 20, 45 and 70, the second log gets 69.
        boolean found = false;
        for(Progresslog progresslog : progresslogs){
            if(found){
                return progresslog.getProgress() - 1;
            }
            if(progresslog == currentProgresslog){
                found = true;
            }
        }
        return 100;
    }
}
