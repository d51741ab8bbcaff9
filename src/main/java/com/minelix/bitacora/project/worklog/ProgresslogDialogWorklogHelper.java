/*
 * Fills the worklog section of a progress-log dialog. addViews inflates the worklog layout into
 * the container, and update fills the views found under rootView from the worklog given to the
 * constructor. update therefore expects the inflated layout. An empty provider hides the
 * provider's parent row, and empty comments hide the comments view.
 */
package com.minelix.bitacora.project.worklog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;

public class ProgresslogDialogWorklogHelper extends ProgresslogDialogProjectEntryHelper
{
	Worklog worklog;
	
	public ProgresslogDialogWorklogHelper(Context context, ProjectEntry projectEntry)
	{
		super(context, projectEntry);
		// The cast requires a Worklog. Worklog.makeProgresslogDialogHelper passes itself.
		this.worklog = (Worklog) projectEntry;
	}

	@Override
	public void addViews(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With a root and no attach flag, the inflated layout is attached directly to the
		// container.
		inflater.inflate(R.layout.alert_progresslog_worklog, container);
	}
	
	@Override
	public void update(View rootView)
	{
		TextView type = (TextView)rootView.findViewById(R.id.alert_progresslog_worklog_type);
		// Offered shows in green. Every other type is labelled received and shown in red.
		type.setText(worklog.getWorklogType() == WorklogType.OFFERED ? R.string.offered_l : R.string.received_l);
		type.setTextColor(ContextCompat.getColor(context, worklog.getWorklogType() == WorklogType.OFFERED ? R.color.bitacora_green_2 : R.color.bitacora_red_2));

		((TextView)rootView.findViewById(R.id.alert_progresslog_worklog_title)).setText(worklog.getTitle());
		
		// project and sublocation
		((TextView)rootView.findViewById(R.id.alert_progresslog_worklog_project_sublocation)).setText(getProjectSublocationText());
		
		// provider
		TextView provider = (TextView)rootView.findViewById(R.id.alert_progresslog_worklog_provider);
		provider.setText(worklog.getProvider());
		// getProvider turns null into an empty string, so a missing provider also hides the whole
		// parent row, label included.
		if (provider.getText().length() == 0)
			((View)provider.getParent()).setVisibility(View.GONE);
		
		// organization
		((TextView)rootView.findViewById(R.id.alert_progresslog_worklog_organization)).setText(getOrganizationText());
		
		// comments
		TextView comments = (TextView)rootView.findViewById(R.id.alert_progresslog_worklog_comments);
		comments.setText(getComments());
		if (comments.getText().length() == 0) {
			comments.setVisibility(View.GONE);
		}
	}
}
