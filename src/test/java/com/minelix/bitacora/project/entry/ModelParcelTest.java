/*
 * Unit tests of two model details: a worklog built from a server-style JSON reply keeps its tags,
 * open state and attachments through a Parcel round trip, and serializes back without NaN
 * locations or "null" texts. The same reply, switched to an inventory log, checks that null fields
 * read as empty strings. A second test checks that SmoothInterpolator returns exactly 0 and 1 at
 * and beyond the ends of its range.
 */
package com.minelix.bitacora.project.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.minelix.bitacora.project.entry.open.OpenState;
import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.entry.tag.Tag;
import com.minelix.bitacora.util.SmoothInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    @Test
    public void tagsAndOpenStateSurviveAParcelAndTheServerJson() throws Exception {
        // The reply mirrors the server's shape, with explicit JSONObject.NULL values so that each
        // field's null handling is exercised.
        JSONObject reply = new JSONObject().put("id", 40).put("extension_type", "worklog").put("day", 20240301)
                .put("author_id", 5).put("assignee_name", JSONObject.NULL).put("comments", JSONObject.NULL)
                .put("created_at", "2024-03-01T10:00:00.000Z").put("updated_at", "2024-03-02T10:00:00.000Z")
                .put("open", true).put("progressive", true).put("progress", 40).put("end_day", 20240310)
                .put("tags", new JSONArray().put(new JSONObject().put("id", 8).put("name", "urgent")))
                .put("attachments", new JSONArray().put(new JSONObject().put("s3_key", "k1").put("name", "plan.pdf")
                        .put("comments", JSONObject.NULL).put("upload_done", 0)))
                .put("extension", new JSONObject().put("worklog_type", 1).put("title", "Wall").put("provider", JSONObject.NULL)
                        .put("sublocation", JSONObject.NULL));
        ProjectEntry entry = ProjectEntryFactory.make(reply, true);

        // Writes the entry, rewinds to position 0 so reading starts at the first byte, rebuilds it
        // through CREATOR, then recycles the parcel.
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ProjectEntry copy = ProjectEntry.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Tag tag = copy.getTags()[0];
        assertEquals(8, tag.getRemoteId());
        assertEquals("urgent", tag.getName());
        OpenState openState = copy.getOpenState();
        assertTrue(openState.isOpen());
        assertTrue(openState.isProgressive());
        assertEquals(40, openState.getProgress());
        // The open state's start day comes from the reply's "day" field, not from a field of its
        // own.
        assertEquals(20240301, openState.getStartDay());
        assertEquals(20240310, openState.getEndDay());

        // An attachment not uploaded yet keeps no doodle, and a null comment stays none.
        assertNull(copy.getAttachments()[0].getComments());
        assertNull(copy.getAttachments()[0].getDoodle());

        // No location in the reply is none (0) in the sent entry, not NaN, which JSON refuses.
        JSONObject sent = copy.toJSON();
        assertEquals(0, sent.getDouble("loc_latitude"), 0);
        assertEquals(0, sent.getDouble("loc_longitude"), 0);
        // A null the server holds reads as empty, not as the text "null".
        assertEquals("", sent.getString("provider") + sent.getString("assignee_name") + sent.getString("comments")
                + sent.getString("sublocation"));
        // An attachment's null comment stays JSON null in the output, unlike the top-level texts
        // above, which become "".
        assertTrue(sent.getJSONArray("attachments").getJSONObject(0).isNull("comments"));
        assertEquals("urgent", sent.getJSONArray("tags").getString(0));
        assertTrue(sent.getBoolean("open"));
        assertTrue(sent.getBoolean("progressive"));
        assertEquals(40, sent.getInt("progress"));
        assertEquals(20240310, sent.getInt("end_day"));

        // A closed entry sends only "open", and reads back with its end day at its own day.
        openState.setOpen(false);
        // With the entry closed, the output has "open" false and no "end_day".
        sent = copy.toJSON();
        assertFalse(sent.getBoolean("open"));
        assertFalse(sent.has("end_day"));
        // Reading back JSON that lacks "end_day" sets the end day to the start day, 20240301.
        openState.readFromJSON(sent);
        assertFalse(openState.isOpen());
        assertEquals(20240301, openState.getEndDay());

        // reply.put changes the same object, so the inventory log reuses every other field and
        // only the type and extension are swapped.
        Inventorylog incoming = (Inventorylog) ProjectEntryFactory.make(reply.put("extension_type", "inventorylog")
                .put("extension", new JSONObject().put("inventorylog_type", 1).put("quantity", 100).put("item_name", "Cement")
                        .put("provider", JSONObject.NULL).put("reason", JSONObject.NULL)
                        .put("source_sublocation", JSONObject.NULL).put("dest_sublocation", JSONObject.NULL)), true);
        // The four fields are joined into one string, so any field read as the text "null" would
        // make it non-empty.
        assertEquals("", incoming.getProvider() + incoming.getReason() + incoming.getSourceSublocation() + incoming.getSublocation());
    }

    @Test
    public void smoothInterpolatorIsExactlyZeroAndOneOutsideItsRange() {
        // Inputs below 0 and above 1 must give exactly 0 and 1, so these checks use zero
        // tolerance.
        assertEquals(0f, SmoothInterpolator.interpolate(-0.5f), 0f);
        assertEquals(0f, SmoothInterpolator.interpolate(0f), 0f);
        // The midpoint maps to 0.5 within 1e-6.
        assertEquals(0.5f, SmoothInterpolator.interpolate(0.5f), 1e-6f);
        assertEquals(1f, SmoothInterpolator.interpolate(1f), 0f);
        assertEquals(1f, SmoothInterpolator.interpolate(2.5f), 0f);
    }
}
