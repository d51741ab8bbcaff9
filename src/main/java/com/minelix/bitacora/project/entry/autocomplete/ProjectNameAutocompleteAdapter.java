/*
 * Offers project names for autocomplete, with the current project first and every other name after
 * it in case-insensitive alphabetical order. It builds the list when constructed and registers as
 * an observer of the projects holder, so projectsHolderDidUpdate rebuilds it in place. The current
 * project is matched by the configured remote id, or by name when that id is 0.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import android.content.Context;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectsHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ProjectNameAutocompleteAdapter extends AutocompleteAdapter implements ProjectsHolder.Observer {

    List<String> allItems = new ArrayList<>();

    public ProjectNameAutocompleteAdapter(Context context) {
        super(context);
        this.update();
        Bitacora.projectsHolder.addObserver(this);
    }

    private void update() {
        this.allItems.clear();
        List<Project> projects = Bitacora.projectsHolder.getProjects();
        // With no projects the list stays empty after the clear.
        if(projects.size() == 0) {
            return;
        }
        long currentProjectId = Bitacora.configuration.getProjectId();
        String currentProjectName = Bitacora.configuration.getProjectName();
        // Polling a PriorityQueue gives the smallest element each time; iterating it does not give
        // sorted order, which is why the loop below polls.
        PriorityQueue<String> others = new PriorityQueue<>(projects.size(), new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        String currentProject = null;
        for(Project project : projects) {
            // A project counts as current when its remote id equals the configured one, unless
            // both ids are 0 and the names differ. Example: configured id 0 with name "Farm": an
            // unsynced project named "Farm" is current, and one named "Mill" goes to the others.
            if(project.getRemoteId() != currentProjectId ||
                    (project.getRemoteId() == 0 && !project.getName().equals(currentProjectName))) {
                others.add(project.getName());
            }
            else {
                currentProject = project.getName();
            }
        }
        // With no current project the first name polled starts the list. With projects ["beta",
        // "Alpha", "gamma"] and "gamma" current, the result is [gamma, Alpha, beta].
        String item = currentProject == null ? others.poll() : currentProject;
        while (item != null) {
            allItems.add(item);
            item = others.poll();
        }
    }

    @Override
    public List<String> getAllItems() {
        return allItems;
    }

    @Override
    public void projectsHolderDidUpdate() {
        this.update();
    }
}
