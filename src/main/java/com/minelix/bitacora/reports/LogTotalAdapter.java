/*
 * Supplies three rows to the combined reports list: a header with timescope options, an income
 * total and an expense total. The constructor fetches the totals through LogTotalFetcher, using
 * the timescope stored in the configuration. They are fetched again whenever the header reports a
 * new choice, and that choice is also saved back to the configuration. Because the rows are shown
 * through the MultiAdaptersRecyclerViewAdapter given in setParent, change notifications go to that
 * parent.
 */
package com.minelix.bitacora.reports;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.util.DecimalLongConverter;

public class LogTotalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiAdaptersRecyclerViewAdapter.ChildAdapter {

    MultiAdaptersRecyclerViewAdapter parent;

    int timescope = Bitacora.configuration.getReportLogTotalTimescope();
    DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);

    LogTotalFetcher logTotalFetcher;

    /**
     * Totals as returned by LogTotalFetcher, kept so that rebinding the rows reuses them without
     * another query.
     */
    long incoming;
    long outgoing;

    public LogTotalAdapter(ReportsFetcherHelper reportsFetcherHelper) {

        logTotalFetcher = new LogTotalFetcher(reportsFetcherHelper);
        incoming = logTotalFetcher.fetchIncoming(timescope);
        outgoing = logTotalFetcher.fetchOutgoing(timescope);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is a layout resource id, so it is inflated directly; see getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if (viewType == R.layout.report_item) {
            return new ReportsItemViewHolder(view);
        }
        if (viewType == R.layout.report_header_w_timescope) {
            return new HeaderTimescopeViewHolder(view);
        }
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            HeaderTimescopeViewHolder holderTimescope = (HeaderTimescopeViewHolder) holder;

            holderTimescope.title.setText(R.string.reports_log_total_title);
            holderTimescope.day.setVisibility(View.VISIBLE);
            holderTimescope.week.setVisibility(View.VISIBLE);
            holderTimescope.month.setVisibility(View.VISIBLE);
            holderTimescope.all.setVisibility(View.VISIBLE);
            // Applied without notify, so binding neither triggers the listener nor causes a
            // refetch.
            holderTimescope.setTimescope(timescope);
            // A new listener is set on every bind, so it captures the holder that is currently
            // bound at this position.
            holderTimescope.setListener(new HeaderTimescopeViewHolder.Listener() {
                @Override
                public void headerTimescopeSelected(int option) {

                    timescope = option;
                    Bitacora.configuration.setReportLogTotalTimescope(timescope);

                    // Both totals are queried again for the new timescope. The rows are then
                    // refreshed through the parent, because the parent is the adapter attached to
                    // the list and its positions are global, so the header's adapter position plus
                    // one and plus two are the income and expense rows.
                    incoming = logTotalFetcher.fetchIncoming(timescope);
                    outgoing = logTotalFetcher.fetchOutgoing(timescope);

                    // refresh the income and expenses rows below the header
                    parent.notifyItemRangeChanged(holder.getAdapterPosition() + 1, 2);
                }
            });
        }
        else {
            ReportsItemViewHolder itemViewHolder = (ReportsItemViewHolder) holder;

            // Holders are recycled between rows, so reset runs before this row's title and
            // quantity are written.
            itemViewHolder.reset();

            // Position 1 shows income; any other non-header position, which is position 2 because
            // getItemCount is 3, shows expenses.
            if (position == 1) {
                itemViewHolder.title.setText(R.string.income);
                itemViewHolder.quantity.setText("$" + decimalLongConverter.getString(incoming));
            }
            else {
                itemViewHolder.title.setText(R.string.expenses);
                itemViewHolder.quantity.setText("$" + decimalLongConverter.getString(outgoing));
            }
        }
    }

    @Override
    public void setParent(MultiAdaptersRecyclerViewAdapter parent) {
        this.parent = parent;
    }

    @Override
    public int getItemCount() {
        // Fixed at three rows (header, income, expenses); onBindViewHolder depends on this layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return R.layout.report_header_w_timescope;
        }
        return R.layout.report_item;
    }
}
