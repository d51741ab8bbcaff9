/*
 * Draws one line graph of daily averages for the current week or month, with this holder acting as
 * the XYGraphView data source. Tapping the week or month label sets isShowingWeek, restyles both
 * labels and rebuilds the points from the last averages passed to update. update turns each day's
 * value into a point and then hands this holder to the graph, which reads the new points.
 */
package com.minelix.bitacora.reports;

import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.reports.graph.xy.XYGraphView;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.util.DayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PersonnelGraphViewHolder extends RecyclerView.ViewHolder implements XYGraphView.DataSource {

    XYGraphView graphView;

    TextView week;
    TextView month;

    boolean isShowingWeek;

    /**
     * Keyed by day value as DayUtils uses it. It stays null until update receives a non-null map,
     * and update ignores null, so the last map is kept.
     */
    Map<Integer, Integer> dailyAverages;

    List<PointF> points = new ArrayList<>();

    public PersonnelGraphViewHolder(@NonNull View itemView) {
        super(itemView);

        graphView = itemView.findViewById(R.id.report_xygraphview);

        graphView.setTextStyle(12.f * itemView.getResources().getDisplayMetrics().density, Bitacora.typefaces.get(Typefaces.Style.Regular));

        week = itemView.findViewById(R.id.report_graph_timescope_option_week);
        month = itemView.findViewById(R.id.report_graph_timescope_option_month);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click other than on week, which here means month, switches to the month
                // view.
                setIsShowingWeek(v == week);
            }
        };

        week.setOnClickListener(onClickListener);
        month.setOnClickListener(onClickListener);

        // Applies the initial false value, so month starts bold; dailyAverages is still null here,
        // so no points are built yet.
        setIsShowingWeek(isShowingWeek);
    }

    public void setIsShowingWeek(boolean isShowingWeek) {

        this.isShowingWeek = isShowingWeek;

        Bitacora.typefaces.set(week, isShowingWeek ? Typefaces.Style.Bold : Typefaces.Style.Regular);
        Bitacora.typefaces.set(month, isShowingWeek ? Typefaces.Style.Regular : Typefaces.Style.Bold);

        update(dailyAverages);
    }

    @Override
    public int xyGraphViewGetColorForGraph(XYGraphView graphView, int index) {
        return ContextCompat.getColor(itemView.getContext(), R.color.text_black);
    }

    @Override
    public List<PointF> xyGraphViewGetPointsForGraph(XYGraphView graphView, int index) {
        // Returns a copy, so the graph's list is unaffected when update clears and refills the
        // points.
        return new ArrayList<>(points);
    }

    @Override
    public String xyGraphViewGetAnnotationString(XYGraphView graphView, PointF point, int indexOfGraph) {
        return "";
    }

    @Override
    public String xyGraphViewGetYAxisLabel(XYGraphView graphView, float value) {

        // Y labels are truncated to whole numbers; for example, 1.5 becomes 1.
        return "" + (int) value;
    }

    @Override
    public int xyGraphViewGetNmuberOfGraphs(XYGraphView graphView) {
        return 1;
    }

    @Override
    public String xyGraphViewGetXAxisLabel(XYGraphView graphView, float xOffset) {
        return "";
    }

    public void update(Map<Integer, Integer> dailyAverages) {

        if (dailyAverages != null) {

            this.dailyAverages = dailyAverages;

            points.clear();

            int firstDay = isShowingWeek ? DayUtils.getFirstDayOfCurrentWeek() : DayUtils.getFirstDayOfCurrentMonth();
            int lastDay = isShowingWeek ? DayUtils.getLastDayOfCurrentWeek() : DayUtils.getLastDayOfCurrentMonth();

            int today = DayUtils.getToday();
            // The x values start at this offset and grow by one per day up to lastDay.
            int offset = DayUtils.getOffsetBetweenDays(today, firstDay);

            // one point per day, averages converted from minutes to hours
            int day = firstDay;
            for (int i = offset ; day <= lastDay; i ++) {

                // Days missing from the map plot as zero; a stored value of 90 becomes 1.5.
                points.add(new PointF(i, dailyAverages.containsKey(day) ? dailyAverages.get(day) / 60f : 0f));
                day = DayUtils.getDayWithOffset(day, 1);
            }

            graphView.setDataSource(this);
        }
    }
}
