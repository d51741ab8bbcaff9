/*
 * Takes its item list from another adapter through getAllItems but keeps its own rows and filter,
 * so subclasses can reshape the wrapped adapter's items.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import java.util.List;

public class AutocompleteAdapterWrapper extends AutocompleteAdapter {

    AutocompleteAdapter adapter;

    public AutocompleteAdapterWrapper(AutocompleteAdapter adapter) {
        super(adapter.getContext());
        this.adapter = adapter;
    }

    @Override
    public List<String> getAllItems() {
        return adapter.getAllItems();
    }
}
