/*
 * Checks that saving progress logs updates the open state of the progressive entry they belong to.
 * The stored entry's progress is the highest among its logs and its end day is kept. Saving a log
 * marked for deletion makes the progress fall back to the highest remaining log. Everything is
 * saved through ProjectEntrySaver in organization 21 and read back by row id through
 * ProjectEntryTable.
 */
package com.minelix.bitacora.project.entry.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.project.worklog.Worklog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenEntryTableTest {

    @Test
    public void progressLogsLeaveTheOpenEntryAtTheirHighestProgress() {
        Bitacora.session.open(1, 5, "token");
        Worklog entry = new Worklog();
        entry.setAttachments(new Attachment[0]);
        entry.setTitle("Wall");
        entry.setProjectName("House");
        entry.setDay(20240301);
        entry.getOpenState().setOpen(true);
        entry.getOpenState().setProgressive(true);
        entry.getOpenState().setEndDay(20240310);
        new ProjectEntrySaver(21, entry, null).save();

        // The progress values 30, 70 and 50 go on successive days, so the highest value, 70, is
        // not the last one saved. The expected 70 shows the open state follows the maximum rather
        // than the latest save.
        Progresslog[] logs = new Progresslog[3];
        int[] progresses = {30, 70, 50};
        for (int i = 0; i < logs.length; i++) {
            logs[i] = new Progresslog();
            logs[i].setAttachments(new Attachment[0]);
            logs[i].setProjectEntry(entry);
            logs[i].setDay(20240302 + i);
            logs[i].setProgress(progresses[i]);
            new ProjectEntrySaver(21, logs[i], null).save();
        }
        // Reads the entry back by its local row id, so the open state comes from the table and not
        // from the object in memory.
        ProjectEntry stored = new ProjectEntryTable().getProjectEntry(entry.getId(), "_id");
        assertTrue(stored.getOpenState().isOpen());
        assertEquals(70, stored.getOpenState().getProgress());
        assertEquals(20240310, stored.getOpenState().getEndDay());

        // Deleting the highest log falls back to the next highest.
        logs[1].setRequestDelete(true);
        // Saving with request delete set removes this log from the calculation, leaving 50 as the
        // highest.
        new ProjectEntrySaver(21, logs[1], null).save();
        assertEquals(50, new ProjectEntryTable().getProjectEntry(entry.getId(), "_id").getOpenState().getProgress());
    }
}
