/*
 * Builds inventory totals from inventory log entries by running two grouped SQL queries: one sums
 * quantities logged into projects, the other sums quantities taken out of source projects, and the
 * second pass is negated before both are merged into one list. fetchInventory gives one sorted
 * Item per item name. fetchItemProjectDetails gives one sorted ItemProjectDetails per project, or
 * per project and sublocation, for a single item. Both fetch methods store the database handle in
 * the shared db field before calling their cursor builders, which read that field, so the builders
 * should not be called first on a fresh instance.
 */
package com.minelix.bitacora.project.inventory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.reports.ReportsFetcherHelper;

import java.util.ArrayList;
import java.util.List;

public class InventoryFetcher
{
    ReportsFetcherHelper reportsFetcherHelper;
    /**
     * Set by each fetch method and read by both cursor builders; it stays null until a fetch
     * method has run.
     */
    SQLiteDatabase db;

    public InventoryFetcher(ReportsFetcherHelper reportsFetcherHelper)
    {
        this.reportsFetcherHelper = reportsFetcherHelper;
    }


    public List<Item> fetchInventory()
    {
        // Inventory = quantities logged into projects - quantities taken from source projects
        List<Item> inventory = new ArrayList<>();
        // If no database is returned, the result is an empty list rather than an error.
        db = Bitacora.dbHelper.getDatabase();
        if(db != null)
        {
            // Compute inventory
            Cursor inventoryCursor = getInventoryCursor(false);  // ADD project entries
            if(inventoryCursor != null)
            {
                while(inventoryCursor.moveToNext())
                {
                    // Column 0 is the item name and column 1 the weighted sum; logged quantities
                    // count as positive.
                    Item item = new Item(inventoryCursor.getString(0),
                                                            inventoryCursor.getInt(1));
                    addItemToInventory(inventory, item);
                }
                inventoryCursor.close();
            }
            // Taken-out quantities are negated so merging nets them against the first pass, e.g.
            // 10 logged into project A and 4 taken from A as a source gives 6.
            inventoryCursor = getInventoryCursor(true); // REMOVE from source project entries
            if(inventoryCursor != null)
            {
                while(inventoryCursor.moveToNext())
                {
                    Item item = new Item(inventoryCursor.getString(0),
                                                        -inventoryCursor.getInt(1));
                    addItemToInventory(inventory, item);
                }
                inventoryCursor.close();
            }
        }
        return inventory;
    }

    /**
     * Keeps the list sorted by name ignoring case and merges an item whose name matches ignoring
     * case, so "Bolt" and "bolt" share one row under the first spelling seen. For example, with
     * [Apple, Nail], adding Bolt stops at Nail (comparison > 0) and inserts at index 1, while
     * adding nail adds its quantity to Nail.
     */
    public void addItemToInventory(List<Item> inventory, Item item)
    {
        // Insert in alphabetical order
        boolean positionFound = false;
        for(int i=0; i<inventory.size() && !positionFound; i++)
        {
            int comparison = inventory.get(i).name.compareToIgnoreCase(item.name);
            if(comparison >= 0)
            {
                if(comparison == 0)
                {
                    inventory.get(i).quantity += item.quantity;
                }
                else
                {
                    inventory.add(i, item);
                }
                positionFound = true;
            }
        }
        // Reached when the list is empty or every existing name sorts before the new one.
        if(!positionFound)
        {
            inventory.add(item);
        }
    }

