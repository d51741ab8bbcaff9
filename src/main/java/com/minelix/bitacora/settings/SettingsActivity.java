/*
 * Settings screen that wires click handlers onto its views for theme choice, organization editing,
 * logout, and the privacy and terms pages. The base MenuItemActivity gets its layout, title and
 * subtitle from the overrides here. Logging out closes the shared session, whose listeners are
 * notified, and ends the email login with the push notification library. The organization page
 * opens in an external viewer with the session token and a locale in the URL, while the privacy
 * and terms pages open in a custom tab.
 */
package com.minelix.bitacora.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.menu.MenuItemActivity;
import com.onesignal.OneSignal;

import java.util.Locale;

public class SettingsActivity extends MenuItemActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                darkModeDialog(view);
            }
        });

        findViewById(R.id.org).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditOrganization();
            }
        });


        findViewById(R.id.settings_log_out).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The screen does not navigate itself; anything reacting to logout does so through
                // the session's state listeners.
                Bitacora.session.close();
                OneSignal.logoutEmail();
            }
        });

        findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy();
            }
        });
        findViewById(R.id.settings_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService();
            }
        });
    }

    public void darkModeDialog(View view) {
        AlertDialog.Builder darkMode = new AlertDialog.Builder(this);
        darkMode.setTitle(getString(R.string.theme_dialog_title));
        darkMode.setMessage(R.string.theme_dialog_message);

        // Positive maps to dark, neutral to light and negative to following the system;
        // setDefaultNightMode applies app-wide and recreates started activities.
        darkMode.setPositiveButton(R.string.theme_dialog_dark, (dialog, which) -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        });

        darkMode.setNeutralButton(R.string.theme_dialog_light, (dialog, which) -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        });

        darkMode.setNegativeButton(R.string.theme_dialog_system, (dialog, which) -> {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        });

        darkMode.create().show();
    }

    private void sendReport() {

    }

    @Override
    protected String getTitleText() {
        return getString(R.string.settings);
    }

    @Override
    protected String getSubTitleText() {
        return getString(R.string.sub_title_settings);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_settings;
    }

    private void openPrivacyPolicy() {
        openUrl("https://app.fieldlog.example/#/privacy-policy");
    }

    private void openTermsOfService() {
        openUrl("https://app.fieldlog.example/#/terms-service");
    }

    private void openEditOrganization() {
        // Only the language code is compared, so a device set to Brazilian Portuguese gives "pt"
        // and gets the Spanish locale.
        String currentLanguage = Locale.getDefault().getLanguage();
        String token = Bitacora.session.getToken();

        if (currentLanguage.equals("es") || currentLanguage.equals("pt")) {
            // The token is encoded so characters such as '&' or '=' in it cannot split the query;
            // this page opens through ACTION_VIEW rather than a custom tab.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.fieldlog.example/#/auth?token=" + Uri.encode(token) + "&url=/organizations&locale=es")));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.fieldlog.example/#/auth?token=" + Uri.encode(token) + "&url=/organizations&locale=en")));
        }
    }

    /**
     * Builds a default custom tab with no toolbar colour or other options and opens the URL in it.
     */
    private void openUrl(String url) {
        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
        CustomTabsIntent tab = customTabsIntent.build();
        tab.launchUrl(this, Uri.parse(url));
    }
}
