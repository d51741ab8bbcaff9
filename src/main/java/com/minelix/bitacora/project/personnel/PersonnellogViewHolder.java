/*
 * Renders a Personnellog as a list row. The name is the main text, and a left label summarises
 * worked time or shows a single entrance or exit. A bottom block places the entrance-to-exit range
 * above the base bottom text. setProjectEntry stores the entry before delegating, because every
 * override here reads it.
 */
package com.minelix.bitacora.project.personnel;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.util.DecimalLongConverter;
import com.minelix.bitacora.util.TimeUtils;

public class PersonnellogViewHolder extends ProjectEntryViewHolder
{
    Personnellog personnellog;
    /**
     * Receives hour values scaled by 100 from getLeftText.
     */
    DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);

    public PersonnellogViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setProjectEntry(ProjectEntry projectEntry, boolean clear) {
        personnellog = (Personnellog) projectEntry;
        // The name is fitted to at most two lines, with its size computed from the text and the
        // centre text width before the base class binds the row.
        main.setMaxLines(2);
        float fitTextSize = getFitTextSize(main.getTypeface(), getMainText(), 14, 15, getCenterTextWidth(), 1).size;
        main.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
        super.setProjectEntry(projectEntry, clear);
    }

    @Override
    public String getLeftText() {
        boolean hasEntrance = personnellog.getEntrance() >= 0;
        boolean hasExit = personnellog.getExit() >= 0;
        boolean hasMinutes = personnellog.getMinutes() >= 0;
        // Both times take precedence. A lone entrance or exit is shown before minutes are
        // considered, so minutes appear only when neither time is set.
        if(hasEntrance && hasExit) {
            double hours = TimeUtils.getHours(personnellog.getEntrance(), personnellog.getExit());
            // Hours are scaled by 100 and truncated toward zero before formatting, so for example
            // 7.456 becomes 745.
            String hoursText = decimalLongConverter.getString((long) (hours * 100));
            return itemView.getResources().getString(R.string.personnel_hours, hoursText);
        }
        else if(hasEntrance)
            return TimeUtils.getString(personnellog.getEntrance()) + " \u25B7";
        else if (hasExit)
            return "\u25C1 " + TimeUtils.getString(personnellog.getExit());
        else if(hasMinutes) {
            // Example: 90 minutes gives 9000 / 60 = 150. Integer division truncates, so 100
            // minutes gives 166.
            String hoursText = decimalLongConverter.getString(personnellog.getMinutes() * 100 / 60);
            return itemView.getResources().getString(R.string.personnel_hours, hoursText);
        }
        else
            return super.getLeftText();
    }

    @Override
    public String getMainText() {
        return personnellog.getName();
    }

    @Override
    public CharSequence getBottomText(final CharSequence superBottomText) {
        String entranceExitText = getEntranceExitText();
        // With no complete range, the base text is returned unchanged.
        if(entranceExitText.isEmpty())
            return superBottomText;
        else if(
                String.valueOf(superBottomText).isEmpty()
        )
            return entranceExitText;
        else {
            SpannableString spacing = new SpannableString("\n\n");
            // The two blank lines are shrunk to 4dp so the gap between the range and the base text
            // stays small.
            spacing.setSpan(new AbsoluteSizeSpan(4, true), 0, 2, 0);
            return TextUtils.concat(
                    entranceExitText,
                    spacing,
                    superBottomText
            );
        }
    }

    @Override
    public int getTopTextColor() {
        return ContextCompat.getColor(itemView.getContext(), R.color.bitacora_yellow);
    }

    private String getEntranceExitText() {
        if(personnellog.getEntrance() >= 0 && personnellog.getExit() >= 0)
            return TimeUtils.getString(personnellog.getEntrance()) + " \u25B7 " + TimeUtils.getString(personnellog.getExit());
        else
            return "";
    }
}
