/*
 * Checks the shared Configuration: at test start it holds today, an empty project name and the
 * offered, incoming and worklog entry types, and the values then set on it are read back by a new
 * Configuration built from the application, so they are kept beyond the first instance.
 */
package com.minelix.bitacora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;
import com.minelix.bitacora.project.inventory.InventorylogType;
import com.minelix.bitacora.project.worklog.WorklogType;
import com.minelix.bitacora.reports.Timescope;
import com.minelix.bitacora.util.DayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void startsWithValidDefaultsAndKeepsItsValuesInANewInstance() {
        Configuration configuration = Bitacora.configuration;
        // Days are DayUtils yyyyMMdd ints, as 20240305 below.
        assertEquals(DayUtils.getToday(), configuration.getDay());
        assertEquals("", configuration.getProjectName());
        assertEquals(WorklogType.OFFERED, configuration.getNewWorklogEntryType());
        assertEquals(InventorylogType.INCOMING, configuration.getNewInventorylogEntryType());
        assertEquals(ProjectEntryType.WORKLOG, configuration.getNewProjectEntryType());

        // The project is saved for organization 7 before that organization is chosen, and the
        // assertion expects projectsHolder to find "House" once organization 7 is set.
        new ProjectTable().saveProjectForOrganization(new Project(12, "House"), 7);
        configuration.setOrganizationId(7);
        assertNotNull(Bitacora.projectsHolder.getProjectWithName("House"));
        configuration.setDay(20240305);
        configuration.setProjectId(12);
        configuration.setProjectName("House");
        configuration.setNewWorklogEntryType(WorklogType.RECEIVED);
        configuration.setNewInventorylogEntryType(InventorylogType.OUTGOING);
        configuration.setNewProjectEntryType(ProjectEntryType.PERSONNEL);
        configuration.setReportPersonnelTimescope(Timescope.MONTH);
        configuration.setReportLogTotalTimescope(Timescope.ALL);

        // The second instance over the same application must return every value set above,
        // including the two report timescopes that were never checked on the shared one.
        Configuration again = new Configuration(RuntimeEnvironment.getApplication());
        assertEquals(7, again.getOrganizationId());
        assertEquals(20240305, again.getDay());
        assertEquals(12, again.getProjectId());
        assertEquals("House", again.getProjectName());
        assertEquals(WorklogType.RECEIVED, again.getNewWorklogEntryType());
        assertEquals(InventorylogType.OUTGOING, again.getNewInventorylogEntryType());
        assertEquals(ProjectEntryType.PERSONNEL, again.getNewProjectEntryType());
        assertEquals(Timescope.MONTH, again.getReportPersonnelTimescope());
        assertEquals(Timescope.ALL, again.getReportLogTotalTimescope());
    }
}
