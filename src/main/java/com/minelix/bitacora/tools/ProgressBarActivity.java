/*
 * Provides a test screen for tuning a ProgressBar view. Each setup method shows one current
 * property in a TextView and attaches one shared click listener to that row's buttons. The
 * listener tells the buttons apart by identity, updates the bar, then calls its setup method again
 * to refresh the text. onCreate must find the bar before any setup runs, since every setup reads
 * from it.
 */
package com.minelix.bitacora.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.minelix.bitacora.R;
import com.minelix.bitacora.util.ProgressBar;

import java.util.Random;

public class ProgressBarActivity extends AppCompatActivity {

    /**
     * Found in onCreate; all listeners read and write this one view.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_bar);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        setupSeparation();
        setupPeriod();
        setupGrowth();
        setupProgress();
    }

    private void setupSeparation() {
        ((TextView) findViewById(R.id.progressbar_separation))
                .setText(String.valueOf(progressBar.getSeparationScaleX()));
        // Final so the listener can compare the clicked view with it.
        final View minus = findViewById(R.id.progressbar_separation_minus);
        final View plus = findViewById(R.id.progressbar_separation_plus);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float separation = progressBar.getSeparationScaleX();
                // Steps are taken in rounded integer hundredths, so each click moves the value by 0.05.
                // For example, 0.30 becomes 30, then 35, then 0.35.
                int iSep = Math.round(separation * 100);
                iSep += (minus == v ? -1 : 1) * 5;
                float newSeparation = (float) iSep / 100f;
                progressBar.setSeparationScaleX(newSeparation);
                // Rerunning setup refreshes the label and sets a new listener of the same kind,
                // replacing the previous one on both buttons.
                setupSeparation();
            }
        };
        minus.setOnClickListener(onClickListener);
        plus.setOnClickListener(onClickListener);
    }

    private void setupPeriod() {
        ((TextView) findViewById(R.id.progressbar_period))
                .setText(String.valueOf(progressBar.getAnimationDuration()));
        final View minus = findViewById(R.id.progressbar_period_minus);
        final View plus = findViewById(R.id.progressbar_period_plus);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same 0.05 step as separation: a duration of 1.5 becomes 150, then 155
                // on plus, giving 1.55, while minus gives 1.45.
                float period = progressBar.getAnimationDuration();
                int iPer = Math.round(period * 100);
                iPer += (minus == v ? -1 : 1) * 5;
                float newPeriod = (float) iPer / 100f;
                progressBar.setAnimationDuration(newPeriod);
                setupPeriod();
            }
        };
        minus.setOnClickListener(onClickListener);
        plus.setOnClickListener(onClickListener);
    }

    private void setupGrowth() {
        ((TextView) findViewById(R.id.progressbar_growth))
                .setText(String.valueOf(progressBar.getPulseScale()));
        final View minus = findViewById(R.id.progressbar_growth_minus);
        final View plus = findViewById(R.id.progressbar_growth_plus);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pulse scale steps the same way, e.g. 1.0 becomes 0.95 on minus or 1.05 on plus.
                float growth = progressBar.getPulseScale();
                int iGrowth = Math.round(growth * 100);
                iGrowth += (minus == v ? -1 : 1) * 5;
                float newGrowth = (float) iGrowth / 100f;
                progressBar.setPulseScale(newGrowth);
                setupGrowth();
            }
        };
        minus.setOnClickListener(onClickListener);
        plus.setOnClickListener(onClickListener);
    }

    private void setupProgress() {
        ((TextView) findViewById(R.id.progressbar_progress))
                .setText(String.valueOf(progressBar.getLoadProgress()));
        final View zero = findViewById(R.id.progressbar_progress_0);
        final View minus = findViewById(R.id.progressbar_progress_minus);
        final View plus = findViewById(R.id.progressbar_progress_plus);
        View hundred = findViewById(R.id.progressbar_progress_100);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last branch is reached only by the hundred button, the fourth view given
                // this listener.
                if (zero == v) {
                    progressBar.setLoadProgress(0);
                } else if (minus == v) {
                    // nextInt(33) gives a value from 0 to 32, so a click can leave the progress
                    // unchanged; e.g. 50 with 12 drawn becomes 38. The result is passed on without
                    // clamping here.
                    int rand = new Random().nextInt(33);
                    progressBar.setLoadProgress(progressBar.getLoadProgress() - rand);
                } else if (plus == v) {
                    int rand = new Random().nextInt(33);
                    progressBar.setLoadProgress(progressBar.getLoadProgress() + rand);
                } else {
                    progressBar.setLoadProgress(100);
                }
                setupProgress();
            }
        };
        zero.setOnClickListener(onClickListener);
        minus.setOnClickListener(onClickListener);
        plus.setOnClickListener(onClickListener);
        hundred.setOnClickListener(onClickListener);
    }
}
