/*
 * Shows a progress log by passing each text and colour request to a view holder built for the
 * referenced entry on the same item view. setProjectEntry must run before any getter, since it
 * creates that inner holder.
 */
package com.minelix.bitacora.project.progress;

import android.view.View;

import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;

public class ProgresslogViewHolder extends ProjectEntryViewHolder {

    Progresslog progresslog;
    ProjectEntryViewHolder viewHolder;

    public ProgresslogViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setProjectEntry(final ProjectEntry projectEntry) {
        this.progresslog = (Progresslog)projectEntry;
        // The inner holder receives day, delegate and the open-entries flag before its entry is
        // set.
        viewHolder = progresslog.getProjectEntry().makeRecyclerItemViewHolder(itemView);
        viewHolder.setIsShownInOpenEntries(false);
        viewHolder.setDay(day);
        viewHolder.setDelegate(delegate);
        viewHolder.setProjectEntry(progresslog.getProjectEntry(), false);
        // Taps on the shared view ask the delegate to edit this progress log, not the referenced
        // entry.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.projectEntryRequestsEdit(projectEntry);
            }
        });
        super.setProjectEntry(projectEntry);
    }

    @Override
    public String getLeftText() {
        return viewHolder.getLeftText();
    }

    @Override
    public String getMainText() {
        return viewHolder.getMainText();
    }

    @Override
    public String getRightText() {
        return viewHolder.getRightText();
    }

    @Override
    public CharSequence getBottomText(CharSequence fromSuper) {
        return viewHolder.getBottomText(fromSuper);
    }

    @Override
    public CharSequence getTopText(CharSequence fromSuper) {
        // Only progressive entries get the logged percentage; others keep the inner holder's top
        // text unchanged.
        if(!progresslog.getProjectEntry().getOpenState().isProgressive()) {
            return viewHolder.getTopText(fromSuper);
        }
        // E.g. progress 40 appends "40% " to the superclass text before the inner holder formats
        // it.
        String progressString = progresslog.getProgress() + "% ";
        CharSequence progresslogTopText = fromSuper + progressString;
        return viewHolder.getTopText(progresslogTopText);
    }

    @Override
    public int getTopTextColor() {
        return viewHolder.getTopTextColor();
    }
}
