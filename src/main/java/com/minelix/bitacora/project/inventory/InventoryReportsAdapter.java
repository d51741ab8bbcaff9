/*
 * Shows the inventory as a child list inside a MultiAdaptersRecyclerViewAdapter, with a header
 * row, one row per item, and rows that expand on tap. allItems mixes the "header" string, Item
 * rows, ItemProjectDetails rows and "space" strings that close an expanded item's block, and each
 * position's view type is picked from that list. Tapping an item inserts or removes its
 * per-project rows, and tapping a project row inserts or removes its sublocation rows, each time
 * notifying the parent adapter. setParent must be called before any row is tapped because both
 * handlers notify through parent.
 */
package com.minelix.bitacora.project.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.reports.MultiAdaptersRecyclerViewAdapter;
import com.minelix.bitacora.reports.ReportsFetcherHelper;
import com.minelix.bitacora.reports.ReportsItemViewHolder;
import com.minelix.bitacora.util.DecimalLongConverter;

import java.util.ArrayList;
import java.util.List;

public class InventoryReportsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiAdaptersRecyclerViewAdapter.ChildAdapter
{
    List<Object> allItems;
    List<InventoryFetcher.Item> inventory = new ArrayList<>();
    DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);
    InventoryFetcher inventoryFetcher;
    MultiAdaptersRecyclerViewAdapter parent;

    public InventoryReportsAdapter(ReportsFetcherHelper reportsFetcherHelper)
    {
        // The inventory is fetched once here and does not reload until a new adapter is made.
        inventoryFetcher = new InventoryFetcher(reportsFetcherHelper);
        inventory = inventoryFetcher.fetchInventory();
        allItems = new ArrayList<>();
        // Position 0 is the header marker, and item rows follow from position 1.
        allItems.add("header");
        allItems.addAll(inventory);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // View types are layout resource ids, so the type can be inflated directly.
        View view = inflater.inflate(viewType,
                                     parent,
                                     false);
        if(viewType == R.layout.report_item)
        {
            return new ReportsItemViewHolder(view);
        }
        else
        {
            // Header and spacer rows bind no data, so a plain holder is enough.
            return new RecyclerView.ViewHolder(view) {};
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if(position == 0)
        {
            return R.layout.report_inventory_header;
        }
        else if(inventory.size() == 0 ||
               !allItems.get(position).equals("space"))
        {
            // With an empty inventory, allItems holds only the header, and the short-circuit keeps
            // position 1, the "none" row, from indexing past the list.
            return R.layout.report_item;
        }
        return R.layout.empty_space;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The extra row counted by getItemCount when there are no items shows the "none" text with
        // no quantity.
        if(inventory.size() == 0 && position == 1)
        {
            ReportsItemViewHolder itemHolder = (ReportsItemViewHolder) holder;
            itemHolder.reset();
            itemHolder.title.setText(R.string.none);
            itemHolder.quantity.setText("");
            return;
        }

        Object item = allItems.get(position);
        if(item instanceof InventoryFetcher.Item ||
           item instanceof InventoryFetcher.ItemProjectDetails)
        {
            ReportsItemViewHolder itemHolder = (ReportsItemViewHolder) holder;
            // reset is called before binding because holders are recycled between item and detail
            // rows.
            itemHolder.reset();

            if(item instanceof InventoryFetcher.Item)
            {
                adaptItem((InventoryFetcher.Item)item, itemHolder);
            }
            else
            {
                adaptItemProjectDetails((InventoryFetcher.ItemProjectDetails)item, itemHolder);
            }
        }
    }

    private void adaptItem(final InventoryFetcher.Item inventoryItem, final ReportsItemViewHolder holder)
    {
        holder.title.setText(inventoryItem.name);
        holder.quantity.setText(decimalLongConverter.getString(inventoryItem.quantity));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                didSelectItem(inventoryItem, holder);
            }
        });
    }

    private void didSelectItem(final InventoryFetcher.Item inventoryItem, final ReportsItemViewHolder holder)
    {
        // Item and ItemProjectDetails don't override equals, so indexOf finds this exact instance.
        // itemIndex is local to this adapter, while the adapter position is in the parent's
        // combined list, which is why notifications use the latter.
        int itemIndex = allItems.indexOf(inventoryItem);
        int itemAdapterPosition = holder.getAdapterPosition();
        int removed=0;
        // A detail row right after the item means it is expanded, so every following detail row,
        // sublocations included, and the closing "space" are removed.
        if(allItems.size() > itemIndex+1 && allItems.get(itemIndex+1) instanceof InventoryFetcher.ItemProjectDetails)
        {
            while(allItems.size() > itemIndex+1 && (allItems.get(itemIndex+1) instanceof InventoryFetcher.ItemProjectDetails ||
                                  allItems.get(itemIndex+1).equals("space")))
            {
                removed++;
                allItems.remove(itemIndex+1);
            }
            // Example: an item at parent position 5 with two project rows and one sublocation row
            // open removes 4 rows starting at position 6.
            parent.notifyItemRangeRemoved(itemAdapterPosition+1, removed);
        }
        else
        {
            // Fetches project-level rows only, across all projects.
            List<InventoryFetcher.ItemProjectDetails> itemsProjectsDetails = inventoryFetcher.fetchItemProjectDetails(inventoryItem.name, false, null);
            if(itemsProjectsDetails.size() > 0)
            {
                allItems.addAll(itemIndex+1, itemsProjectsDetails);
                // The "space" marker closes the block and is counted in the insert, e.g. 3 project
                // rows notify 4 insertions.
                allItems.add(itemIndex + 1 + itemsProjectsDetails.size(), "space");
                parent.notifyItemRangeInserted(itemAdapterPosition + 1, itemsProjectsDetails.size() + 1);
            }
        }
    }

    private void adaptItemProjectDetails(final InventoryFetcher.ItemProjectDetails itemProjectDetails, final ReportsItemViewHolder holder)
    {
        holder.quantity.setText(decimalLongConverter.getString(itemProjectDetails.quantity));
        holder.divider.setVisibility(View.INVISIBLE);
        // This is 20 dp in pixels, e.g. 40 px at density 2; sublocation rows get twice that as
        // left padding.
        int indent20 = (int)(20 * holder.itemView.getContext().getResources().getDisplayMetrics().density);
        if(itemProjectDetails.sublocation != null)
        {
            holder.title.setText(itemProjectDetails.sublocation);
            holder.title.setPadding(indent20 * 2, 0,0,0);
        }
        else
        {
            holder.title.setText(itemProjectDetails.projectName);
            holder.title.setPadding(indent20,0,0,0);
            // Only project-level rows are tappable, to show their sublocations.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    didSelectItemProjectDetails(itemProjectDetails, holder);
                }
            });
        }
    }

    private void didSelectItemProjectDetails(final InventoryFetcher.ItemProjectDetails itemProjectDetails, final ReportsItemViewHolder holder)
    {
        int itemIndex = allItems.indexOf(itemProjectDetails);
        int itemAdapterPosition = holder.getAdapterPosition();
        // With no following row, the sublocations count as hidden and get fetched.
        boolean subLocationsNotVisible = true;
        if(allItems.size() > itemIndex+1)
        {
            Object nextItem = allItems.get(itemIndex+1);
            // Sublocations are hidden when the next row is the closing "space" or another
            // project-level row; a sublocation row next means they are shown.
            subLocationsNotVisible = (nextItem.equals("space") ||
                                      ( (nextItem instanceof InventoryFetcher.ItemProjectDetails) &&
                                          ((InventoryFetcher.ItemProjectDetails)nextItem).sublocation == null));
        }


        if(!subLocationsNotVisible)
        {
            int removed=0;
            // Removes only the run of sublocation rows, stopping at the next project-level row or
            // the "space".
            while(allItems.size() > itemIndex + 1 && (allItems.get(itemIndex + 1) instanceof InventoryFetcher.ItemProjectDetails) &&
                                                     ((InventoryFetcher.ItemProjectDetails) allItems.get(itemIndex + 1)).sublocation != null)
            {
                removed++;
                allItems.remove(itemIndex + 1);
            }
            parent.notifyItemRangeRemoved(itemAdapterPosition + 1, removed);
        }
        else
        {
            List<Project> projects = new ArrayList<>();
            // The project is looked up by its displayed name, so the fetch covers just this
            // project with sublocations on, and every returned entry has a non-null sublocation.
            projects.add(Bitacora.projectsHolder.getProjectWithName(itemProjectDetails.projectName));
            List<InventoryFetcher.ItemProjectDetails> subItemsProjectsDetails = inventoryFetcher.fetchItemProjectDetails(itemProjectDetails.name, true, projects);
            if(subItemsProjectsDetails.size() > 0)
            {
                allItems.addAll(itemIndex+1, subItemsProjectsDetails);
                parent.notifyItemRangeInserted(itemAdapterPosition + 1, subItemsProjectsDetails.size());
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // At least the header and a "none" row
        return Math.max(allItems.size(), 2);
    }

    @Override
    public void setParent(MultiAdaptersRecyclerViewAdapter parent)
    {
        // Needed before any tap, since both expand handlers notify through it.
        this.parent = parent;
    }
}
