/*
 * Wraps another adapter and rewrites its items. The provider's extra items come first, then the
 * wrapped adapter's items, each value kept only once at its first position, and finally the
 * provider's removed items are taken out. The key and ownerId are only stored and handed back, so
 * a provider can tell which adapter is asking.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ExtraItemsAutocompleteAdapter extends AutocompleteAdapterWrapper {

    ExtraItemsProvider extraItemsProvider;
    String key;
    String ownerId;

    public interface ExtraItemsProvider {
        List<String> getExtraItems(ExtraItemsAutocompleteAdapter adapter);
        List<String> getRemovedItems(ExtraItemsAutocompleteAdapter adapter);
    }

    public ExtraItemsAutocompleteAdapter(AutocompleteAdapter adapter, ExtraItemsProvider extraItemsProvider, String key, String ownerId) {
        super(adapter);
        this.extraItemsProvider = extraItemsProvider;
        this.key = key;
        this.ownerId = ownerId;
    }

    @Override
    public List<String> getAllItems() {
        /* ordered set */
        Set<String> items = new LinkedHashSet<>(this.extraItemsProvider.getExtraItems(this));
        // Example: extras [b, a], wrapped [a, c] and removed [c] give [b, a]; "a" stays at its
        // place among the extras.
        items.addAll(super.getAllItems());
        items.removeAll(this.extraItemsProvider.getRemovedItems(this));
        return new ArrayList<>(items);
    }

    public String getKey() {
        return key;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
