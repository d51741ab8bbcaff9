/*
 * Shows one inventory log entry as a list row: the quantity on the left, a project or sublocation
 * on the right, the item name as main text with a fitted size, and a colored top line that names
 * the move as incoming, movement or outgoing. setProjectEntry casts the entry and sizes the main
 * text before calling the superclass, so the fields that the overridden getters and
 * getAllowedCommentsLines read already hold this entry. The bottom text joins a "source ▷
 * destination" line, built by looking up both project ids in Bitacora.projectsHolder, with the
 * time text. That line is split into two truncated lines when it does not fit on one.
 */
package com.minelix.bitacora.project.inventory;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.util.DecimalLongConverter;
import com.minelix.bitacora.util.TextViewSizeUtils;

public class InventorylogViewHolder extends ProjectEntryViewHolder {

    Inventorylog inventorylog;
    TextViewSizeUtils.SizeAndLines mainSizeAndLines;

    public InventorylogViewHolder(View v) {
        super(v);
    }

    @Override
    public void setProjectEntry(ProjectEntry projectEntry, boolean clear) {
        inventorylog = (Inventorylog) projectEntry;

        // Rows shown in open entries allow 3 lines of item name and other rows allow 7. The size
        // is fitted for that same limit, and it is applied in pixels because the fitted size is
        // used with COMPLEX_UNIT_PX.
        int maxLines = isShownInOpenEntries ? 3 : 7;
        mainSizeAndLines = getFitTextSize(main.getTypeface(), getMainText(),
                14.0F, 15.0F, getCenterTextWidth(), maxLines);
        main.setMaxLines(maxLines);
        main.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainSizeAndLines.size);