    /**
     * Retrieve and return item names and their summed quantities
     * for either ADD phase or REMOVE phase (if "removePhase" is true).
     */
    public Cursor getInventoryCursor(boolean removePhase)
    {
        List<Project> projects = Bitacora.projectsHolder.getProjects();
        // With no projects there is nothing to filter on, and the fetch methods treat the null
        // cursor as no rows.
        if(projects.size() == 0)
        {
            return null;
        }


        InventorylogTable inventorylogTable = new InventorylogTable();
        // The query depends on this FROM/JOIN text supplying the ext, oe and pr aliases used
        // below.
        final String remainingSelectQuery =
                                    reportsFetcherHelper.getFullyJoinedProjectEntriesFrom(inventorylogTable);
        SqlQuery whereQuery = new SqlQuery("", new ArrayList<String>());
        final String extPrefix = "ext.";

        // The ADD pass matches entries by the project they were logged into; the REMOVE pass
        // matches them by the project they were taken from.
        String projectIdColumnName = extPrefix +
                                     (removePhase ? "source_project_id"
                                                  : "project_id");
        // One placeholder per project; the loop below appends the project ids in the same order,
        // so each id binds to its placeholder.
        whereQuery.query += projectIdColumnName + " IN (" + InventorylogTable.makePlaceholdersForSqlIn(projects.size()) + ")";
        for(Project project : projects)
        {
            whereQuery.args.add(String.valueOf(project.getId()));
        }
        final String projectRatioPrefix = "pr.";
        String itemsProjectRatiedName = extPrefix + "item_name";
        // Entries whose joined oe.progress is set contribute only the share given by
        // pr.progress_delta, e.g. quantity 500 with progress_delta 40 counts as 500 * 40 / 100 =
        // 200; other entries count in full.
        String sumProjectRatiedQuantity =
                                "SUM(" +
                                  "CASE " +
                                    "WHEN oe.progress IS NOT NULL " +
                                    "THEN " + extPrefix + "quantity * " + projectRatioPrefix + "progress_delta / 100 " +
                                    "ELSE " + extPrefix + "quantity " +
                                  "END)";

        String query = "SELECT " + itemsProjectRatiedName + ", " +
                                   sumProjectRatiedQuantity + " " +
                        remainingSelectQuery + " " +
                        "WHERE " + whereQuery.query + " " +
                        "GROUP BY " + itemsProjectRatiedName;

        // Rows are one per distinct item_name, with column 0 the name and column 1 the summed
        // quantity; this uses the db field set by the calling fetch method.
        return db.rawQuery(query, whereQuery.args.toArray(new String[whereQuery.args.size()]));
    }


    /**
     * Same as fetchInventory() but item quantities are calculated per project.
     * projects represents boundaries configuration to return items quantity in
     * accordance with.
     * When projects are null, query is ran with Bitacora.projectsHolder.getProjects()
     */
    public List<ItemProjectDetails> fetchItemProjectDetails(String itemName, boolean shouldAccountForSubLocation, List<Project> projects)
    {
        // Retrieve lists of items quantity per project in ADD phase and REMOVE phase
        List<ItemProjectDetails> itemsProjectDetails = new ArrayList<>();
        // Each entry built below carries the signed quantity for one project, or one project and
        // sublocation pair, so REMOVE rows net against matching ADD rows through the list merge.
        db = Bitacora.dbHelper.getDatabase();
        if(db != null)
        {
            // Compute inventory
            Cursor itemsProjectDetailsCursor = getItemProjectDetailsCursor(itemName, false, projects);  // ADD project entries
            if(itemsProjectDetailsCursor != null)
            {
                while(itemsProjectDetailsCursor.moveToNext())
                {
                    // The cursor is passed positioned on the current row, and the helper reads
                    // columns 1 to 3 from it.
                    addItemProjectDetailsToList(itemsProjectDetails, itemName, itemsProjectDetailsCursor, false, shouldAccountForSubLocation);
                }
                itemsProjectDetailsCursor.close();
            }
            itemsProjectDetailsCursor = getItemProjectDetailsCursor(itemName, true, projects); // REMOVE from source project entries
            if(itemsProjectDetailsCursor != null)
            {
                while(itemsProjectDetailsCursor.moveToNext())
                {
                    addItemProjectDetailsToList(itemsProjectDetails, itemName, itemsProjectDetailsCursor, true, shouldAccountForSubLocation);
                }
                itemsProjectDetailsCursor.close();
            }
        }
        return itemsProjectDetails;
    }

