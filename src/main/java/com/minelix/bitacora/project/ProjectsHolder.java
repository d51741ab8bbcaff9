/*
 * Keeps the in-memory project list for one organization and notifies observers after changes.
 * loadProjects fills it from the database, addProject appends and saves one, and updateProjects
 * merges a server list in memory. These three end with update, which calls observers and drops
 * those already collected. getProjects returns the live list, so callers see later changes.
 */
package com.minelix.bitacora.project;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProjectsHolder {

    /**
     * Weak references let observers be collected while registered, and collected ones are pruned
     * in update.
     */
    private List<WeakReference<Observer>> observers = new ArrayList<>();

    private List<Project> projects = new ArrayList<>();

    public void loadProjects(long organizationId) {
        projects.clear();
        ProjectTable projectTable = new ProjectTable();
        projects.addAll(projectTable.getProjectsForOrganization(organizationId));
        update();
    }

    public List<Project> getProjects() {
        return projects;
    }

    public Project getProjectWithId(long id) {
        for (Project project: projects) {
            if (project.getId() == id) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectWithName(String name) {
        for (Project project: projects) {
            // The match is exact and case-sensitive, and a project with a null name makes this
            // throw.
            if (project.getName().equals(name)) {
                return project;
            }
        }
        return null;
    }

    /**
     * The object is added before saving, so the listed instance receives the row id that
     * saveProjectForOrganization sets.
     */
    public void addProject(long organizationId, Project project) {
        projects.add(project);
        ProjectTable projectTable = new ProjectTable();
        projectTable.saveProjectForOrganization(project, organizationId);
        update();
    }

    /**
     * Empties the list without notifying observers.
     */
    public void clear() {
        projects.clear();
    }

    /**
     * Changes memory only and writes nothing to the database. Take existing remote 1 named A and
     * remote 0 named B, and new remote 1 named A2, remote 5 named B and remote 6 named C. Then 1
     * becomes A2, the unsaved B takes remote 5, C is appended, and nothing is removed.
     */
    public void updateProjects(List<Project> newProjects) {

        // add new projects
        for (Project newProject: newProjects) {
            boolean found = false;
            for (Project existingProject: projects) {
                // A new entry with remote id 0 matches the first existing entry with remote id 0
                // through the id test alone, whatever its name.
                if (existingProject.getRemoteId() == newProject.getRemoteId() ||
                        // find project names that were added without id
                        (existingProject.getRemoteId() == 0 && existingProject.getName().equals(newProject.getName()))) {
                    existingProject.copy(newProject);
                    found = true;
                    break;
                }
            }
            if (!found) {
                projects.add(newProject);
            }
        }

        // remove no longer available projects
        for (int i = projects.size() - 1; i >= 0; i--) {
            Project existingProject = projects.get(i);
            if (existingProject.getRemoteId() > 0) {
                boolean found = false;
                for (Project newProject: newProjects) {
                    if (newProject.getRemoteId() == existingProject.getRemoteId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    projects.remove(i);
                }
            }
        }

        update();
    }

    public void update() {
        // Walks backwards so dead references can be removed during the loop, which also means the
        // newest observers are called first.
        for (int i = observers.size() - 1; i >= 0; i--) {
            Observer observer = observers.get(i).get();
            if (observer == null) {
                observers.remove(i);
            } else {
                observer.projectsHolderDidUpdate();
            }
        }
    }

    /**
     * No duplicate check: registering the same observer twice gets it notified twice per update.
     */
    public void addObserver(Observer observer) {
        observers.add(new WeakReference<Observer>(observer));

    }

    // Interface

    public interface Observer {
        void projectsHolderDidUpdate();
    }

}
