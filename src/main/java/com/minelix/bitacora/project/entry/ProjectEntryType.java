/*
 * Byte codes that tag each entry kind, and a step that cycles 1 → 2 → 3 and back to WORKLOG.
 */
package com.minelix.bitacora.project.entry;

public class ProjectEntryType {
    public final static byte WORKLOG = 1;
    public final static byte PERSONNEL = 3;
    public final static byte INVENTORY = 2;
    public final static byte PROGRESS = 4;

    public static byte next (byte entryType) {
        int nextType = entryType + 1;

        if (nextType > 3) {
            return WORKLOG;
        }

        return (byte) nextType;
    }
}