    /**
     * Turns the current cursor row into a signed ItemProjectDetails and merges it into the list.
     * Column 1 holds the project id, column 2 the sublocation and column 3 the summed quantity,
     * matching the SELECT order in getItemProjectDetailsCursor. The project is looked up by id in
     * the shared projects holder.
     */
    public void addItemProjectDetailsToList(List<ItemProjectDetails> itemsProjectDetails, String itemName, Cursor itemsProjectDetailsCursor, boolean wasQuantityCursorRetrievedForSourceProject, boolean shouldAccountForSubLocation)
    {
        Project project = Bitacora.projectsHolder.getProjectWithId(itemsProjectDetailsCursor.getInt(1));
        String projectName = project.getName();
        // Without sublocations the entry's sublocation is null, which the merge treats as a
        // project-level total, so rows from different sublocations of one project add together.
        if(!shouldAccountForSubLocation)
        {
            ItemProjectDetails itemProjectDetail = new ItemProjectDetails(itemName,
                                                                            projectName,
                                                                            (wasQuantityCursorRetrievedForSourceProject ? -1 : 1) * itemsProjectDetailsCursor.getInt(3),
                                                                            null);
            addItemProjectDetailsToList(itemsProjectDetails, itemProjectDetail);
        }
        else
        {
            String subLocation = itemsProjectDetailsCursor.getString(2);
            // A missing or empty sublocation becomes "-" so it stays distinct from null, which
            // marks a project-level entry; all such rows merge into one "-" row.
            if(subLocation == null || subLocation.isEmpty())
            {
                subLocation = "-";
            }
            ItemProjectDetails itemProjectDetail = new ItemProjectDetails(itemName,
                    projectName,
                    (wasQuantityCursorRetrievedForSourceProject ? -1 : 1) * itemsProjectDetailsCursor.getInt(3),
                    subLocation);
            addItemProjectDetailsToList(itemsProjectDetails, itemProjectDetail);
        }
    }

    /**
     * Keeps entries sorted by project name ignoring case, then by sublocation in case-sensitive
     * order, and merges quantities when both keys match.
     */
    public void addItemProjectDetailsToList(List<ItemProjectDetails> itemsProjectDetails, ItemProjectDetails itemProjectDetail)
    {
        // Insert in alphabetical order
        boolean positionFound = false;
        for(int i=0; i<itemsProjectDetails.size() && !positionFound; i++)
        {
            ItemProjectDetails currentItemProjectDetail = itemsProjectDetails.get(i);
            int projectNameComparison = currentItemProjectDetail.projectName.compareToIgnoreCase(itemProjectDetail.projectName);
            if(projectNameComparison >= 0)
            {
                if(projectNameComparison == 0)
                {
                    // Same project name, compare sublocations
                    if(currentItemProjectDetail.sublocation == null || itemProjectDetail.sublocation == null)
                    {
                        // At least one item is an overall project item
                        if(currentItemProjectDetail.sublocation == null && itemProjectDetail.sublocation == null)
                        {
                            // Both are overall project items, add to each other.
                            currentItemProjectDetail.quantity += itemProjectDetail.quantity;
                            positionFound = true;
                        }
                        continue;
                    }

                    // Example: with existing [A/x, A/z], adding A/y first compares against x,
                    // which sorts before y, so the scan continues; z compares greater, so A/y is
                    // inserted before it.
                    int sublocationComparison = currentItemProjectDetail.sublocation.compareTo(itemProjectDetail.sublocation);
                    if(sublocationComparison >= 0)
                    {
                        if(sublocationComparison == 0)
                        {
                            currentItemProjectDetail.quantity += itemProjectDetail.quantity;
                        }
                        else
                        {
                            itemsProjectDetails.add(i, itemProjectDetail);
                        }
                        positionFound = true;
                    }
                    continue;
                }

                // The current project name sorts after the new one, so the new entry goes here,
                // before it.
                itemsProjectDetails.add(i, itemProjectDetail);
                positionFound = true;
                continue;
            }
        }
        // Reached when the list is empty or the scan found no place to stop.
        if(!positionFound)
        {
            itemsProjectDetails.add(itemProjectDetail);
        }
    }


