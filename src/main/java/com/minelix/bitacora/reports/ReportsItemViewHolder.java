/*
 * Holds one report row's title, quantity and divider views, found once by id so binding skips
 * repeated lookups.
 */
package com.minelix.bitacora.reports;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.R;

public class ReportsItemViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView quantity;
    public View divider;

    public ReportsItemViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.report_item_title);
        quantity = itemView.findViewById(R.id.report_item_quantity);
        divider = itemView.findViewById(R.id.report_item_divider);
    }

    /**
     * Undoes per-item changes, since a reused holder would otherwise keep the previous item's
     * hidden divider, padding or click handler.
     */
    public void reset() {
        divider.setVisibility(View.VISIBLE);
        title.setPadding(0, 0, 0, 0);
        itemView.setClickable(false);
        itemView.setOnClickListener(null);
    }
}
