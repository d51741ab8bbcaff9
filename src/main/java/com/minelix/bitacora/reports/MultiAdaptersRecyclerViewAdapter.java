/*
 * Presents several child adapters as one list by laying their rows end to end. Each position is
 * mapped to a child index and a position inside that child by walking the children's item counts,
 * and bind and view-type calls are forwarded there. getItemViewType also records which child owns
 * each type, so that onCreateViewHolder, which receives only the type, can be routed. Children
 * that implement ChildAdapter get a reference back to this adapter at construction.
 */
package com.minelix.bitacora.reports;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class MultiAdaptersRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled only in getItemViewType, which the list calls before it creates a holder for a type.
     * Types must differ between children, because a repeated type maps to whichever child was
     * asked last.
     */
    Map<Integer, RecyclerView.Adapter<RecyclerView.ViewHolder>> adaptersForTypes = new HashMap<>();
    RecyclerView.Adapter<RecyclerView.ViewHolder>[] adapters;

    public MultiAdaptersRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder>[] adapters) {

        this.adapters = adapters;

        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : adapters) {

            if (adapter instanceof ChildAdapter) {
                ((ChildAdapter) adapter).setParent(this);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return adaptersForTypes.get(viewType).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int[] adapterIndexAndPosition = getAdapterIndexAndRelativePositionAtPosition(position);

        adapters[adapterIndexAndPosition[0]].onBindViewHolder(holder, adapterIndexAndPosition[1]);
    }

    @Override
    public int getItemViewType(int position) {

        int[] adapterIndexAndPosition = getAdapterIndexAndRelativePositionAtPosition(position);

        int itemViewType = adapters[adapterIndexAndPosition[0]].getItemViewType(adapterIndexAndPosition[1]);
        // remember which child adapter creates view holders for this type
        adaptersForTypes.put(itemViewType, adapters[adapterIndexAndPosition[0]]);

        return itemViewType;
    }

    @Override
    public int getItemCount() {

        int result = 0;

        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : adapters) {
            result += adapter.getItemCount();
        }

        return result;
    }

    private int[] getAdapterIndexAndRelativePositionAtPosition(int position) {

        int offset = 0;

        // With child counts 2, 3 and 3, position 4 is not below 2 but is below 5, so it maps to
        // child 1, row 4 - 2 = 2.
        for (int i = 0; i < adapters.length; i ++) {
            int nextOffset = offset + adapters[i].getItemCount();

            if (position < nextOffset) {
                return new int[] {i, position - offset};
            }

            offset = nextOffset;
        }

        // Positions at or beyond the total count fall back to the first child's first row.
        return new int[] {0, 0};
    }

    public interface ChildAdapter {
        void setParent(MultiAdaptersRecyclerViewAdapter parent);
    }
}
