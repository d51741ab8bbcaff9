/*
 * Feeds one DayLog to a RecyclerView, with one row per entry. Each entry's layout resource id
 * serves as the view type. onCreateViewHolder turns that id into the matching view holder subclass
 * and gives it the shared delegate. onBindViewHolder passes the holder the day, the open-entries
 * flag and the entry. setDayLog replaces the data and owns closing the cursor of the log it
 * replaces.
 */
package com.minelix.bitacora.project.daylog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.project.inventory.InventorylogViewHolder;
import com.minelix.bitacora.project.personnel.PersonnellogViewHolder;
import com.minelix.bitacora.project.progress.ProgresslogViewHolder;
import com.minelix.bitacora.project.worklog.WorklogViewHolder;

public class DayLogAdapter extends RecyclerView.Adapter<ProjectEntryViewHolder> {

    /**
     * Set on every holder as it is created, so all rows report back to the same listener.
     */
    private ProjectEntryViewHolder.Delegate projectEntryDelegate;

    private DayLog dayLog;
    /**
     * Passed to every bound holder so rows can render differently when they list open entries
     * rather than one day's closed ones.
     */
    private boolean isUsedForOpenEntries = false;

    public DayLogAdapter(DayLog dayLog, boolean isUsedForOpenEntries,
                         ProjectEntryViewHolder.Delegate projectEntryDelegate) {
        this.dayLog = dayLog;
        this.isUsedForOpenEntries = isUsedForOpenEntries;
        this.projectEntryDelegate = projectEntryDelegate;
    }

    /* main setters */
    public void setDayLog(DayLog dayLog) {
        // The previous log's cursor is closed before it is dropped; a log handed to this adapter
        // must not be closed or reused by the caller afterwards.
        if (this.dayLog != null) {
            this.dayLog.close();
        }
        this.dayLog = dayLog;
        // The whole data set changes at once, so a full refresh is used rather than item-level
        // notifications.
        notifyDataSetChanged();
    }

    /* required overrides */
    @NonNull
    @Override
    public ProjectEntryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
        //we get the view given the layout id
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The view type is already a layout resource id (see getItemViewType), so it is inflated
        // directly.
        View itemView = inflater.inflate(layoutId, viewGroup, false);

        ProjectEntryViewHolder holder;

        // We create the view holder based on the view type
        if (layoutId == R.layout.inventorylog_list_item) {
            holder = new InventorylogViewHolder(itemView);
        }
        else if (layoutId == R.layout.personnellog_list_item) {
            holder = new PersonnellogViewHolder(itemView);
        }
        else if (layoutId == R.layout.worklog_list_item) {
            holder = new WorklogViewHolder(itemView);
        }
        else {
            // Any layout id not matched above, including the progress layout, gets a progress log
            // holder.
            holder = new ProgresslogViewHolder(itemView);
        }

        // Set the delegate shared by all view holders
        holder.setDelegate(projectEntryDelegate);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id lets onCreateViewHolder pick both the layout and the holder
        // class from the view type alone.
        return dayLog.getEntry(position).recyclerItemLayoutId();
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectEntryViewHolder holder, int position) {
        holder.setDay(dayLog.getDay());
        holder.setIsShownInOpenEntries(isUsedForOpenEntries);
        holder.setProjectEntry(dayLog.getEntry(position));
    }

    @Override
    public int getItemCount() {
        // A null day log, which the provider returns when no projects apply, shows as an empty
        // list.
        return dayLog != null ? dayLog.size() : 0;
    }
}
