/*
 * Fills the database through ProjectEntrySaver and checks the figures ReportsActivity lists. These
 * are income and expenses per timescope, net inventory drilled down by item, project and
 * sublocation, and personnel hours per person and project with an average graph. Rows are found by
 * title among the RecyclerView's attached children, and the list is laid out again after each
 * click so new rows can be found. Some expected values depend on where today falls in its week or
 * month and are chosen at run time. A last test drives XYGraphView directly.
 */
package com.minelix.bitacora.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.Configuration;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.tag.Tag;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.inventory.InventorylogType;
import com.minelix.bitacora.project.personnel.Personnellog;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.reports.graph.xy.XYGraphView;
import com.minelix.bitacora.util.DayUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen leaves room for the whole report list, which header and row need because they
 * only search attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ReportsTest {

    /**
     * Read once when the class loads, and used as the day for saves that do not give one.
     */
    static final int TODAY = DayUtils.getToday();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Before
    public void signUp() throws Exception {
        // Idling lets work posted during sign-up run before any entry is saved.
        TestServer.signUp("Ines");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomeAndExpensesSumPricesTimesQuantityAndOpenProgressPerTimescope() {
        int monthStart = DayUtils.getFirstDayOfCurrentMonth();
        save(worklog(500, 300, 250, true), "Tower", TODAY);          // 12.50 / 7.50
        save(worklog(10000, 4000, 100, false), "Tower", monthStart);  // 100 / 40
        // An entry 800 days back counts only in the all timescope, adding 1000 of income and no
        // expense.
        save(worklog(100000, 0, 100, false), "Bridge", DayUtils.getDayWithOffset(TODAY, -800));
        Worklog open = worklog(20000, 5000, 100, false);
        open.getOpenState().setOpen(true);
        open.getOpenState().setProgressive(true);
        save(open, "Tower", TODAY);
        Progresslog progresslog = new Progresslog();
        progresslog.setProjectEntry(open);
        progresslog.setProgress(40);                                    // 80 / 20 of the open entry
        save(progresslog, null, TODAY);

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        RecyclerView list = reports.findViewById(R.id.reports_recyclerview);
        boolean monthStartInWeek = monthStart >= DayUtils.getFirstDayOfCurrentWeek();
        // The day figures are the open entry's 80 and 20 plus today's 12.50 and 7.50, giving 92.5
        // and 27.5. Month adds the first-of-month worklog's 100 and 40, and all adds the old 1000
        // of income. Week equals month only when the first of the month falls in the current week.
        String[][] expected = {{"$92.5", "$27.5"},
                monthStartInWeek ? new String[]{"$192.5", "$67.5"} : new String[]{"$92.5", "$27.5"},
                {"$192.5", "$67.5"}, {"$1,192.5", "$67.5"}};
        int[] options = {R.id.report_timescope_option_day, R.id.report_timescope_option_week,
                R.id.report_timescope_option_month, R.id.report_timescope_option_all};
        // Going from all down to day means every click changes the scope. After each click, the
        // saved report timescope must equal the index of the option clicked.
        for (int timescope = 3; timescope >= 0; timescope--) {
            header(list, "Income and expenses").findViewById(options[timescope]).performClick();
            layout(list);
            assertEquals(expected[timescope][0], quantity(list, "Income"));
            assertEquals(expected[timescope][1], quantity(list, "Expenses"));
            assertEquals(timescope, new Configuration(RuntimeEnvironment.getApplication()).getReportLogTotalTimescope());
        }
    }

    @Test
    public void inventoryShowsNetItemsThenProjectsThenSublocations() {
        ReportsActivity empty = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        // With nothing saved, the first inventory row reads None.
        assertEquals("None", inventoryRow(empty.findViewById(R.id.reports_recyclerview)).title.getText().toString());

        // Quantities are in hundredths: 10 comes in to Tower/Shed and 2 to Tower/Roof, then 4
        // moves from Tower/Shed to Bridge/Yard.
        save(inventorylog(InventorylogType.INCOMING, 1000, null), "Tower", "Shed");
        save(inventorylog(InventorylogType.INCOMING, 200, null), "Tower", "Roof");
        save(inventorylog(InventorylogType.MOVEMENT, 400, "Shed"), "Bridge", "Yard");

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        RecyclerView list = reports.findViewById(R.id.reports_recyclerview);
        assertEquals("Cement", inventoryRow(list).title.getText().toString());
        // The net stock is 10 + 2 = 12, because the movement shifts cement without changing the
        // total.
        assertEquals("12", inventoryRow(list).quantity.getText().toString());
        row(list, "Cement").performClick();
        layout(list);
        // Per project, Bridge holds the 4 that were moved and Tower keeps 12 - 4 = 8.
        assertEquals("4", quantity(list, "Bridge"));
        assertEquals("8", quantity(list, "Tower"));
        row(list, "Tower").performClick();
        layout(list);
        // Within Tower, Roof has 2 and Shed has 10 - 4 = 6. Yard belongs to Bridge, so it is not
        // listed here.
        assertEquals("2", quantity(list, "Roof"));
        assertEquals("6", quantity(list, "Shed"));
        assertNull(row(list, "Yard"));
    }

    @Test
    public void personnelHoursPerPersonAndProjectForTodayOrWeekWithTheAverageGraph() {
        int weekStart = DayUtils.getFirstDayOfCurrentWeek();
        save(personnellog("Ana", 480, 1020, -1), "Tower", TODAY);   // 9 h
        save(personnellog("Ana", -1, -1, 90), "Bridge", TODAY);     // 1.5 h
        save(personnellog("Ben", -1, -1, 120), "Tower", TODAY);     // 2 h
        save(personnellog("Ana", -1, -1, 240), "Tower", weekStart); // 4 h, this week

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        RecyclerView list = reports.findViewById(R.id.reports_recyclerview);
        boolean weekStartsToday = weekStart == TODAY;
        // Today Ana has 9 + 1.5 = 10.5 hours. When the week starts today, the weekStart log is
        // also today's, which gives 14.5.
        assertEquals(weekStartsToday ? "14.5" : "10.5", quantity(list, "Ana"));
        assertEquals("2", quantity(list, "Ben"));
        header(list, "Personnel").findViewById(R.id.report_timescope_option_week).performClick();
        layout(list);
        // Choosing week stores the personnel timescope as 1.
        assertEquals(1, Bitacora.configuration.getReportPersonnelTimescope());
        assertEquals("14.5", quantity(list, "Ana"));
        row(list, "Ana").performClick();
        layout(list);
        // Ana's week split by project: Bridge 1.5 and Tower 9 + 4 = 13.
        assertEquals("1.5", quantity(list, "Bridge"));
        assertEquals("13", quantity(list, "Tower"));

        View graph = list.findViewById(R.id.report_xygraphview);
        PersonnelGraphViewHolder holder = (PersonnelGraphViewHolder) list.findContainingViewHolder(graph);
        // The graph starts on the month, with one point per day from its first to its last day
        // inclusive, hence the + 1.
        assertEquals(DayUtils.getOffsetBetweenDays(DayUtils.getFirstDayOfCurrentMonth(), DayUtils.getLastDayOfCurrentMonth()) + 1,
                holder.xyGraphViewGetPointsForGraph(holder.graphView, 0).size());
        holder.itemView.findViewById(R.id.report_graph_timescope_option_week).performClick();
        List<PointF> week = holder.xyGraphViewGetPointsForGraph(holder.graphView, 0);
        assertEquals(7, week.size());
        // Today's point in the week graph is the mean minutes of today's logs, in hours. With
        // three logs that is (540 + 90 + 120) / 3 = 250 minutes, about 4.17 hours; the weekStart
        // log joins the mean when the week starts today.
        float todayAverage = weekStartsToday ? (540 + 90 + 120 + 240) / 4 / 60f : (540 + 90 + 120) / 3 / 60f;
        assertEquals(todayAverage, week.get(DayUtils.getOffsetBetweenDays(weekStart, TODAY)).y, 0.001f);
    }

    @Test
    public void theGraphTakesTapsWithoutDataAndRedrawsToAndFromAnEmptySeries() {
        // The test has no assertions: it passes when none of these calls throws. It covers taps
        // with no data source and after clear, and drawing an empty series, two points, then an
        // empty series again.
        XYGraphView graph = new XYGraphView(RuntimeEnvironment.getApplication(), null);
        graph.layout(0, 0, 400, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0);
        graph.dispatchTouchEvent(tap);
        List<PointF> points = new ArrayList<>();
        graph.setDataSource(new XYGraphView.DataSource() {
            public int xyGraphViewGetNmuberOfGraphs(XYGraphView view) { return 1; }
            public int xyGraphViewGetColorForGraph(XYGraphView view, int graph) { return 0; }
            // Returns a copy, so changes to points reach the graph only through reload.
            public List<PointF> xyGraphViewGetPointsForGraph(XYGraphView view, int graph) { return new ArrayList<>(points); }
            public String xyGraphViewGetXAxisLabel(XYGraphView view, float x) { return ""; }
            public String xyGraphViewGetYAxisLabel(XYGraphView view, float y) { return ""; }
            public String xyGraphViewGetAnnotationString(XYGraphView view, PointF point, int graph) { return ""; }
        });
        graph.draw(canvas);
        points.add(new PointF(0, 2));
        points.add(new PointF(1, 3));
        graph.reload();
        graph.draw(canvas);
        points.clear();
        graph.reload();
        graph.draw(canvas);
        graph.clear();
        graph.dispatchTouchEvent(tap);
    }

    /**
     * Prices and quantity are in hundredths. unit says whether the prices are per unit, and so
     * multiplied by the quantity, or totals.
     */
    private static Worklog worklog(long salePrice, long costPrice, long quantity, boolean unit) {
        Worklog worklog = new Worklog();
        worklog.setTitle("Work");
        worklog.setSalePrice(salePrice);
        worklog.setCostPrice(costPrice);
        worklog.setQuantity(quantity);
        worklog.setPriceIsUnit(unit);
        return worklog;
    }

    /**
     * A non-null source sublocation makes the log come from Tower at that sublocation; save
     * supplies its destination.
     */
    private static Inventorylog inventorylog(byte type, long quantity, String sourceSublocation) {
        Inventorylog inventorylog = new Inventorylog();
        inventorylog.setInventorylogType(type);
        inventorylog.setItemName("Cement");
        inventorylog.setQuantity(quantity);
        if (sourceSublocation != null) {
            inventorylog.setSourceProjectName("Tower");
            inventorylog.setSourceSublocation(sourceSublocation);
        }
        return inventorylog;
    }

    /**
     * A log has either entrance and exit times or a minute count, and the test passes -1 for the
     * part it does not use. isHours is set exactly when minutes are given.
     */
    private static Personnellog personnellog(String name, int entrance, int exit, int minutes) {
        Personnellog personnellog = new Personnellog();
        personnellog.setName(name);
        personnellog.setEntrance(entrance);
        personnellog.setExit(exit);
        personnellog.setMinutes(minutes);
        personnellog.setIsHours(minutes >= 0);
        return personnellog;
    }

    /**
     * Sets the sublocation, then saves the entry for TODAY.
     */
    private static void save(ProjectEntry entry, String project, String sublocation) {
        entry.setSublocation(sublocation);
        save(entry, project, TODAY);
    }

    /**
     * Sets empty attachment and tag arrays before each save, and saves into the configured
     * organization.
     */
    private static void save(ProjectEntry entry, String project, int day) {
        entry.setProjectName(project);
        entry.setDay(day);
        entry.setAttachments(new Attachment[0]);
        entry.setTags(new Tag[0]);
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), entry, null).save();
    }

    /**
     * Idles so the work a click posted can run, then measures and lays out again at the current
     * size. This attaches the adapter's new rows as children that row and header can find.
     */
    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The first row under the inventory header, which comes first in the list. */
    private static ReportsItemViewHolder inventoryRow(RecyclerView list) {
        return (ReportsItemViewHolder) list.findViewHolderForAdapterPosition(1);
    }

    /**
     * Finds the timescope header with this title among the attached rows, and fails the test if
     * there is none.
     */
    private static View header(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof HeaderTimescopeViewHolder
                    && ((HeaderTimescopeViewHolder) holder).title.getText().toString().equals(title)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no header " + title);
    }

    /**
     * Returns null when no attached item row has the title, which lets a test assert that a row is
     * absent.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ReportsItemViewHolder
                    && ((ReportsItemViewHolder) holder).title.getText().toString().equals(title)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /**
     * The quantity text of the row with this title; a missing row fails the test.
     */
    private static String quantity(RecyclerView list, String title) {
        View row = row(list, title);
        if (row == null) {
            throw new AssertionError("no row " + title);
        }
        return ((ReportsItemViewHolder) list.getChildViewHolder(row)).quantity.getText().toString();
    }
}
