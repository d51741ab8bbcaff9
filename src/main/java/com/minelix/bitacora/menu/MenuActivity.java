package com.minelix.bitacora.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minelix.bitacora.R;
import com.minelix.bitacora.organization.OrgsActivity;
import com.minelix.bitacora.reports.ReportsActivity;
import com.minelix.bitacora.settings.SettingsActivity;

/**
 * The app menu, opened from the day log's dots. Each row opens its screen, which comes back here
 * on back.
 */
public class MenuActivity extends MenuItemActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupItem(R.id.menu_reports, ReportsActivity.class);
        setupItem(R.id.menu_organizations, OrgsActivity.class);
        setupItem(R.id.menu_settings, SettingsActivity.class);
    }

    private void setupItem(int viewId, final Class<? extends MenuItemActivity> activityClass) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, activityClass));
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // ProjectLogActivity opens the menu with enter_left and exit_right. Leaving runs the
        // same slide backwards: the menu goes out to the left and the day log comes in from the
        // right.
        overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_menu;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.menu_title);
    }

    @Override
    protected String getSubTitleText() {
        return getString(R.string.menu_sub_title);
    }
}
