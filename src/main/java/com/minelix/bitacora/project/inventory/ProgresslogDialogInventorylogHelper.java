/*
 * Fills the inventory part of the progress log dialog for one Inventorylog, which the constructor
 * casts from the given entry. addViews inflates the layout into a group, and update then fills
 * that same inflated view, so update needs the views addViews added. The update pass sets the
 * colored type label, the quantity and item name, and the optional source, destination and
 * provider rows. An absent optional row has its parent row hidden. The organization and comments
 * come last, and the organization's spacing depends on how many optional rows were shown.
 */
package com.minelix.bitacora.project.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;

public class ProgresslogDialogInventorylogHelper extends ProgresslogDialogProjectEntryHelper {

    Inventorylog inventorylog;

    public ProgresslogDialogInventorylogHelper(Context context, ProjectEntry projectEntry) {
        super(context, projectEntry);
        inventorylog = (Inventorylog) projectEntry;
    }

    @Override
    public void addViews(ViewGroup viewGroup) {
        LayoutInflater.from(context).inflate(R.layout.alert_progresslog_inventorylog, viewGroup);
    }

    @Override
    public void update(View view) {
        // infoCount counts how many of the source, destination and provider rows are shown. Below
        // two, the organization text gets 20dp of top padding. For example, with only a
        // destination, the count is 1 and the padding is added.
        int infoCount = 0;

        TextView tv = view.findViewById(R.id.alert_progresslog_inventorylog_type);
        tv.setText(getInventorylogTypeText());
        tv.setTextColor(getInventorylogTypeTextColor());

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_description);
        // decimalLongConverter comes from the superclass. The result reads as the quantity
        // followed by the item name.
        tv.setText(decimalLongConverter.getString(inventorylog.getQuantity()) +
                " " + inventorylog.getItemName());

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_source);
        // Only a positive project id counts as set. Otherwise the whole parent row is hidden, not
        // just the text.
        if (inventorylog.getSourceProjectId() > 0) {
            tv.setText(getSourceProjectSublocationText());
            ++infoCount;
        }
        else {
            ((View) tv.getParent()).setVisibility(View.GONE);
        }

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_destination);
        if (inventorylog.getProjectId() > 0) {
            tv.setText(getProjectSublocationText());
            ++infoCount;
        }
        else {
            ((View) tv.getParent()).setVisibility(View.GONE);
        }

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_provider);
        if (inventorylog.getProvider() != null && !inventorylog.getProvider().isEmpty()) {
            tv.setText(inventorylog.getProvider());
            ++infoCount;
        }
        else {
            ((View) tv.getParent()).setVisibility(View.GONE);
        }

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_organization);
        if (infoCount < 2) {
            tv.setPadding(0, (int) (20 * context.getResources()
                    .getDisplayMetrics().density), 0, 0);
        }
        tv.setText(getOrganizationText());

        tv = view.findViewById(R.id.alert_progresslog_inventorylog_comments);
        tv.setText(getComments());
        // The comments view is hidden when getComments yields empty text.
        if (tv.getText().length() == 0) {
            tv.setVisibility(View.GONE);
        }
    }

    private String getInventorylogTypeText() {
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            return context.getString(R.string.incoming_l);
        }
        else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            return context.getString(R.string.movement_l);
        }
        else {
            String s = context.getString(R.string.outgoing_l);
            // An outgoing entry with a reason reads "Outgoing : reason", using the localized
            // label. The reason is assumed non-null.
            return inventorylog.getReason().isEmpty() ? s :
                    s + " : " + inventorylog.getReason();
        }
    }

    /**
     * Incoming uses green_2, movement uses blue, and any other type uses red_2.
     */
    private int getInventorylogTypeTextColor() {
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            return ContextCompat.getColor(context, R.color.bitacora_green_2);
        }
        else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            return ContextCompat.getColor(context, R.color.bitacora_blue);
        }
        else {
            return ContextCompat.getColor(context, R.color.bitacora_red_2);
        }
    }

    /**
     * Gives "Project / sublocation", or just the project name when the source sublocation is null
     * or empty.
     */
    protected String getSourceProjectSublocationText() {
        boolean hasSublocation = inventorylog.getSourceSublocation() != null
                && !inventorylog.getSourceSublocation().isEmpty();
        String projectName = getProjectName(inventorylog.getSourceProjectId());
        return projectName + (hasSublocation ? " / " + inventorylog.getSourceSublocation() : "");
    }
}
