/*
 * Turns the add and subtract views of a percentage scroller into press-and-hold steppers that keep
 * the value within min and max. A touch down schedules a repeating step on Bitacora.handler. Each
 * step moves the value by one, clamps it, reports real changes to the listener and shortens the
 * delay, and lifting or cancelling the touch ends the repeat. setPercentage only updates the value
 * and the text, without reporting or clamping, and the constructor uses it to show the starting
 * value.
 */
package com.minelix.bitacora.project.progress;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;

public class PercentageScrollerController {

    private View view;
    private TextView progressTextView;
    private int percentage;
    private int min, max;
    private OnPercentageChangedListener onPercentageChangedListener;
    /**
     * State of the current press: the pending step, its direction (+1 or -1), the delay before the
     * next repeat, and whether a step has run yet.
     */
    private Runnable addStepRunnable;
    private int currentDirection;
    private int delayForNextStep;
    private boolean didAddFirstStep;

    public PercentageScrollerController(View view, int initialPercentage, int min, int max,
                                        OnPercentageChangedListener onPercentageChangedListener){
        this.view = view;
        this.onPercentageChangedListener = onPercentageChangedListener;
        this.min = min;
        this.max = max;
        progressTextView = (TextView) view.findViewById(R.id.percentage_scroller_text);
        setupChangeProgressButtons();
        setPercentage(initialPercentage);
    }

    private void setupChangeProgressButtons(){
        final View add = view.findViewById(R.id.percentage_scroller_add);
        View subtract = view.findViewById(R.id.percentage_scroller_subtract);
        View.OnTouchListener changeProgressListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                            // A new press first removes any step still pending from an earlier
                            // press, so the earlier press stops repeating.
                            if(addStepRunnable != null){
                                Bitacora.handler.removeCallbacks(addStepRunnable);
                            }
                            delayForNextStep = 80;
                            currentDirection = v == add ? 1 : -1;
                            didAddFirstStep = false;
                            // Repeats while held, shortening the delay between steps down to 16 ms
                            addStepRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (PercentageScrollerController.this) {
                                        if(addStepRunnable != null){
                                            didAddFirstStep = true;
                                            int result = percentage + currentDirection;
                                            // The step repeats only while the unclamped result
                                            // stays strictly inside the range: from 99 with max
                                            // 100, adding gives 100, which is set but not
                                            // repeated.
                                            if (result > min && result < max) {
                                                Bitacora.handler.postDelayed(addStepRunnable, delayForNextStep);
                                            }
                                            // Clamping keeps the value in range; at 100 with max
                                            // 100, the result 101 becomes 100 again and, being
                                            // unchanged, is not reported.
                                            int minMaxResult = Math.max(min, result);
                                            minMaxResult = Math.min(max, minMaxResult);
                                            setPercentageAndReport(minMaxResult);
                                            // The first repeat waits 80 ms and each later one
                                            // waits 5 ms less, down to 16 ms.
                                            delayForNextStep -= 5;
                                            if (delayForNextStep < 16) {
                                                delayForNextStep = 16;
                                            }
                                        }
                                    }
                                }
                            };
                            Bitacora.handler.postDelayed(addStepRunnable, 150);
                        }
                        else if(event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                            synchronized (PercentageScrollerController.this){
                                if(addStepRunnable != null){
                                    // A release within 150 ms still applies exactly one step. The
                                    // repeat that step posts is removed with the pending one.
                                    if(!didAddFirstStep) {
                                        addStepRunnable.run();
                                    }
                                    Bitacora.handler.removeCallbacks(addStepRunnable);
                                }
                                addStepRunnable = null;
                            }
                        }
                        // Consuming every event, including the down, keeps the rest of the gesture
                        // coming to this listener, so the up or cancel is seen.
                        return true;
                    }
                };
        add.setOnTouchListener(changeProgressListener);
        subtract.setOnTouchListener(changeProgressListener);
    }

    private void setPercentageAndReport(int newPercentage){
        // Only a real change is reported, so clamping at a bound does not call the listener again.
        if(this.percentage != newPercentage){
            setPercentage(newPercentage);
            onPercentageChangedListener.onPercentageChanged(newPercentage);
        }
    }

    public void setPercentage(int percentage){
        this.percentage = percentage;
        progressTextView.setText(percentage + "%");
    }

    public interface OnPercentageChangedListener{
        void onPercentageChanged(int newPercentage);
    }
}
