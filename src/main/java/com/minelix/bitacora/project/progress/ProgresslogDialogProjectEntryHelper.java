/*
 * Base for the dialog parts that show a project entry while logging progress: subclasses add their
 * views to a layout and refresh them from a root view, while this class supplies shared labels.
 * Project names come from the global projects holder by project id, and "-" stands in when the id
 * is 0 or no project matches.
 */
package com.minelix.bitacora.project.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.util.DecimalLongConverter;

public abstract class ProgresslogDialogProjectEntryHelper {

    protected DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);
    protected Context context;
    protected ProjectEntry projectEntry;

    public ProgresslogDialogProjectEntryHelper(Context context, ProjectEntry projectEntry) {
        this.context = context;
        this.projectEntry = projectEntry;
    }

    public abstract void addViews(ViewGroup centralLayout);

    public abstract void update(View root);

    protected String getProjectSublocationText() {
        // The sublocation is appended only when non-null and non-empty, e.g. "Main site / Hall 2",
        // otherwise just the project name.
        boolean hasSublocation = (projectEntry.getSublocation() != null && !projectEntry.getSublocation().isEmpty());
        return getProjectName() + (hasSublocation ? " / " + projectEntry.getSublocation() : "");
    }

    protected String getProjectName() {
        return (projectEntry.getProjectId() != 0) ? getProjectName(projectEntry.getProjectId()) : "-";
    }

    protected String getProjectName(long projectId) {
        Project project = Bitacora.projectsHolder.getProjectWithId(projectId);
        return project != null ? project.getName() : "-";
    }

    /**
     * Looks up the configured organization in OrgsTable and prefixes its name with " - ".
     */
    protected String getOrganizationText(){
        return " - " + new OrgsTable().getOrganization(Bitacora.configuration.getOrganizationId()).getName(this.context);
    }

    protected String getComments() {
        return projectEntry.getComments();
    }

}
