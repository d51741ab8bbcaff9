/*
 * Fills the suggestion list once, from the first column of a cursor that a CursorProvider
 * supplies, and caches it for all later filtering. When the options carry a DecimalLongConverter,
 * each row is read as a long and converted to text. Otherwise it is read as a string, and empty
 * strings are skipped.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import android.content.Context;
import android.database.Cursor;

import com.minelix.bitacora.util.DecimalLongConverter;

import java.util.ArrayList;
import java.util.List;

public class CursorAutocompleteAdapter extends AutocompleteAdapter {

    public static class Options {
        public DecimalLongConverter decimalLongConverter;
    }

    public interface CursorProvider {
        Cursor getCursor(CursorAutocompleteAdapter adapter);
    }

    CursorProvider cursorProvider;
    Options options;
    List<String> items;

    public CursorAutocompleteAdapter(Context context, CursorProvider cursorProvider, Options options) {
        super(context);
        this.cursorProvider = cursorProvider;
        this.options = options;
    }

    private void loadItems() {
        items = new ArrayList<>();
        Cursor cursor = cursorProvider.getCursor(this);
        // A null cursor leaves an empty list, and that empty list is cached as well.
        while (cursor != null && cursor.moveToNext()) {
            if(options != null && options.decimalLongConverter != null) {
                items.add(options.decimalLongConverter.getString(cursor.getLong(0)));
            }
            else {
                String item = cursor.getString(0);
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        // The cursor is closed after reading, so a provider must hand out a new cursor on each
        // call.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public List<String> getAllItems() {
        // Loads only on the first call, so data changed later in the database does not show up in
        // this adapter.
        if(items == null) {
            loadItems();
        }
        return items;
    }
}
