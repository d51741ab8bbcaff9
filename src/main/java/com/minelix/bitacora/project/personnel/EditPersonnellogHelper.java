/*
 * Builds and drives the personnel fields of the entry edit screen for one Personnellog.
 * adaptEntryTypeFields inflates the layout, fills it from the model and picks the mode. The hours
 * label switches between a single hours field and entrance/exit time pickers, and the field order
 * given to setupFlow changes with that mode. Edits return to the model through
 * saveEditTextContentsToModel and the time picker callback: hours are stored as minutes and salary
 * as a long with two decimals. Salary suggestions are queried per project and worker name, and
 * they are rebuilt whenever either of those changes.
 */
package com.minelix.bitacora.project.personnel;

import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.EntryFieldSuggestionsCursorProvider;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.util.DecimalInputFilter;
import com.minelix.bitacora.util.DecimalLongConverter;
import com.minelix.bitacora.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EditPersonnellogHelper extends EditProjectEntryHelper {

    Personnellog personnellog;

    TextView hoursLabel;
    AutoCompleteTextView name;
    EditText hours;
    TextView entrance;
    TextView exit;
    AutoCompleteTextView salary;
    TextView paymentStatus;

    /**
     * One converter and one input filter, both set to 2 decimals, are shared by the hours and
     * salary fields.
     */
    DecimalLongConverter twoDecimalsLongConverter =
            new DecimalLongConverter(2);
    DecimalInputFilter twoDecimalsInputFilter =
            new DecimalInputFilter(2);

    public EditPersonnellogHelper(BaseEditProjectEntryActivity activity, View editView,
                                  Personnellog personnellog) {
        super(activity, editView, personnellog);

        this.personnellog = personnellog;
    }

    @Override
    public String getEntryTypeTitle() {
        return activity.getString(R.string.personnel).toUpperCase();
    }

    @Override
    public void adaptEntryTypeHeader() {

    }

    @Override
    public void adaptEntryTypeFields() {
        View editPersonnelView = LayoutInflater.from(activity)
                .inflate(R.layout.edit_personnel, fieldsLayout, false);
        fieldsLayout.addView(editPersonnelView);

        adaptCommonEntryTypeFields(editPersonnelView);

        name = editPersonnelView.findViewById(R.id.edit_personnel_name);
        name.setText(personnellog.getName());
        setAutocompleteAdapter(name, "ext.name",
                personnellog.getExtensionTable());

        hoursLabel = editPersonnelView.findViewById(R.id.edit_personnel_hours_label);
        // The label works only while the entry is editable. Each tap flips the model's hours flag
        // and switches the layout with animation.
        hoursLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditable) {
                    personnellog.setIsHours(!personnellog.isHours());

                    if (personnellog.isHours()) {
                        setForHours(true);
                    }
                    else {
                        setForEntranceExit(true);
                    }
                }
            }
        });

        hours = editPersonnelView.findViewById(R.id.edit_personnel_hours);
        hours.setFilters(new InputFilter[]{twoDecimalsInputFilter});
        // Minutes become hundredths of an hour, with integer truncation. For example, 90 minutes
        // gives 150 (1.50 hours), and 100 minutes gives 166.
        long hoursValue = personnellog.getMinutes() * 100 / 60;
        hours.setText(twoDecimalsLongConverter.getString(hoursValue));

        entrance = editPersonnelView.findViewById(R.id.edit_personnel_entrance);
        entrance.setText(TimeUtils.getString(personnellog.getEntrance()));

        exit = editPersonnelView.findViewById(R.id.edit_personnel_exit);
        exit.setText(TimeUtils.getString(personnellog.getExit()));

        salary = editPersonnelView.findViewById(R.id.edit_personnel_salary);
        salary.setFilters(new InputFilter[]{twoDecimalsInputFilter});
        salary.setText(twoDecimalsLongConverter.getString(personnellog.getSalary()));
        // Salary and payment status are hidden, but the salary adapter is still set up and
        // refreshed.
        salary.setVisibility(View.GONE);
        setSalaryAutocompleteAdapter();

        paymentStatus = editPersonnelView.findViewById(R.id.edit_personnel_payment_status);
        paymentStatus.setVisibility(View.GONE);

        commentsAttachments.setImageResource(R.drawable.attachment_blue);

        themedColoredViews.add(hoursLabel);
        themedColoredViews.add(paymentStatus);

        showAsDisabledIfNotEditable(entrance);
        showAsDisabledIfNotEditable(exit);
        showAsDisabledIfNotEditable(paymentStatus);

        // Name and project are the required fields.
        requiredFields = new ArrayList<>();
        requiredFields.add(name);
        requiredFields.add(projectName);

        setupEntranceExitFields();

        // The starting mode comes from the model and is applied without animation.
        if (personnellog.isHours()) {
            setForHours(false);
        }
        else {
            setForEntranceExit(false);
        }

        setupNewEntryMarkableAutocompleteText(name);
        // Any change to the name moves the activity's tutorial to step 1.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.setTutorialStep(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setForEntranceExit(boolean animate) {
        hoursLabel.setText(R.string.hours_label_24);
        hours.setVisibility(View.GONE);
        entrance.setVisibility(View.VISIBLE);
        exit.setVisibility(View.VISIBLE);
        setupFlow(true, animate);
    }

    private void setForHours(boolean animate) {
        hoursLabel.setText(R.string.hours_label_hours);
        hours.setVisibility(View.VISIBLE);
        // The entrance view is made invisible, so it still keeps its layout space, while the exit
        // view is removed from the layout.
        entrance.setVisibility(View.INVISIBLE);
        exit.setVisibility(View.GONE);
        setupFlow(false, animate);
    }

    /**
     * Lists the fields in order as one group for the inherited setupFlow. Hours mode swaps the
     * entrance and exit fields for the single hours field.
     */
    private void setupFlow(boolean entranceExit, boolean animate) {
        View[] views;

        if (entranceExit) {
            views = new View[]{name, hoursLabel, entrance, exit,
                    projectName, sublocation, comments, tagsContainer};
        }
        else {
            views = new View[]{name, hoursLabel, hours, projectName,
                    sublocation, comments, tagsContainer};
        }

        setupFlow(new View[][]{views}, animate);
    }

    private void setupEntranceExitFields() {
        // A time picker opens when an entrance or exit field gains focus, but only while editable.
        // Both fields are also disabled when the entry is not editable.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (isEditable && hasFocus) {
                    showTimePicker((TextView) view);
                }
            }
        };

        entrance.setOnFocusChangeListener(focusChangeListener);
        exit.setOnFocusChangeListener(focusChangeListener);

        entrance.setEnabled(isEditable);
        exit.setEnabled(isEditable);
    }

    private void showTimePicker(final TextView textView) {
        hideKeyboard();

        // The picker starts at the time currently shown, as parsed by TimeUtils. It opens in
        // 12-hour mode because is24HourView is false.
        int[] hourAndMinute = TimeUtils.hourAndMinute(String.valueOf(textView.getText()));

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                boolean entranceGreaterThanExit = false;

                String newTime = TimeUtils.getString(hourOfDay, minute);

                if (textView == entrance) {
                    String exitStr = String.valueOf(exit.getText());
                    // A new entrance is accepted only if the exit is not yet a valid time or
                    // getOrder(newTime, exit) is non-negative. It is stored as minutes through
                    // TimeUtils.minutes. Otherwise nothing changes and a toast is shown.
                    if (!TimeUtils.isValidString(exitStr) ||
                            TimeUtils.getOrder(newTime, exitStr) >= 0) {
                        textView.setText(newTime);
                        personnellog.setEntrance(
                                TimeUtils.minutes(TimeUtils.getString(hourOfDay, minute)));
                    }
                    else {
                        entranceGreaterThanExit = true;
                    }
                }
                else if (textView == exit) {
                    String enranceStr = String.valueOf(entrance.getText());
                    // This applies the same check to a new exit, with the entrance as the first
                    // argument.
                    if (!TimeUtils.isValidString(enranceStr) ||
                            TimeUtils.getOrder(enranceStr, newTime) >= 0) {
                        textView.setText(newTime);
                        personnellog.setExit(
                                TimeUtils.minutes(TimeUtils.getString(hourOfDay, minute)));
                    }
                    else {
                        entranceGreaterThanExit = true;
                    }
                }

                if (entranceGreaterThanExit) {
                    Toast.makeText(textView.getContext(), R.string.entrance_after_exit,
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // After an entrance is set, the group after the exit's group is made visible
                    // before focus moves on.
                    if (textView == entrance) {
                        getNextViewAndEnsureItsGroupVisibility(exit,
                                getViewGroupIndex(exit).groupIndex + 1);
                    }
                    moveToNextView(textView);
                }
            }
        };

        new TimePickerDialog(textView.getContext(), timeSetListener,
                hourAndMinute[0], hourAndMinute[1], false).show();
    }

    private void setSalaryAutocompleteAdapter() {
        // The Project is built from the model's project id and name. Salary suggestions are then
        // narrowed with ext.name = the current worker name.
        Project project = new Project(personnellog.getProjectId(), personnellog.getProjectName());

        ProjectEntryTable.SqlFieldQueryOptions options =
                getSuggestionsOptionsForProject(project, "salary");
        options.extraQuery = "ext.name =? ";
        ArrayList<String> extraArgs = new ArrayList<>();
        extraArgs.add(personnellog.getName());
        options.extraArgs = extraArgs;

        ArrayList<ProjectEntryExtensionTable> extensionTables = new ArrayList<>();
        extensionTables.add(personnellog.getExtensionTable());

        EntryFieldSuggestionsCursorProvider cursorProvider =
                new EntryFieldSuggestionsCursorProvider(options, extensionTables);
        CursorAutocompleteAdapter.Options adapterOptions = new CursorAutocompleteAdapter.Options();
        adapterOptions.decimalLongConverter = twoDecimalsLongConverter;

        // The adapter key is "project_name_salary". addExtraItems matches this key, building it
        // from personnellog.getProjectName().
        setAutocompleteAdapter(salary, project.getName() + "_" + personnellog.getName() + "_salary",
                cursorProvider, adapterOptions);
    }

    @Override
    protected EditText getFirstField() {
        return name;
    }

    @Override
    protected boolean doesViewHaveContent(View view) {
        boolean hasContent = super.doesViewHaveContent(view);
        // Entrance and exit count as having content together: text in either one marks both as
        // filled.
        return hasContent || ((view == entrance || view == exit) &&
                (entrance.getText().length() > 0 || exit.getText().length() > 0));
    }

    @Override
    protected void saveEditTextContentsToModel(EditText editText, String editTextCurrentText) {
        super.saveEditTextContentsToModel(editText, editTextCurrentText);

        if (editText == name) {
            personnellog.setName(editTextCurrentText);
        }
        else if (editText == salary) {
            personnellog.setSalary(twoDecimalsLongConverter.getLong(editTextCurrentText));
        }
        else if (editText == hours) {
            // The hours text is turned back into minutes. For example, 150 gives 90, while 166
            // gives 99, so 100 minutes comes back as 99. A converter result of -1 is stored as -1,
            // and other results outside 0 to Integer.MAX_VALUE leave the model unchanged.
            long hours = twoDecimalsLongConverter.getLong(editTextCurrentText);
            long minutes = 60 * hours / 100;
            if (hours == -1L) {
                personnellog.setMinutes(-1);
            }
            else if (minutes < Integer.MAX_VALUE && minutes >= 0) {
                personnellog.setMinutes((int) minutes);
            }
        }

        // The salary suggestions depend on both the project and the name, so changing either one
        // rebuilds the adapter.
        if (editText == name || editText == projectName) {
            setSalaryAutocompleteAdapter();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);

        if (!hasFocus) {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;

                // When salary loses focus, its text is parsed and formatted again so it shows in
                // the converter's standard form.
                if (view == salary) {
                    long value = twoDecimalsLongConverter
                            .getLong(String.valueOf(editText.getText()));

                    editText.setText(twoDecimalsLongConverter.getString(value));
                }
            }
        }
    }

    @Override
    public void addExtraItems(ExtraItemsAutocompleteAdapter adapter,
                              EditProjectEntryHelper editProjectEntryHelper,
                              List<String> items) {
        super.addExtraItems(adapter, editProjectEntryHelper, items);

        String key = adapter.getKey();
        // The current name is offered among the name suggestions, and the current salary among the
        // salary suggestions.
        if (key.equals("ext.name")) {
            addExtraItem(items, personnellog.getName());
        }
        else if (key.equals(personnellog.getProjectName() + "_" + personnellog.getName() + "_salary")) {
            addExtraItem(items, twoDecimalsLongConverter.getString(personnellog.getSalary()));
        }
    }

    @Override
    protected int getThemeColor() {
        return ContextCompat.getColor(activity, R.color.bitacora_blue_3);
    }
}
