/*
 * Shows a title and four timescope options (day, week, month, all) for a report header, and draws
 * the selected option bold. A click on an option calls setTimescope with notify set, which stores
 * the value, restyles the four labels and then tells the registered Listener. Binding code calls
 * the one-argument setTimescope instead, so the labels are restyled without a callback.
 */
package com.minelix.bitacora.reports;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.typeface.Typefaces;

public class HeaderTimescopeViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the option the user picked; it is only called when setTimescope runs with notify
     * true and a listener has been set.
     */
    public interface Listener {
        void headerTimescopeSelected(int option);
    }

    public TextView title;
    public TextView day;
    public TextView week;
    public TextView month;
    public TextView all;

    // 0 = day, 1 = week, 2 = month, 3 = all
    int timescope = Timescope.DAY;

    /**
     * Null until setListener is called; clicks before that still restyle the labels but report
     * nothing.
     */
    Listener listener;

    public HeaderTimescopeViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.report_timescope_title);
        day = itemView.findViewById(R.id.report_timescope_option_day);
        week = itemView.findViewById(R.id.report_timescope_option_week);
        month = itemView.findViewById(R.id.report_timescope_option_month);
        all = itemView.findViewById(R.id.report_timescope_option_all);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view == day) {
                    setTimescope(Timescope.DAY, true);
                }
                else if (view == week) {
                    setTimescope(Timescope.WEEK, true);
                }
                else if (view == month) {
                    setTimescope(Timescope.MONTH, true);
                }
                else {
                    setTimescope(Timescope.ALL, true);
                }
            }
        };

        day.setOnClickListener(onClickListener);
        week.setOnClickListener(onClickListener);
        month.setOnClickListener(onClickListener);
        all.setOnClickListener(onClickListener);
    }

    public void setTimescope(int timescope) {
        setTimescope(timescope, false);
    }

    public void setTimescope(int timescope, boolean notify) {

        this.timescope = timescope;

        // Each label is set to Bold or Regular on every call, so the previously bold option is
        // reset when another one is chosen.
        Bitacora.typefaces.set(day, timescope == Timescope.DAY ? Typefaces.Style.Bold : Typefaces.Style.Regular);
        Bitacora.typefaces.set(week, timescope == Timescope.WEEK ? Typefaces.Style.Bold : Typefaces.Style.Regular);
        Bitacora.typefaces.set(month, timescope == Timescope.MONTH ? Typefaces.Style.Bold : Typefaces.Style.Regular);
        Bitacora.typefaces.set(all, timescope == Timescope.ALL ? Typefaces.Style.Bold : Typefaces.Style.Regular);

        if (notify && listener != null) {
            listener.headerTimescopeSelected(timescope);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
