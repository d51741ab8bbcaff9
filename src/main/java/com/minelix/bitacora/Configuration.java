package com.minelix.bitacora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.minelix.bitacora.project.entry.ProjectEntryType;
import com.minelix.bitacora.project.inventory.InventorylogType;
import com.minelix.bitacora.project.worklog.WorklogType;
import com.minelix.bitacora.reports.Timescope;
import com.minelix.bitacora.util.DayUtils;

/**
 * The user's current choices, stored in private preferences "configuration". Values are loaded
 * once on construction, and each setter writes its own key back. Ids are remote ids.
 */
public class Configuration {

    private Context context;

    private long organizationId;
    private int day;
    private long projectId;
    private String projectName;
    private byte newWorklogEntryType;
    private byte newInventorylogEntryType;
    private byte newProjectEntryType;
    private int reportPersonnelTimescope;
    private int reportLogTotalTimescope;

    /**
     * Loads the projects of the organization set last, which may have been set again since it was
     * posted.
     */
    private final Runnable loadProjects = new Runnable() {
        @Override
        public void run() {
            Bitacora.projectsHolder.loadProjects(organizationId);
        }
    };

    public Configuration(Context context) {
        this.context = context;
        readFromPreferences();
    }

    /**
     * Defaults: no organization or project, today, and the first type of each kind.
     */
    private void readFromPreferences() {
        SharedPreferences preferences = getPreferences();
        organizationId = preferences.getLong("organization_id", 0);
        day = preferences.getInt("day", DayUtils.getToday());
        projectId = preferences.getLong("project_id", 0);
        projectName = preferences.getString("project_name", "");
        newWorklogEntryType = (byte) preferences.getInt("new_worklog_entry_type", WorklogType.OFFERED);
        newInventorylogEntryType = (byte) preferences.getInt("new_inventorylog_entry_type", InventorylogType.INCOMING);
        newProjectEntryType = (byte) preferences.getInt("new_project_entry_type", ProjectEntryType.WORKLOG);
        reportPersonnelTimescope = preferences.getInt("report_personnel_timescope", Timescope.DAY);
        reportLogTotalTimescope = preferences.getInt("report_log_total_timescope", Timescope.DAY);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    public long getOrganizationId() {
        return organizationId;
    }

    /**
     * Also reloads Bitacora.projectsHolder with the organization's projects. The holder is read and
     * observed on the main thread, so a call from a sync thread posts the reload there.
     */
    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
        getPreferences().edit().putLong("organization_id", organizationId).apply();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadProjects.run();
        } else {
            Bitacora.handler.post(loadProjects);
        }
    }

    /**
     * A DayUtils day, yyyyMMdd.
     */
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
        getPreferences().edit().putInt("day", day).apply();
    }

    /**
     * 0 for a project not yet on the server; the name then tells it apart.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
        getPreferences().edit().putLong("project_id", projectId).apply();
    }

    public String getProjectName() {
        return projectName == null ? "" : projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
        getPreferences().edit().putString("project_name", projectName).apply();
    }

    public byte getNewWorklogEntryType() {
        return newWorklogEntryType;
    }

    public void setNewWorklogEntryType(byte newWorklogEntryType) {
        this.newWorklogEntryType = newWorklogEntryType;
        getPreferences().edit().putInt("new_worklog_entry_type", newWorklogEntryType).apply();
    }

    public byte getNewInventorylogEntryType() {
        return newInventorylogEntryType;
    }

    public void setNewInventorylogEntryType(byte newInventorylogEntryType) {
        this.newInventorylogEntryType = newInventorylogEntryType;
        getPreferences().edit().putInt("new_inventorylog_entry_type", newInventorylogEntryType).apply();
    }

    public byte getNewProjectEntryType() {
        return newProjectEntryType;
    }

    public void setNewProjectEntryType(byte newProjectEntryType) {
        this.newProjectEntryType = newProjectEntryType;
        getPreferences().edit().putInt("new_project_entry_type", newProjectEntryType).apply();
    }

    /**
     * A Timescope value.
     */
    public int getReportPersonnelTimescope() {
        return reportPersonnelTimescope;
    }

    public void setReportPersonnelTimescope(int reportPersonnelTimescope) {
        this.reportPersonnelTimescope = reportPersonnelTimescope;
        getPreferences().edit().putInt("report_personnel_timescope", reportPersonnelTimescope).apply();
    }

    public int getReportLogTotalTimescope() {
        return reportLogTotalTimescope;
    }

    public void setReportLogTotalTimescope(int reportLogTotalTimescope) {
        this.reportLogTotalTimescope = reportLogTotalTimescope;
        getPreferences().edit().putInt("report_log_total_timescope", reportLogTotalTimescope).apply();
    }

}