    /**
     * Equivalent to getInventoryCursor() but returns the quantities of a single item
     * per project and sublocation.
     * When projects are null, query is ran with Bitacora.projectsHolder.getProjects()
     */
    public Cursor getItemProjectDetailsCursor(String itemName, boolean removePhase, List<Project> projects)
    {
        // Null means all projects; an empty list gives no cursor.
        if(projects == null)
        {
            projects = Bitacora.projectsHolder.getProjects();
        }
        if(projects.size() == 0)
        {
            return null;
        }


        InventorylogTable inventorylogTable = new InventorylogTable();
        final String remainingSelectQuery =
                reportsFetcherHelper.getFullyJoinedProjectEntriesFrom(inventorylogTable);
        SqlQuery whereQuery = new SqlQuery("", new ArrayList<String>());
        final String extPrefix = "ext.";

        String projectIdColumnName = removePhase ? "source_project_id"
                        : "project_id";
        // Besides the IN filter, the entry's project column must equal pep.project_id from the
        // joined clause. The ids are bound in order, and the item name is bound as the last
        // argument.
        whereQuery.query += extPrefix + projectIdColumnName + " IN (" + InventorylogTable.makePlaceholdersForSqlIn(projects.size()) + ")" +
                                    " AND " + extPrefix + projectIdColumnName + " = " + "pep.project_id";
        for(Project project : projects)
        {
            whereQuery.args.add(String.valueOf(project.getId()));
        }
        whereQuery.query += " AND item_name =? ";
        whereQuery.args.add(itemName);
        final String projectRatioPrefix = "pr.";
        String itemsProjectRatiedName = extPrefix + "item_name";
        String projectColumn = extPrefix + projectIdColumnName;
        // The sublocation column follows the phase: the source sublocation for taken-out entries,
        // the destination sublocation otherwise.
        String sublocationsColumn = extPrefix + (removePhase ? "source_sublocation"
                                                             : "sublocation");
        String sumProjectRatiedQuantity =
                "SUM(" +
                        "CASE " +
                        "WHEN oe.progress IS NOT NULL " +
                        "THEN " + extPrefix + "quantity * " + projectRatioPrefix + "progress_delta / 100 " +
                        "ELSE " + extPrefix + "quantity " +
                        "END)";



        // Columns are read by index in addItemProjectDetailsToList (0 name, 1 project id, 2
        // sublocation, 3 weighted sum), with one row per project and sublocation.
        String query = "SELECT " +     itemsProjectRatiedName + ", " +
                projectColumn + ", " +
                sublocationsColumn + ", " +
                sumProjectRatiedQuantity + " " +
                remainingSelectQuery + " " +
                "WHERE " + whereQuery.query + " " +
                "GROUP BY " + itemsProjectRatiedName + ", " +
                projectColumn + ", " +
                sublocationsColumn;

        return db.rawQuery(query, whereQuery.args.toArray(new String[whereQuery.args.size()]));
    }




    /**
     * Name and net quantity for one inventory row; the quantity is changed in place when rows
     * merge.
     */
    public static class Item
    {
        public String name;
        public long quantity;
        public Item(String name, long quantity)
        {
            this.name = name;
            this.quantity = quantity;
        }
    }

    /**
     * A null sublocation marks a total for the whole project; a non-null one marks a row for one
     * sublocation of that project.
     */
    public static class ItemProjectDetails
    {
        public String name;
        public String projectName;
        public long quantity;
        public String sublocation = null;
        public ItemProjectDetails(String name, String projectName, long quantity, String sublocation)
        {
            this.name = name;
            this.projectName = projectName;
            this.quantity = quantity;
            this.sublocation = sublocation;
        }
    }
}
