/*
 * Base screen for one project log day, with a shared header holding back, day selector, submit and
 * new buttons. A subclass calls setContentView with a layout containing those header views, which
 * wires them, and then implements the two button actions and isReadyToSubmit. The chosen day is
 * written to the field, the global configuration and EditProjectEntryHelper together so they stay
 * in step. A location client is created in onCreate for subclasses to use.
 */
package com.minelix.bitacora.project;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.util.DayComboController;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

abstract public class ProjectLogDayDetailsActivity extends AppCompatActivity {

    protected DayComboController dayComboController;
    /**
     * The day currently chosen in the header, first read from the configuration when the content
     * view is set.
     */
    protected int day;
    protected FusedLocationProviderClient mFusedLocationClient;
    protected View submitButton;
    protected View newButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is available to subclass code running after super.onCreate.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Header setup is tied to layout inflation: every layout passed here must contain the back,
     * submit and new button views, or findViewById returns null and setup throws.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupBackButton();
        setupDayCombo();
        setupSubmitButton();
        setupNewButton();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation with a fade out; the call has to follow super.finish
        // to apply to this transition.
        overridePendingTransition(R.anim.none, android.R.anim.fade_out);
    }

    // Setups

    private void setupBackButton() {
        findViewById(R.id.project_log_day_details_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The listener updates the field, the configuration and the entry edit helper on each change,
     * so the selection is shared beyond this screen.
     */
    private void setupDayCombo() {
        day = Bitacora.configuration.getDay();
        dayComboController = new DayComboController();
        ViewGroup dayCombo = findViewById(R.id.project_log_day_details_header_day_combo);
        dayComboController.setupDayCombo(dayCombo, new DayComboController.OnDayChangedListener() {
            @Override
            public void dayComboDidChangeDay(DayComboController dayComboController, int day) {
                ProjectLogDayDetailsActivity.this.day = day;
                Bitacora.configuration.setDay(day);
                EditProjectEntryHelper.setUpdateDay(day);
            }
        });
        // Shows the stored day once the combo and its listener are set up.
        dayComboController.setDay(day);
    }

    private void setupSubmitButton() {
        submitButton = findViewById(R.id.project_log_day_details_header_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitButtonPressed();
            }
        });
    }

    private void setupNewButton() {
        newButton = findViewById(R.id.project_log_day_details_header_new_button);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newButtonPressed();
            }
        });
    }

    // Actions

    abstract public void submitButtonPressed();

    /**
     * Subclasses call this when input changes, and with the base isReadyToSubmit the button stays
     * disabled.
     */
    public void checkSubmitButtonEnabledState() {
        submitButton.setEnabled(isReadyToSubmit());
    }

    abstract public void newButtonPressed();

    /**
     * Returns true when a permission request was started, so the caller should wait for the
     * result. Returns false when fine location is already granted. The request is sent with code
     * 0.
     */
    public boolean checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                0);
        return true;
    }

    // Queries

    protected boolean isReadyToSubmit() {
        // The default keeps submit disabled until a subclass overrides this with its own readiness
        // check.
        return false;
    }

}
