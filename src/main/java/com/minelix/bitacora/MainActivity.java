package com.minelix.bitacora;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.minelix.bitacora.carousel.CarouselDialogFragment;

/**
 * Launcher. Shows the intro carousel until it has been finished once (default preference
 * "carouselShown", written by CarouselDialogFragment), and after that goes straight to
 * WelcomeActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read by CarouselDialogFragment, which hides it while the carousel is shown.
     */
    public static ActionBar actionBar;

    final String welcomeScreenShownPref = "carouselShown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(welcomeScreenShownPref, false)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            // The carousel fills the window. Its last page starts WelcomeActivity and finishes
            // this activity. A recreated activity gets the fragment back from its saved state.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CarouselDialogFragment())
                    .commit();
        }
    }
}
