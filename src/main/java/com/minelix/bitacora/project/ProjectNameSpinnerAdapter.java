/*
 * Feeds a spinner with the current organization's projects from the shared ProjectsHolder, sorted
 * by name ignoring case and optionally followed by an all-projects entry. It observes the holder
 * and rebuilds its items on each update, then tells its listener. The closed spinner shows one
 * header view with the organization name above the selected project.
 */
package com.minelix.bitacora.project;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ProjectNameSpinnerAdapter extends ArrayAdapter<Project> implements ProjectsHolder.Observer {
    
    private View headerView;
    private TextView headerOrganization;
    private TextView headerProject;
    private long orgId;
    /**
     * Extra entry with id and remote id -1 shown as all projects; it is null when not requested.
     */
    private Project allProjects;
    private OnDataSetChangedListener onDataSetChangedListener;
    
    public ProjectNameSpinnerAdapter(@NonNull Context context, int resource, boolean allProjects, OnDataSetChangedListener onDataSetChangedListener) {
        super(context, resource);
        if (allProjects) {
            this.allProjects = new Project(-1, -1, context.getString(R.string.all_projects));
        }
        // Items load before registering, and the holder keeps only a weak reference, so updates
        // arrive only while something else keeps this adapter alive.
        addAllFromProjectsHolder();
        Bitacora.projectsHolder.addObserver(this);
        this.onDataSetChangedListener = onDataSetChangedListener;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // One header view is inflated once and reused for every position, and convertView is
        // ignored.
        if (headerView == null) {
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.project_org_header, parent, false);
            headerOrganization = headerView.findViewById(R.id.project_org_header_organization_name);
            headerProject = headerView.findViewById(R.id.project_org_header_project_name);
        }

        // The organization name is reloaded only when the configured organization id differs from
        // orgId. Since orgId starts at 0, a configured id of 0 never loads a name.
        setOrganizationName();

        // Shows the project name, an empty string for a null name, or the all-projects label.
        headerProject.setText(getItem(position).toString());
        return headerView;
    }

    private void setOrganizationName() {
        if (orgId != Bitacora.configuration.getOrganizationId()) {
            orgId = Bitacora.configuration.getOrganizationId();
            Organization organization = new OrgsTable().getOrganization(Bitacora.configuration.getOrganizationId());
            if (organization != null) {
                headerOrganization.setText(organization.getName(getContext()));
            }
        }
    }

    private void addAllFromProjectsHolder() {
        List<Project> projects = Bitacora.projectsHolder.getProjects();
        // The size check also keeps PriorityQueue from getting a capacity of 0, which it rejects.
        if (projects != null && projects.size() > 0) {
            // A PriorityQueue yields sorted order only through poll, so draining it adds alpha,
            // Beta, gamma in that order. A project with a null name makes the comparator throw.
            PriorityQueue<Project> sortedProjects = new PriorityQueue<>(projects.size(), new Comparator<Project>() {
                @Override
                public int compare(Project o1, Project o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            sortedProjects.addAll(projects);
            while (!sortedProjects.isEmpty()) {
                add(sortedProjects.poll());
            }
        }
        // The all-projects entry is always added last, after the sorted projects.
        if (allProjects != null) {
            add(allProjects);
        }
    }

    // Project holder

    @Override
    public void projectsHolderDidUpdate() {
        // Rebuilds from scratch so additions, removals and renames in the holder all appear.
        clear();
        addAllFromProjectsHolder();
        notifyDataSetChanged();
        onDataSetChangedListener.onDataSetChanged(this);
    }

    // Interface

    public interface OnDataSetChangedListener {
        void onDataSetChanged(ProjectNameSpinnerAdapter adapter);
    }
}
