package com.minelix.bitacora.project.entry.open;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minelix.bitacora.R;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.DatePickerDialogWithToday;
import com.minelix.bitacora.util.DayUtils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Dialog-like fragment that edits a copy of an entry's open state: open or not, progressive or
 * not, and the end day, never before the start day. Done hands the copy to the activity; tapping
 * the background leaves without changes.
 */
public class EditOpenStateFragment extends Fragment {

    public interface OnOpenStateEditedListener {
        void onOpenStateEdited(OpenState openState, int code);
    }

    OpenState openState;
    int code;

    CompoundButton openView;
    CompoundButton progressiveView;
    View detailsView;
    TextView endDayView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        code = getArguments().getInt("code");
        // The argument is the entry's own state, so edits go to a copy until Done.
        openState = new OpenState();
        openState.copy((OpenState) getArguments().getParcelable("open_state"));

        return inflater.inflate(R.layout.fragment_edit_open_state, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AlertUtil.fixWidthOnFragmentDialog(view.findViewById(R.id.edit_open_state_cardview));

        openView = (CompoundButton) view.findViewById(R.id.edit_open_state_open);
        progressiveView = (CompoundButton) view.findViewById(R.id.edit_open_state_progressive);
        detailsView = view.findViewById(R.id.edit_open_state_details);
        endDayView = (TextView) view.findViewById(R.id.edit_open_state_end_day);

        openView.setChecked(openState.isOpen());
        openView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openState.setOpen(isChecked);
                adaptToOpenState();
            }
        });

        progressiveView.setChecked(openState.isProgressive());
        progressiveView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openState.setProgressive(isChecked);
            }
        });

        endDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentEndDayPicker();
            }
        });

        view.findViewById(R.id.edit_open_state_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity applies the copy to the entry and pops this fragment.
                ((OnOpenStateEditedListener) getActivity()).onOpenStateEdited(openState, code);
            }
        });

        // Tapping the background dismisses without changes.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        adaptToOpenState();
    }

    private void adaptToOpenState() {
        detailsView.setVisibility(openState.isOpen() ? View.VISIBLE : View.GONE);

        int endDay = openState.getEndDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(DayUtils.year(endDay), DayUtils.month(endDay) - 1, DayUtils.dayOfMonth(endDay));
        endDayView.setText(getString(R.string.open_entry_until, DateFormat.getDateInstance(DateFormat.FULL).format(calendar.getTime())));
    }

    private void presentEndDayPicker() {
        int endDay = openState.getEndDay();
        // DatePicker months are 0-based while day ints store months 1-12.
        DatePickerDialogWithToday dialog = new DatePickerDialogWithToday(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The Today button skips the picker's minimum, so the start day bounds it here too.
                openState.setEndDay(Math.max(DayUtils.day(year, month + 1, dayOfMonth), openState.getStartDay()));
                adaptToOpenState();
            }
        }, DayUtils.year(endDay), DayUtils.month(endDay) - 1, DayUtils.dayOfMonth(endDay));

        int startDay = openState.getStartDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(DayUtils.year(startDay), DayUtils.month(startDay) - 1, DayUtils.dayOfMonth(startDay), 0, 0, 0);
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        dialog.show();
    }
}
