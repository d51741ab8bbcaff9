/*
 * Reads worked time from the personnel log for the reports screen, in three forms: per-person
 * totals, one person's totals by project (and optionally by sublocation), and per-day averages
 * over a window around today. Each public fetch method first stores the database from
 * Bitacora.dbHelper in the shared db field. It then calls a cursor builder that grows a WHERE
 * clause and its argument list in step and runs a raw grouped query, and folds each row into a
 * sorted list or a map. The list helpers merge rows whose keys compare equal, so callers get one
 * entry per name, or per project and sublocation. When there is no database or no query can be
 * built, the fetch methods return an empty list or map.
 */
package com.minelix.bitacora.project.personnel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.reports.ReportsFetcherHelper;
import com.minelix.bitacora.util.DayUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PersonnelFetcher {

    /**
     * Set by each fetch method before it calls a cursor builder; getPersonProjectDetailsCursor is
     * public and reads it, so a direct call relies on a fetch method having set it first.
     */
    SQLiteDatabase db;
    /**
     * Builds the joined FROM clause and extends WHERE clauses with their arguments for every query
     * in this class.
     */
    ReportsFetcherHelper reportsFetcherHelper;

    public PersonnelFetcher (ReportsFetcherHelper reportsFetcherHelper) {
        this.reportsFetcherHelper = reportsFetcherHelper;
    }

    /**
     * Returns one Person per name with summed minutes for the timescope, sorted by name ignoring
     * case; each cursor row holds the name in column 0 and the summed minutes in column 1.
     */
    public List<Person> fetchPersonnel(int timescope) {
        db = Bitacora.dbHelper.getDatabase();

        List<Person> personnel = new ArrayList<>();
        if (db != null) {
            Cursor cursor = getPersonWithMinutesWorkedCursor(timescope);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Person person = new Person(cursor.getString(0), cursor.getInt(1));
                    addPersonToPersonnel(personnel, person);
                }
                cursor.close();
            }
        }

        return personnel;
    }

    /**
     * Keeps the list sorted by name ignoring case. It stops at the first entry not below the new
     * name: when the names are equal it adds the minutes, otherwise it inserts before that entry;
     * when every entry sorts lower it appends. For example, adding carlos with 30 to [Ana, Luis]
     * inserts at index 1, while adding ana with 30 raises Ana's total by 30.
     */
    public void addPersonToPersonnel(List<Person> personnel, Person personToAdd) {
        boolean personAdded = false;
        for (int i = 0; i < personnel.size() && !personAdded; i++) {
            Person alreadyAddedPerson = personnel.get(i);
            int result = alreadyAddedPerson.name.compareToIgnoreCase(personToAdd.name);
            if (result >= 0) {
                if (result == 0) {
                    alreadyAddedPerson.minutesWorked += personToAdd.minutesWorked;
                } else {
                    personnel.add(i, personToAdd);
                }
                personAdded = true;
            }
        }
        if (!personAdded) {
            personnel.add(personToAdd);
        }
    }

    /**
     * Returns null when there are no projects, which the caller treats as an empty result.
     * Otherwise the arguments are the project ids in list order, followed by whatever the
     * timescope step adds.
     */
    private Cursor getPersonWithMinutesWorkedCursor(int timescope) {
        List<Project> projectList = Bitacora.projectsHolder.getProjects();

        if (projectList.size() == 0) {
            return null;
        }

        PersonnellogTable personnellogTable = new PersonnellogTable();
        String fromClause = reportsFetcherHelper.getFullyJoinedProjectEntriesFrom(personnellogTable);
        // Starts empty so the project filter is the first condition; the query text and args are
        // then grown together.
        SqlQuery query = new SqlQuery("",new ArrayList<String>());

        String whereClause = "ext.project_id IN (" + ProjectEntryExtensionTable.makePlaceholdersForSqlIn(projectList.size()) + ")";

        query.query += whereClause;
        for (Project project : projectList) {
            query.args.add(String.valueOf(project.getId()));
        }

        // Runs after the ids are added, so any arguments it puts into the shared list come after
        // them, in the same order as its text in the clause.
        query.query = reportsFetcherHelper.addTimescopeToWhereClause(query.query, query.args, timescope);

        // Each row's time is exit minus entrance when both are set, else the minutes column, else
        // 0; entrance and exit win when a row has both. When the row has a progress value, the
        // time is multiplied by pr.progress_delta before dividing by 100, so 90 minutes at a delta
        // of 50 count as 45.
        String enrichedMinutesWorked = "SUM(" +

                "CASE " +

                " WHEN oe.progress IS NULL AND " +
                "ext.entrance IS NOT NULL AND " +
                "ext.exit IS NOT NULL " +
                "THEN (ext.exit - ext.entrance)" +

                " WHEN " +
                "oe.progress IS NULL AND " +
                "ext.minutes IS NOT NULL " +
                "THEN ext.minutes" +

                " WHEN " +
                "oe.progress IS NOT NULL AND " +
                "ext.entrance IS NOT NULL AND " +
                "ext.exit IS NOT NULL " +
                "THEN (ext.exit - ext.entrance)" +
                " * pr.progress_delta / 100" +

                " WHEN " +
                "oe.progress IS NOT NULL AND " +
                "ext.minutes IS NOT NULL " +
                "THEN ext.minutes" +
                " * pr.progress_delta / 100" +

                " ELSE 0" +
                " END" +
                ")";

        // Grouping by ext.name gives one row per stored name; names the grouping keeps apart but
        // that differ only in case are merged afterwards by addPersonToPersonnel.
        String minutesWorked = "SELECT " +
                "ext.name, " +
                enrichedMinutesWorked + " "
                + fromClause + " "
                + "WHERE " + query.query + " "
                + "GROUP BY ext.name";

        String[] argsArray = query.args.toArray(new String[query.args.size()]);

        return db.rawQuery(minutesWorked, argsArray);
    }

    /**
     * Returns the person's time per project, or per project and sublocation when
     * includeSublocations is true, limited to specificProjects when that is not null. Cursor
     * columns are name, project id, sublocation and summed minutes.
     */
    public List<PersonProjectDetails> fetchPersonProjectDetails(String personName, int timescope, boolean includeSublocations, List<Project> specificProjects) {
        List<PersonProjectDetails> personProjectDetailsList = new ArrayList<>();
        db = Bitacora.dbHelper.getDatabase();
        if (db != null) {
            Cursor cursor = getPersonProjectDetailsCursor(personName, timescope, specificProjects);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    addPersonProjectDetailsToList(personProjectDetailsList, personName, cursor, includeSublocations);
                }
                cursor.close();
            }
        }
        return personProjectDetailsList;
    }

    public void addPersonProjectDetailsToList(List<PersonProjectDetails> personProjectDetailsList, String personName, Cursor cursor, boolean includeSublocations) {
        // Resolves the grouped project id through the in-memory project holder to get the display
        // name used for sorting.
        Project project = Bitacora.projectsHolder.getProjectWithId(cursor.getInt(1));
        String projectName = project.getName();
        // Without sublocations the detail gets a null sublocation, so rows for one project from
        // different sublocations merge into one total in the list helper.
        if (!includeSublocations) {
            PersonProjectDetails personProjectDetails = new PersonProjectDetails(personName, projectName, null, cursor.getInt(3));
            addPersonProjectDetailsToList(personProjectDetailsList, personProjectDetails);
        } else {
            String sublocation = cursor.getString(2);
            // Empty and null sublocations both become "-", and since they then compare equal they
            // merge into one row.
            if (sublocation == null || sublocation.isEmpty()) {
                sublocation = "-";
            }
            PersonProjectDetails personProjectDetails = new PersonProjectDetails(personName, projectName, sublocation, cursor.getInt(3));
            addPersonProjectDetailsToList(personProjectDetailsList, personProjectDetails);
        }
    }

    /**
     * Orders the list by project name ignoring case, then by sublocation case-sensitively. Within
     * a matching project, a lower sublocation or a null/non-null mismatch continues the scan
     * without marking the item added. Equal sublocations, or both null, add the minutes; a higher
     * sublocation takes the insert point. For example, adding (A, y) to [(A, x), (B, null)] skips
     * index 0 and inserts at 1.
     */
    public void addPersonProjectDetailsToList(List<PersonProjectDetails> personProjectDetailsList, PersonProjectDetails personProjectDetailsToAdd) {
        boolean personProjectDetailsAdded = false;
        for (int i = 0; i < personProjectDetailsList.size() && !personProjectDetailsAdded; i++) {
            PersonProjectDetails alreadyAddedPersonProjectDetails = personProjectDetailsList.get(i);
            int result = alreadyAddedPersonProjectDetails.projectName.compareToIgnoreCase(personProjectDetailsToAdd.projectName);
            if (result >= 0) {
                if (result == 0) {
                    if (alreadyAddedPersonProjectDetails.sublocation != null && personProjectDetailsToAdd.sublocation != null) {
                        int sublocationCompResult = alreadyAddedPersonProjectDetails.sublocation.compareTo(personProjectDetailsToAdd.sublocation);
                        if (sublocationCompResult < 0) {
                            continue;
                        } else if (sublocationCompResult == 0) {
                            alreadyAddedPersonProjectDetails.minutesWorked += personProjectDetailsToAdd.minutesWorked;
                        } else {
                            personProjectDetailsList.add(i, personProjectDetailsToAdd);
                        }
                    } else if (alreadyAddedPersonProjectDetails.sublocation == null && personProjectDetailsToAdd.sublocation == null) {
                        alreadyAddedPersonProjectDetails.minutesWorked += personProjectDetailsToAdd.minutesWorked;
                    } else {
                        continue;
                    }
                } else {
                    personProjectDetailsList.add(i, personProjectDetailsToAdd);
                }
                personProjectDetailsAdded = true;
            }
        }
        // Reached when every entry sorts lower, or when every entry for the matching project was
        // skipped.
        if (!personProjectDetailsAdded) {
            personProjectDetailsList.add(personProjectDetailsToAdd);
        }
    }

    /**
     * Builds the same query as the personnel totals, but grouped by name, project and sublocation
     * and restricted to one person. Returns null on an empty project list.
     */
    public Cursor getPersonProjectDetailsCursor(String personName, int timescope, List<Project> specificProjects) {

        List<Project> usedProjectList;
        if (specificProjects != null) {
            usedProjectList = specificProjects;
        } else {
            usedProjectList = Bitacora.projectsHolder.getProjects();
        }

        if (usedProjectList.size() == 0) {
            return null;
        }

        PersonnellogTable personnellogTable = new PersonnellogTable();
        String fromClause = reportsFetcherHelper.getFullyJoinedProjectEntriesFrom(personnellogTable);
        SqlQuery query = new SqlQuery("",new ArrayList<String>());

        String whereClause = "ext.project_id IN (" + ProjectEntryExtensionTable.makePlaceholdersForSqlIn(usedProjectList.size()) + ")";
        query.query += whereClause;
        for (Project project : usedProjectList) {
            query.args.add(String.valueOf(project.getId()));
        }

        query.query = reportsFetcherHelper.addTimescopeToWhereClause(query.query, query.args, timescope);

        // Added after the timescope condition so personName is the last argument, matching its
        // placeholder at the end of the clause.
        query.query += " AND ext.name =? ";
        query.args.add(personName);

        // Uses the same per-row time rule as the personnel totals, scaled by the progress delta
        // when progress is set.
        String enrichedMinutesWorked = "SUM(" +

                "CASE " +

                " WHEN oe.progress IS NULL AND " +
                "ext.entrance IS NOT NULL AND " +
                "ext.exit IS NOT NULL " +
                "THEN (ext.exit - ext.entrance)" +

                " WHEN " +
                "oe.progress IS NULL AND " +
                "ext.minutes IS NOT NULL " +
                "THEN ext.minutes" +

                " WHEN " +
                "oe.progress IS NOT NULL AND " +
                "ext.entrance IS NOT NULL AND " +
                "ext.exit IS NOT NULL " +
                "THEN (ext.exit - ext.entrance)" +
                " * pr.progress_delta / 100" +

                " WHEN " +
                "oe.progress IS NOT NULL AND " +
                "ext.minutes IS NOT NULL " +
                "THEN ext.minutes" +
                " * pr.progress_delta / 100" +

                " ELSE 0" +
                " END" +
                ")";

        // The column order here is what addPersonProjectDetailsToList reads by index: 1 project
        // id, 2 sublocation, 3 minutes.
        String minutesWorked = "SELECT " +
                "ext.name, " +
                "ext.project_id, " +
                "ext.sublocation, " +
                enrichedMinutesWorked + " "
                + fromClause + " "
                + "WHERE " + query.query + " "
                + "GROUP BY ext.name, ext.project_id, ext.sublocation";

        String[] argsArray = query.args.toArray(new String[query.args.size()]);

        return db.rawQuery(minutesWorked, argsArray);
    }

    /**
     * Maps each day to the mean time per log row that day. Rows arrive in ascending day order, and
     * the LinkedHashMap keeps that order for the graph.
     */
    public LinkedHashMap<Integer, Integer> fetchDailyAverages() {
        LinkedHashMap<Integer, Integer> dayAvgDict = new LinkedHashMap<>();

        db = Bitacora.dbHelper.getDatabase();
        if (db != null) {
            Cursor cursor = getDailyAveragesCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The sum of exits minus the sum of entrances equals the sum of each row's
                    // span, and it is added to the summed minutes. For a day with one row from 480
                    // to 1020 and another of 120 minutes, this gives 120 + 1020 - 480 = 660.
                    int minutesWorked = cursor.getInt(3) + cursor.getInt(2) - cursor.getInt(1);
                    // This is the number of log rows in the day's group, not of distinct names;
                    // with the two rows above, 660 / 2 gives 330.
                    int personsCount = cursor.getInt(4);
                    // Integer division, so any remainder is dropped.
                    int avgMinutesWorked = minutesWorked / personsCount;
                    dayAvgDict.put(cursor.getInt(0), avgMinutesWorked);
                }
                cursor.close();
            }
        }
        return dayAvgDict;
    }

    /**
     * Returns null when the project filter yields no condition. The filter is wrapped in
     * parentheses so the time conditions apply to all of it. Rows lacking both an entrance-exit
     * pair and minutes are then dropped, and days are limited to 31 either side of today.
     */
    private Cursor getDailyAveragesCursor() {
        PersonnellogTable logTable = new PersonnellogTable();
        SqlQuery query = reportsFetcherHelper.getProjectFilterQuery(logTable, null);

        if (query.query == null || query.query.isEmpty()) {
            return null;
        }

        query.query = "(" + query.query + ")" + " AND "
                + "((entrance NOT NULL "
                + " AND "
                + "exit NOT NULL) "
                + " OR "
                + "minutes NOT NULL" + ")";

        int minDay = DayUtils.getDayWithOffset(DayUtils.getToday(), -31);
        int maxDay = DayUtils.getDayWithOffset(DayUtils.getToday(), 31);
        query.query = reportsFetcherHelper.addMinAndMaxDayToWhereClause(query.query, query.args, minDay, maxDay);

        // Scales each summed column per row by the progress delta when progress is set, else by
        // 100/100; the multiplication precedes the division.
        String enrichedTimes = " * (CASE WHEN oe.progress IS NOT NULL THEN pr.progress_delta ELSE 100 END) / 100 ";

        String queryString = "SELECT  ";
        // The day comes from pre.day when present, else from e.day; grouping and sorting both use
        // this value.
        queryString += " CASE ";
        queryString += " WHEN pre.day IS NOT NULL THEN pre.day ";
        queryString += " ELSE e.day ";
        queryString += " END ";
        queryString += " AS real_day, ";
        queryString += " Sum(entrance" + enrichedTimes + "), ";
        queryString += " Sum(exit" + enrichedTimes + "), ";
        queryString += " Sum(minutes" + enrichedTimes + ") ";
        queryString += ", Count( CASE WHEN pre.day IS NOT NULL THEN pre.day ELSE e.day END ) ";
        queryString += new ReportsFetcherHelper().getFullyJoinedProjectEntriesFrom(new PersonnellogTable());
        queryString += " WHERE " + query.query;
        queryString += " GROUP BY real_day ORDER BY real_day";

        String[] selectionArgs = query.args.toArray(new String[query.args.size()]);
        return db.rawQuery(queryString, selectionArgs);
    }

    /**
     * Total for one name; minutesWorked is a long and grows when rows for the same name merge.
     */
    public static class Person {
        public String name;
        public long minutesWorked;

        public Person(String name, long minutesWorked) {
            this.name = name;
            this.minutesWorked = minutesWorked;
        }
    }

    /**
     * One detail row: a null sublocation marks a project-level total, and a non-null one marks a
     * sublocation row under it.
     */
    public static class PersonProjectDetails {
        public String name;
        public String projectName;
        public String sublocation;
        public int minutesWorked;

        public PersonProjectDetails(String name, String projectName, String sublocation, int minutesWorked) {
            this.name = name;
            this.projectName = projectName;
            this.sublocation = sublocation;
            this.minutesWorked = minutesWorked;
        }
    }
}
