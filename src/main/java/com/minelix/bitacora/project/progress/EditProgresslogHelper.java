/*
 * Builds and runs the edit fields for one progress log inside an entry edit screen.
 * adaptEntryTypeFields inflates the progress layout into the inherited fields container and hides
 * it unless isShowing is set. For a saved log of a progressive entry it shows the date and
 * percentage; otherwise it removes the percentage row and nulls date and progress so later steps
 * skip them. Tapping the percentage of an editable log opens a dialog whose scroller is bounded by
 * the MinMaxProgressProvider. toggleShow relies on adaptEntryTypeFields having run first, since it
 * uses the view inflated there.
 */
package com.minelix.bitacora.project.progress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EditProgresslogHelper extends EditProjectEntryHelper{

    /**
     * Parses the log's day, an integer whose digits read as year, month and day, so String.valueOf
     * of it can be parsed here and printed again through DATE_FORMAT.
     */
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
    Progresslog progresslog;
    View fields, delete;
    TextView date, progress;
    boolean isShowing;
    MinMaxProgressProvider minMaxProgressProvider;

    public EditProgresslogHelper(BaseEditProjectEntryActivity activity,
                                 View contentView, ProjectEntry projectEntry,
                                 boolean isShowing,
                                 MinMaxProgressProvider minMaxProgressProvider){
        super(activity, contentView, projectEntry);
        // The cast assumes the entry handed in is a Progresslog; any other entry type fails here
        // with a ClassCastException.
        this.progresslog = (Progresslog) projectEntry;
        this.isShowing = isShowing;
        this.minMaxProgressProvider = minMaxProgressProvider;
    }

    protected int getThemeColor(){
        return ContextCompat.getColor(activity, R.color.bitacora_yellow);
    }

    protected void adaptEntryTypeHeader(){}

    protected void adaptEntryTypeFields(){
        fields = LayoutInflater.from(activity).inflate(R.layout.edit_progress, fieldsLayout, false);
        fieldsLayout.addView(fields);
        fields.setVisibility(isShowing ? View.VISIBLE : View.GONE);
        adaptCommonEntryTypeFields(fields);

        date = (TextView) fields.findViewById(R.id.edit_progress_date);
        progress = (TextView) fields.findViewById(R.id.edit_progress_progress);
        delete = fields.findViewById(R.id.edit_progress_delete);

        progress.setTextColor(ContextCompat.getColor(activity,
                isEditable ? R.color.bitacora_green_2 : R.color.text_black));

        // Date and percentage are shown only when the log's open entry is progressive and the log
        // has a stored id above zero; a new log with id 0, or one for a non-progressive entry,
        // takes the else branch.
        if(progresslog.getProjectEntry().getOpenState().isProgressive() && progresslog.getId() > 0){
            date.setText(isEditable ? "" : getFormattedDate());
            progress.setText(progresslog.getProgress() + "%");
            progress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isEditable){
                        showPercentageDialog();
                    }
                }
            });
        }
        else{
            ((ViewGroup) progress.getParent().getParent()).removeView((View) progress.getParent());
            progress = null;
            date = null;
        }

        commentsEditText.setHint(R.string.progress_comments);
        commentsAttachments.setImageResource(R.drawable.attachment_blue);

        requiredFields = new ArrayList<>();
        if(progress != null){
            requiredFields.add(progress);
        }

        // With the row present the flow runs through percentage, comments and tags; without it the
        // flow holds only comments.
        setupFlow(progress == null
                ? new View[][]{{comments}}
                : new View[][]{{progress, comments, tagsContainer}});
        // Called only after requiredFields has been rebuilt above.
        activity.checkSubmitButtonEnabledState();
        setupDelete();
    }

    public void toggleShow(){
        isShowing =  !isShowing;
        fields.setVisibility(isShowing ? View.VISIBLE : View.GONE);
    }

    private void setupDelete(){
        // Only an editable log gets a visible delete button, and its click hands this log to the
        // activity to delete.
        delete.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.deleteProjectEntry(progresslog);
            }
        });
    }

    private void showPercentageDialog(){
        View percentageView = LayoutInflater.from(activity).inflate(R.layout.percentage_scroller, null);
        // 10 dp is converted to pixels with the screen density, so a density of 2.0 gives 20 px of
        // padding at top and bottom.
        float marginInDp = 10;
        float density = activity.getResources().getDisplayMetrics().density;
        int marginInPixels = (int) (marginInDp * density);
        percentageView.setPadding(0, marginInPixels, 0, marginInPixels);
        // The dialog has no buttons: each scroller change is stored on the log and shown on the
        // label at once, so closing the dialog keeps the last value.
        PercentageScrollerController percentageScrollerController =
                new PercentageScrollerController(percentageView,
                        progresslog.getProgress(),
                        minMaxProgressProvider.getMinProgress(progresslog),
                        minMaxProgressProvider.getMaxProgress(progresslog),
                        new PercentageScrollerController.OnPercentageChangedListener() {
                    @Override
                    public void onPercentageChanged(int percentage) {
                        progresslog.setProgress(percentage);
                        progress.setText(progresslog.getProgress() + "%");
                    }
                });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(percentageView);
        alertDialog.show();
    }

    @Override
    protected EditText getFirstField() {
        return commentsEditText;
    }

    private String getFormattedDate(){
        try {
            // A day that does not parse leaves the date blank instead of failing.
            return DATE_FORMAT.format(DAY_FORMAT.parse(String.valueOf(progresslog.getDay())));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    protected String getEntryTypeTitle(){
        return null;
    }

    /**
     * Supplies the lowest and highest percentage the scroller may set for a given log.
     */
    public interface MinMaxProgressProvider {
        int getMinProgress(Progresslog progresslog);
        int getMaxProgress(Progresslog progresslog);
    }
}