        // The superclass is called last, after inventorylog and mainSizeAndLines are set for this
        // entry.
        super.setProjectEntry(projectEntry, clear);
    }

    @Override
    public String getLeftText() {
        // The quantity is kept as a long and formatted with a converter set to 2 decimals.
        DecimalLongConverter twoDecimalsLongConverter =
                new DecimalLongConverter(2);
        return twoDecimalsLongConverter.getString(inventorylog.getQuantity());
    }

    @Override
    public String getRightText() {
        Project project = delegate.getProject();
        // An id of -1 means all projects are shown
        if (project.getId() == -1L) {
            // In the all-projects view the source project is preferred when its id is positive and
            // resolves. Otherwise the destination project is used, and "-" is returned when
            // neither resolves.
            Project p = inventorylog.getSourceProjectId() > 0 ?
                    Bitacora.projectsHolder.getProjectWithId(inventorylog.getSourceProjectId()) : null;
            p = p != null ? p : Bitacora.projectsHolder.getProjectWithId(inventorylog.getProjectId());
            return p == null ? "-" : p.getName();
        }
        else {
            // Within one project this shows the sublocation on that project's side. The source is
            // checked first, so a movement inside a single project shows its source sublocation. A
            // null or empty sublocation gives "-".
            String text = null;
            if (inventorylog.getSourceProjectId() == project.getId()) {
                text = inventorylog.getSourceSublocation();
            }
            else if (inventorylog.getProjectId() == project.getId()) {
                text = inventorylog.getSublocation();
            }
            return text == null || text.isEmpty() ? "-" : text;
        }
    }

    @Override
    public String getMainText() {
        return inventorylog.getItemName();
    }

    @Override
    public CharSequence getTopText(CharSequence dateText) {
        CharSequence topText = super.getTopText(dateText);

        Context context = itemView.getContext();

        CharSequence typeText;
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            typeText = context.getString(R.string.incoming_l);
        }
        else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            String movementText = context.getString(R.string.movement_l);

            Project project = delegate.getProject();
            Project sp = Bitacora.projectsHolder.getProjectWithId(inventorylog.getSourceProjectId());
            Project p = Bitacora.projectsHolder.getProjectWithId(inventorylog.getProjectId());
            // A movement is labeled incoming only when the current project is the destination and
            // not the source. A movement inside one project, where the current project equals
            // both, is labeled outgoing.
            if (!project.equals(sp) && project.equals(p)) {
                typeText = movementText + " : " + context.getString(R.string.incoming_l);
            }
            else {
                typeText = movementText + " : " + context.getString(R.string.outgoing_l);
            }
        }
        else {
            String outgoingText = context.getString(R.string.outgoing_l);
            typeText = outgoingText;

            // getReason is given the text that comes before the reason, so it can fit the reason
            // into the width left on the line. The reason is assumed non-null here.
            if (!inventorylog.getReason().isEmpty()) {
                CharSequence r = getReason(topText + " " + outgoingText + " : ");
                typeText = TextUtils.concat(outgoingText + " : ", r);
            }
        }
        // The superclass top text, such as the date, comes first and is followed by a space only
        // when it is non-empty.
        return topText != null && topText.length() > 0 ? TextUtils.concat(topText, " ", typeText) :
                typeText;
    }

    @Override
    public CharSequence getBottomText(CharSequence timeText) {
        CharSequence movementText = getLocationMovementCharSequence();

        // A null movement text means both locations are empty, so only the time is shown.
        if (movementText == null) return new SpannableString(timeText);

        if (String.valueOf(timeText).isEmpty()) return movementText;

        // The two newlines are sized at 4dp because the span's dip flag is true. This makes a
        // small gap between the movement line and the time.
        SpannableString spacer = new SpannableString("\n\n");
        spacer.setSpan(new AbsoluteSizeSpan(4, true), 0, 2, 0);

        return TextUtils.concat(movementText, spacer, timeText);
    }

    @Override
    public int getAllowedCommentsLines() {
        if (!isShownInOpenEntries) {
            // The fewer lines the item name takes, the more comment lines are allowed: 1–3 name
            // lines allow 4 comment lines, 4–5 allow 3, and 6 or more allow 2. For example, a name
            // fitted on 5 lines leaves 3 comment lines.
            return mainSizeAndLines.numLines < 4 ? 4 :
                    (mainSizeAndLines.numLines < 6 ? 3 : 2);
        }
        else {
            return super.getAllowedCommentsLines();
        }
    }

    @Override
    public int getTopTextColor() {
        // Incoming is green, movement is blue, and any other type is red.
        int resId = inventorylog.getInventorylogType() == InventorylogType.INCOMING ?
                R.color.bitacora_green :
                inventorylog.getInventorylogType() == InventorylogType.MOVEMENT ?
                        R.color.bitacora_blue : R.color.bitacora_red;
        return ContextCompat.getColor(itemView.getContext(), resId);
    }

    private CharSequence getLocationMovementCharSequence() {
        Project sp = Bitacora.projectsHolder.getProjectWithId(inventorylog.getSourceProjectId());
        Project p = Bitacora.projectsHolder.getProjectWithId(inventorylog.getProjectId());

        // When both ids resolve to equal projects, sublocations are shown. Otherwise project names
        // are shown, and a project that does not resolve contributes "".
        boolean sameProject = sp != null && sp.equals(p);

        String src = sameProject ? inventorylog.getSourceSublocation() : (sp != null ? sp.getName() : "");
        String dst = sameProject ? inventorylog.getSublocation() : (p != null ? p.getName() : "");

        // The provider replaces the source for incoming entries and the destination for outgoing
        // ones.
        String source = inventorylog.getInventorylogType() == InventorylogType.INCOMING ?
                inventorylog.getProvider() : src;
        String destination = inventorylog.getInventorylogType() == InventorylogType.OUTGOING ?
                inventorylog.getProvider() : dst;

        return getLeftToRightText(source, destination);
    }

    private CharSequence getLeftToRightText(String source, String destination){
        source = source == null ? "" : source;
        destination = destination == null ? "" : destination;

        // Returning null here tells getBottomText that there is no movement line.
        if (source.isEmpty() && destination.isEmpty()) return null;

        // For example, "Store ▷ Site". An empty side also drops its space, giving "▷ Site" or
        // "Store ▷".
        String text = source + (source.isEmpty() ? "" : " ") +
                '\u25B7' + (destination.isEmpty() ? "" : " ") + destination;

        int width = getCenterTextWidth();
        TextViewSizeUtils.SizeAndLines sizeAndLines = getFitTextSize(bottom.getTypeface(), text,
                14.0F, 15.0F, width, 1);

        // If the text needs more than one line even when fitted, it is split: the source on one
        // line and "▷ destination" on the next, each cut to one line at 14dp. With only one side
        // present, the whole text is cut to a single line instead.
        if (sizeAndLines.numLines > 1) {
            if (!source.isEmpty() && !destination.isEmpty()) {
                String text1 = source;
                String text2 = '\u25B7' + (destination.isEmpty() ? "" : " ") + destination;
                return TextUtils.concat(getBotOneLinerCharSequence(text1), "\n",
                        getBotOneLinerCharSequence(text2));
            }
            else {
                return getBotOneLinerCharSequence(text);
            }
        }

        SpannableString ss = new SpannableString(text);
        // When the text fits, the fitted size is applied in pixels, because the span has no dip
        // flag.
        ss.setSpan(new AbsoluteSizeSpan((int) sizeAndLines.size), 0, text.length(), 0);

        return ss;
    }

    private CharSequence getReason(String leftText) {
        // The prefix is measured at 15dp converted to pixels. The reason is then fitted onto one
        // line in the center width minus that prefix width.
        float topTextWidth = TextViewSizeUtils.getWidth(top.getTypeface(),
                15 * itemView.getResources().getDisplayMetrics().density, leftText);
        String text = inventorylog.getReason();
        TextViewSizeUtils.SizeAndLines sizeAndLines = getFitTextSize(top.getTypeface(), text,
                14.0F, 15.0F,
                (int) (getCenterTextWidth() - topTextWidth), 1);

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new AbsoluteSizeSpan((int) sizeAndLines.size), 0, text.length(), 0);
        return ss;
    }

    private CharSequence getBotOneLinerCharSequence(String text) {
        // 14dp is converted to pixels using the display density.
        float size = 14 * itemView.getResources().getDisplayMetrics().density;
        return TextViewSizeUtils.getOneLineCharSequence(bottom.getTypeface(), text, size,
                getCenterTextWidth(), false);
    }
}
