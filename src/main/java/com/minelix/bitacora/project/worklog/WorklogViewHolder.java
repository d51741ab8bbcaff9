/*
 * Binds a worklog to a list row. The title is the main text, shrunk to fit at most two lines. The
 * quantity is the left text when it is set, and the top text is always black.
 */
package com.minelix.bitacora.project.worklog;

import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.util.DecimalLongConverter;

public class WorklogViewHolder extends ProjectEntryViewHolder
{
	Worklog worklog;

	public WorklogViewHolder(View itemView)
	{
		super(itemView);
	}

	@Override
	public void setProjectEntry(ProjectEntry projectEntry, boolean clear)
	{
		// Must be set before getMainText is called on the next lines and before the superclass
		// binds the row.
		this.worklog = (Worklog) projectEntry;

		this.main.setMaxLines(2);
		// adjust the font size to fit the text in a maximum of 2 lines
		this.main.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFitTextSize(this.main.getTypeface(), getMainText(), 14, 15, getCenterTextWidth(), 2).size);

		super.setProjectEntry(projectEntry, clear);
	}

	@Override
	public String getLeftText() {
		// -1 means no quantity, so the superclass's left text is used instead.
		if (worklog.getQuantity() >= 0) {
			return new DecimalLongConverter(2).getString(worklog.getQuantity());
		}
		else {
			return super.getLeftText();
		}
	}

	@Override
	public String getMainText() {
		return worklog.getTitle();
	}

	@Override
	public int getTopTextColor()
	{
		return ContextCompat.getColor(itemView.getContext(), R.color.text_black);
	}
}
