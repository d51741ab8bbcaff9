/*
 * Base row for the project entry list: it finds the row's text views and indicator dots, and fills
 * them from a ProjectEntry through overridable text getters. Subclasses supply the left, main, top
 * and bottom text; this class sizes the side and comment text to fit the screen. setDelegate must
 * come before setProjectEntry, because getRightText and the row click both call the delegate. When
 * the row is shown among open entries, the text is tinted red when the entry is past its end day
 * and green when it has some progress.
 */
package com.minelix.bitacora.project.entry;

import static com.minelix.bitacora.util.TextViewSizeUtils.getSizeAndLines;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.util.TextViewSizeUtils;
import com.minelix.bitacora.util.TextViewSizeUtils.SizeAndLines;

public abstract class ProjectEntryViewHolder extends RecyclerView.ViewHolder {
    /**
     * Day used to judge whether an open entry is late; fixOpenEntryUI overwrites it from the
     * configuration on every render, so a value from setDay does not last.
     */
    protected int day;
    protected boolean isShownInOpenEntries = false;
    protected ProjectEntry projectEntry;
    protected Delegate delegate;

    protected TextView left, main, right, top, bottom;
    protected View div;
    protected View circleRed, circleBlue, circlePurple;

    public ProjectEntryViewHolder(@NonNull View itemView) {
        super(itemView);

        left = itemView.findViewById(R.id.project_entry_list_item_left);
        main = itemView.findViewById(R.id.project_entry_list_item_main);
        right = itemView.findViewById(R.id.project_entry_list_item_right);
        top = itemView.findViewById(R.id.project_entry_list_item_top);
        bottom = itemView.findViewById(R.id.project_entry_list_item_bottom);

        left.setEllipsize(TextUtils.TruncateAt.END);
        main.setEllipsize(TextUtils.TruncateAt.END);
        right.setEllipsize(TextUtils.TruncateAt.END);
        top.setEllipsize(TextUtils.TruncateAt.END);
        top.setMaxLines(2);

        div = itemView.findViewById(R.id.project_entry_list_item_div);

        circleRed = itemView.findViewById(R.id.project_entry_list_item_bottom_circle_red);
        circleBlue = itemView.findViewById(R.id.project_entry_list_item_bottom_circle_blue);
        circlePurple = itemView.findViewById(R.id.project_entry_list_item_bottom_circle_purple);

        // A tap asks the delegate to edit the entry bound last; the delegate must already be set.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.projectEntryRequestsEdit (projectEntry);
            }
        });
    }

    public void setDay (int _day) {
        day = _day;
    }

    public void setIsShownInOpenEntries (boolean _isShown) {
        isShownInOpenEntries = _isShown;
    }

    public void setDelegate (Delegate _delegate) {
        delegate = _delegate;
    }

    public void setProjectEntry (ProjectEntry projectEntry) {
        setProjectEntry(projectEntry, true);
    }

    /**
     * Attachments and tags are loaded on every bind, but the views are re-rendered only when clear
     * is true.
     */
    public void setProjectEntry (ProjectEntry _projectEntry, boolean clear) {
        projectEntry = _projectEntry;
        projectEntry.loadAttachments();
        projectEntry.loadTags();

        if (clear) {
            adaptToProjectEntry();
        }
    }

    private void adaptToProjectEntry() {
        // The top color is set first so that fixOpenEntryUI can replace it with red or green for
        // open entries.
        top.setTextColor (getTopTextColor());

        fixOpenEntryUI();

        String _string = getLeftText();
        // Side text starts at 14 sp within a 52.5 dp column and may wrap to at most 5 lines.
        fitTextSize (left, _string, 14, 15, getSideTextWidth(), 1, 5);
        left.setText(_string);

        _string = getRightText();
        fitTextSize (right, _string, 14, 15, getSideTextWidth(), 1, 5);
        right.setText(_string);

        main.setText(getMainText());

        top.setText(getTopText(""));

        bottom.setText(
                getBottomText(getComments())
        );

        // Top and bottom collapse (GONE) when their text is empty, so rows with no progress or
        // comments lose that space.
        hideIfEmpty(top);
        hideIfEmpty(bottom);

        circlePurple.setVisibility
                ( projectEntry.getAttachments() != null &&
                        projectEntry.getAttachments().length > 0 ? View.VISIBLE : View.GONE);

        circleBlue.setVisibility
                (projectEntry.getComments() != null && !projectEntry.getComments().isEmpty() ? View.VISIBLE : View.GONE);

        circleRed.setVisibility(View.GONE);
    }

    // BOTTOM

    protected CharSequence getComments() {
        // Fits the comments into the allowed lines (2 among open entries, 4 otherwise) at a size
        // between 14 and 15 sp. When the text needs more lines, the first allowed−1 wrapped lines
        // are kept, each ending in a newline, and the last line is rebuilt to fit on one line at
        // the same size; with 2 allowed lines this is the first wrapped line plus a one-line
        // version of the second.
        String comments = projectEntry.getComments() != null ? projectEntry.getComments() : "";

        int allowedLines = getAllowedCommentsLines();

        SizeAndLines sizeAndLines = getFitTextSize(bottom.getTypeface(),comments, 14, 15, getCenterTextWidth(), allowedLines);

        bottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeAndLines.size);

        if (sizeAndLines.numLines > allowedLines) {
            String allowedCommentsString = "";
            for (int i = 0; i < allowedLines - 1; i++) {
                allowedCommentsString += sizeAndLines.strings.get(i) + "\n";
            }

            SpannableString spannableComment = new SpannableString(allowedCommentsString);

            // Keep the comment text at the fitted size
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)sizeAndLines.size);
            spannableComment.setSpan(absoluteSizeSpan, 0, allowedCommentsString.length(), 0);

            CharSequence lastLineSequence = sizeAndLines.strings.get(allowedLines - 1);
            lastLineSequence = TextViewSizeUtils.getOneLineCharSequence(bottom.getTypeface(), lastLineSequence.toString(), sizeAndLines.size, getCenterTextWidth(), true);

            return TextUtils.concat(spannableComment, lastLineSequence);

        } else {
            SpannableString spannableComment = new SpannableString(comments);

            // Keep the comment text at the fitted size
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)sizeAndLines.size);
            spannableComment.setSpan(absoluteSizeSpan, 0, comments.length(), 0);

            return spannableComment;
        }
    }

    protected void fixOpenEntryUI () {
        // INVISIBLE rather than GONE keeps the divider's space, so rows line up whether or not
        // they are open entries.
        div.setVisibility(isShownInOpenEntries ? View.VISIBLE : View.INVISIBLE);

        day = Bitacora.configuration.getDay();
        // -1 marks "no special color"; it is replaced with black for the text below, and the top
        // keeps its own color.
        int activeColor = -1;
        boolean shouldColorTop = false;

        if (isShownInOpenEntries) {
            if (projectEntry.getOpenState().getEndDay() < day) {
                activeColor = ContextCompat.getColor(itemView.getContext(), R.color.bitacora_red_2);
            } else if (projectEntry.getOpenState().getProgress() <= 0) {
                activeColor = -1;

            } else {
                activeColor = ContextCompat.getColor(itemView.getContext(), R.color.bitacora_green_2);
            }

            shouldColorTop = activeColor != -1;
            activeColor = activeColor == -1 ?
                    ContextCompat.getColor(
                            itemView.getContext(),
                            R.color.text_black
                    ) : activeColor;

            left.setTextColor(activeColor);
            main.setTextColor(activeColor);
            right.setTextColor(activeColor);
            bottom.setTextColor(activeColor);

            if (shouldColorTop) top.setTextColor(activeColor);
        }
    }

    // TOP

    public CharSequence getTopText(CharSequence comments) {
        // A progress of 40 gives "40%"; zero or negative progress gives nothing, and outside open
        // entries the progress is never shown.
        String progress = projectEntry.getOpenState().getProgress() > 0 ? (projectEntry.getOpenState().getProgress() + "%") : "";
        return comments + (isShownInOpenEntries ? progress : "") ;
    }

    public int getTopTextColor () {
        return ContextCompat.getColor(itemView.getContext(), R.color.text_black);
    }

    public CharSequence getBottomText(CharSequence comments) {
        return comments;
    }

    // SIDES

    public String getLeftText(){
        return "-";
    }

    /**
     * When the delegate's project id is -1, the row shows the name of the entry's own project;
     * otherwise it shows the entry's sublocation. "-" stands in when either is missing or empty.
     */
    public String getRightText() {
        long projectId = delegate.getProject().getId();

        if (projectId == -1) {
            Project project = Bitacora.projectsHolder.getProjectWithId(projectEntry.getProjectId());
            return project != null ? project.getName() : "-";

        } else {
            String location = projectEntry.getSublocation();
            return location != null && !location.isEmpty() ? location : "-";
        }
    }

    public String getMainText(){
        return "-";
    }

    private void hideIfEmpty (TextView textView) {
        textView.setVisibility(textView.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    @SuppressWarnings("SameParameterValue")
    protected void fitTextSize (TextView textView, String string, float startingSPSize, float endingSPSize, int minWidth, int targetNumLines, int maxNumLines) {
        // The size from getFitTextSize is already in pixels, because it was measured at sp ×
        // density, so it is set with COMPLEX_UNIT_PX.
        textView.setMaxLines(maxNumLines);
        SizeAndLines sizeAndLines = getFitTextSize (textView.getTypeface(), string, startingSPSize, endingSPSize, minWidth, targetNumLines);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeAndLines.size);
    }

    protected int getSideTextWidth () {
        // 52.5 dp in pixels, e.g. 105 px at density 2.
        return (int) (itemView.getResources().getDisplayMetrics().density  * 52.5);
    }

    protected int getCenterTextWidth () {
        DisplayMetrics metrics = itemView.getResources().getDisplayMetrics();
        // Screen width minus 165 dp of side columns and margins, e.g. 1080 px − 3 × 165 = 585 px
        // at density 3.
        return (int)(metrics.widthPixels - (metrics.density * 165));
    }

    public int getAllowedCommentsLines () {
        if (isShownInOpenEntries) {
            return 2;
        }

        return 4;
    }

    /**
     * First measures at the larger ending size and returns it at once if the text fits on one
     * line. Otherwise it measures at the starting size. If that already needs the target number of
     * lines or more, it keeps the starting size, and for a one-line target it grows in 0.5 sp
     * steps while the text stays on one line. Otherwise it interpolates between the two sizes from
     * the average line count: with target 4, 5 lines at 15 sp and 2 lines at 14 sp, the rise is (4
     * − 3.5) / 3 ≈ 0.17, so it measures at about 14.17 sp.
     */
    protected SizeAndLines getFitTextSize (Typeface typeface, String string, float startingSPSize, float endingSPSize, int minWidth, int targetNumLines) {
        float density = itemView.getResources().getDisplayMetrics().density;

        SizeAndLines sizeAndLines = getSizeAndLines(typeface, endingSPSize * density, minWidth, string);
        if (sizeAndLines.numLines == 1 ) return sizeAndLines;
        int endingNumLines = sizeAndLines.numLines;
        sizeAndLines = getSizeAndLines(typeface, startingSPSize * density, minWidth, string);
        if (sizeAndLines.numLines >= targetNumLines ) {
            if (sizeAndLines.numLines == targetNumLines && targetNumLines == 1) {
                // Grow in half steps while the text still fits on one line
                for (float i = startingSPSize; i < endingSPSize; i += 0.5) {
                    SizeAndLines newSizeAndLines = getSizeAndLines(typeface, (i + 0.5f) * density, minWidth, string);
                    if (newSizeAndLines.numLines > 1) {
                        break;
                    }
                    sizeAndLines = newSizeAndLines;
                }

                return sizeAndLines;
            }

            return sizeAndLines;
        }

        float gap = endingSPSize - startingSPSize;
        float divider = targetNumLines - 1;
        float howMuchToRiseFromStarting = (targetNumLines - (endingNumLines + sizeAndLines.numLines) / 2f) / divider;
        float targetSpSize = startingSPSize + gap * howMuchToRiseFromStarting;
        sizeAndLines = getSizeAndLines(typeface, targetSpSize * density, minWidth, string);
        return sizeAndLines;
    }

    /**
     * Implemented by the list owner: it handles edit requests and supplies the project being
     * shown, whose id -1 switches the right column to project names.
     */
    public interface Delegate {
        void projectEntryRequestsEdit (ProjectEntry projectEntry);
        Project getProject ();
    }
}
