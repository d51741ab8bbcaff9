/*
 * An ArrayAdapter of strings whose rows come from resultList, not from the superclass's own array,
 * which stays empty. Typing runs the filter: performFiltering, on a worker thread, keeps each item
 * from the subclass's getAllItems that starts with the typed text. publishResults, on the main
 * thread, then copies those matches into resultList and notifies the view. Subclasses supply only
 * getAllItems; counting, row lookup and matching all happen here.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.minelix.bitacora.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AutocompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Rows currently shown; getCount and getItem read it, and only publishResults changes it.
     */
    private List<String> resultList = new ArrayList<>();
    private List<String> tempList = new ArrayList<>();

    public AutocompleteAdapter(Context context) {
        super(context, R.layout.autocomplete_list_item);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    public abstract List<String> getAllItems();

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // On a null constraint the results keep null values and count 0, so publishResults
                // empties the list and invalidates the view.
                if(constraint != null) {
                    // A new list on each pass, so this worker thread never changes the list that
                    // an earlier pass handed to publishResults on the main thread.
                    tempList = new ArrayList<>();
                    for(String item : getAllItems()) {
                        // Case-sensitive prefix match: typing "Pa" keeps "Paris" but not "paris"
                        // or "Spain".
                        if(item.startsWith(String.valueOf(constraint))) {
                            tempList.add(item);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                resultList.clear();
                // The pass's own list, not tempList, which a later pass may be filling by now.
                if(results != null && results.values != null) {
                    resultList.addAll((List<String>) results.values);
                }
                // An empty match list invalidates the view instead of refreshing it, so the
                // dropdown shows nothing.
                if(results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
