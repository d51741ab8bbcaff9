/*
 * Fills the progress-log dialog for a personnel entry. addViews inflates the personnel layout into
 * the parent, then update writes the name, entrance and exit, hours, sublocation, organization and
 * comments into it. update relies on addViews having already placed those views, since it looks
 * each one up by id.
 */
package com.minelix.bitacora.project.personnel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;
import com.minelix.bitacora.util.TimeUtils;

public class ProgresslogDialogPersonnellogHelper extends ProgresslogDialogProjectEntryHelper
{
    Personnellog personnellog;

    public ProgresslogDialogPersonnellogHelper(Context context, ProjectEntry projectEntry) {
        super(context, projectEntry);
        // The entry must be a Personnellog, or this cast throws ClassCastException.
        personnellog = (Personnellog) projectEntry;
    }

    @Override
    public void addViews(ViewGroup parent) {
        LayoutInflater.from(context).inflate(R.layout.alert_progresslog_personnellog, parent);
    }

    @Override
    public void update(View view) {
        ((TextView) view.findViewById(R.id.alert_progresslog_personnel_name)).setText(personnellog.getName());
        ((TextView) view.findViewById(R.id.alert_progresslog_personnel_entrance_exit)).setText(getEntranceExitText());
        ((TextView) view.findViewById(R.id.alert_progresslog_personnel_hours)).setText(getHoursText());
        ((TextView) view.findViewById(R.id.alert_progresslog_personnel_project_sublocation)).setText(getProjectSublocationText());
        ((TextView) view.findViewById(R.id.alert_progresslog_personnel_project_organization)).setText(getOrganizationText());
        TextView comments = view.findViewById(R.id.alert_progresslog_personnel_project_comments);
        comments.setText(getComments());
        // The comments row is removed from the layout when there is no comment text.
        if(comments.getText().length() == 0)
            comments.setVisibility(View.GONE);
    }

    /**
     * Shows the full range when both times exist, otherwise a single time with an arrow, and "-"
     * when neither is set.
     */
    private String getEntranceExitText() {
        if(personnellog.getEntrance() >= 0 && personnellog.getExit() >= 0)
            return TimeUtils.getString(personnellog.getEntrance()) + " - " + TimeUtils.getString(personnellog.getExit());
        else if(personnellog.getEntrance() >= 0)
            return "\u25B7 " + TimeUtils.getString(personnellog.getEntrance());
        else if (personnellog.getExit() >= 0)
            return "\u25C1 " + TimeUtils.getString(personnellog.getExit());
        else
            return "-";
    }

    private String getHoursText() {
        boolean hasEntrance = personnellog.getEntrance() >= 0;
        boolean hasExit = personnellog.getExit() >= 0;
        boolean hasMinutes = personnellog.getMinutes() >= 0;
        // Unlike the list item, this checks minutes before a lone entrance or exit, and a lone
        // time yields only a label string rather than the time itself.
        if(hasEntrance && hasExit) {
            double hours = TimeUtils.getHours(personnellog.getEntrance(), personnellog.getExit());
            // Hours are scaled by 100 and truncated before formatting, so anything finer than
            // hundredths is dropped.
            String hoursText = decimalLongConverter.getString((long) (hours * 100));
            return context.getString(R.string.personnel_hours, hoursText);
        }
        else if(hasMinutes) {
            // Example: 45 minutes gives 4500 / 60 = 75 before formatting, and integer division
            // drops any remainder.
            String hoursText = decimalLongConverter.getString(personnellog.getMinutes() * 100 / 60);
            return context.getString(R.string.personnel_hours, hoursText);
        }
        else if(hasEntrance)
            return context.getString(R.string.entrance);
        else if (hasExit)
            return context.getString(R.string.exit);
        else
            return "-";
    }
}
