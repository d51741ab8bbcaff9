/*
 * A press-and-hold view that records an audio note. ACTION_DOWN posts a delayed runnable that
 * starts a MicRecorder, and releasing the press stops it. A kept recording becomes a Worklog with
 * one attachment, is saved, and a sync is started. The touch handlers and onDraw share isTouching,
 * the timestamps, radius and the colour fraction, and onDraw advances the ring animation from them
 * on every frame. startTouch must run before stopTouch has any effect, and setListener must be
 * called before a recording succeeds, because the success runnable calls the listener directly.
 */
package com.minelix.bitacora.project.entry.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.ColorInterpolator;
import com.minelix.bitacora.util.UriUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * A button used to record project entries by recording sounds immediately.
 */
public class ProjectEntryRecorderButton extends View {

    /**
     * The hosting Context must implement this interface. Without it, the delayed runnable never
     * starts the recorder, and no project or location is attached to the entry.
     */
    public interface ProjectEntryRecorderActivity {
        boolean checkLocationPermissions();
        boolean checkRecordAudioPermissions();
        Project getProject();
        double getLocLatitude();
        double getLocLongitude();
    }

    /**
     * Runs on Bitacora.handler ANIMATE_SUCCESS_TIME after a kept recording is released, right
     * after the entry has been handed to the saver.
     */
    public interface Listener {
        void onRecordingCreated();
    }

    /**
     * The radii are fractions multiplied by the mean of outerRadius and innerRadius in onDraw. At
     * EXPANDED_RADIUS the ring is drawn at 0.95 of that mean.
     */
    public static final float COLLAPSED_RADIUS = .2f;
    public static final float EXPANDED_RADIUS = .95f;
    public static final float SUCCESS_RADIUS = 1f;
    public static final long ANIMATE_EXPAND_TIME = 200L;
    public static final long ANIMATE_COLLAPSE_TIME = 200L;
    public static final long ANIMATE_COLOR_OFF_TIME = 200L;
    public static final long ANIMATE_COLOR_ON_TIME = 200L;
    public static final long ANIMATE_SUCCESS_TIME = 200L;
    /**
     * A tap released within this delay never starts the recorder, because stopTouch removes the
     * pending runnable first.
     */
    public static final long DELAY_PRE_START_RECORDING = 200L;

    boolean isTouching;
    /**
     * Field initialisers run after the View super constructor, so getContext() already returns the
     * constructor's context here.
     */
    MicRecorder recorder = new MicRecorder(getContext());
    int grayColor;
    int redColor;
    int greenColor;

    // Time tracking
    long timeAtTouchDown;
    long timeAtTouchUp;

    // Current frame/interpolation values
    ColorInterpolator colorInterpolator;
    /**
     * Fraction of the full ring size. onDraw keeps redrawing while it is above COLLAPSED_RADIUS,
     * even after the finger is lifted.
     */
    float radius = COLLAPSED_RADIUS;
    /**
     * Interpolation fraction from 0 to 1 between the interpolator's current colour and its target
     * colour.
     */
    float color;

    long lastDrawTime;
    long currentDrawTime;
    /**
     * Set only when stop() returned a URI. It selects the green pulse branches in stepRadius and
     * stepColor.
     */
    boolean didCreateProjectEntry;
    // These variables are used to verify that motion is still within a threshold
    float touchX;
    float touchY;
    Rect bounds = new Rect();

    /**
     * These initialisers run before the constructor bodies, so preparePaint can use them. The
     * stroke width is outer minus inner, and the stroke is centred on their mean, so at radius 1
     * it spans exactly from innerRadius to outerRadius.
     */
    float outerRadius = getResources().getDimensionPixelSize(R.dimen.record_circle_outer_radius);
    float innerRadius = getResources().getDimensionPixelSize(R.dimen.record_circle_inner_radius);
    Paint paint;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * All three constructors repeat the same setup, so any change must be made in each of them.
     */
    public ProjectEntryRecorderButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prepareStartRecordingRunnable();
        preparePaint();
        color = 0f;
        colorInterpolator = new ColorInterpolator();
        grayColor = 0xFF555555;
        redColor = ContextCompat.getColor(getContext(), R.color.bitacora_red_2);
        greenColor = ContextCompat.getColor(getContext(), R.color.bitacora_green_2);
        lastDrawTime = System.currentTimeMillis();
    }

    public ProjectEntryRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareStartRecordingRunnable();
        preparePaint();
        color = 0f;
        colorInterpolator = new ColorInterpolator();
        grayColor = 0xFF555555;
        redColor = ContextCompat.getColor(getContext(), R.color.bitacora_red_2);
        greenColor = ContextCompat.getColor(getContext(), R.color.bitacora_green_2);
        lastDrawTime = System.currentTimeMillis();
    }

    public ProjectEntryRecorderButton(Context context) {
        super(context);
        prepareStartRecordingRunnable();
        preparePaint();
        color = 0f;
        colorInterpolator = new ColorInterpolator();
        grayColor = 0xFF555555;
        redColor = ContextCompat.getColor(getContext(), R.color.bitacora_red_2);
        greenColor = ContextCompat.getColor(getContext(), R.color.bitacora_green_2);
        lastDrawTime = System.currentTimeMillis();
    }

    /**
     * A runnable that can be pre-created so that it doesn't need to be allocated in onTouch.
     */
    Runnable startRecording;
    /**
     * Runs on Bitacora.handler once the pre-start delay has passed. The recorder starts only when
     * the host implements the interface and both of its permission checks return false.
     */
    private void prepareStartRecordingRunnable() {
        startRecording = new Runnable() {
            @Override
            public void run() {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (getContext() instanceof ProjectEntryRecorderActivity) {
                    boolean hasNoRecordAudioPermissions = ((ProjectEntryRecorderActivity) getContext()).checkRecordAudioPermissions();
                    if( !hasNoRecordAudioPermissions && !((ProjectEntryRecorderActivity) getContext()).checkLocationPermissions()){
                        recorder.start();
                    }
                }
            }
        };
    }

    private void preparePaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerRadius - innerRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN always starts a new touch. Other events are ignored unless isTouching is
        // set, so after a drag cancel the rest of the gesture does nothing. Returning true keeps
        // the gesture's later events coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            startTouch();
        } else if (isTouching) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                stopTouch(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // If the user's movement is above a threshold, cancel the touch event.
                float dx = touchX - event.getX();
                float dy = touchY - event.getY();
                float distanceSquared = dx * dx + dy * dy;
                // The threshold is 100dp, compared in squared form to avoid a square root. At
                // density 2 that is 200px, so a squared distance above 40000 cancels.
                float maxDistance = getContext().getResources().getDisplayMetrics().density * 100;
                if (distanceSquared > maxDistance * maxDistance) {
                    cancelTouch();
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }
        return true;
    }

    public void startTouch() {
        isTouching = true;
        didCreateProjectEntry = false;
        timeAtTouchDown = System.currentTimeMillis();
        lastDrawTime = timeAtTouchDown;
        colorInterpolator.setCurrentColor(grayColor);
        colorInterpolator.setTargetColor(redColor);
        color = 0f;
        invalidate();
        // The pending runnable is removed first, so a repeated down event cannot queue two starts.
        Bitacora.handler.removeCallbacks(startRecording);
        Bitacora.handler.postDelayed(startRecording, DELAY_PRE_START_RECORDING);
    }

    public void stopTouch(boolean cancel) {
        if (isTouching) {
            Bitacora.handler.removeCallbacks(startRecording);
            // This is read before stop() because stop() clears the recording flag. The haptic buzz
            // for a discarded result then fires only if recording had actually begun.
            boolean wasRecording = recorder.isRecording();
            // Null when the press was cancelled, when it was shorter than
            // MicRecorder.MIN_RECORDING_TIME, or when the recorder failed to stop.
            final Uri uri = recorder.stop(cancel);
            if (uri != null) {
                didCreateProjectEntry = true;
                colorInterpolator.setCurrentColor(redColor);
                colorInterpolator.setTargetColor(greenColor);
                color = 0f;
                // Create project entry after animation to green finishes.
                Bitacora.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createProjectEntry(uri);
                        listener.onRecordingCreated();
                    }
                }, ANIMATE_SUCCESS_TIME);
            } else if (wasRecording) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            isTouching = false;
            // Starts the success window that stepRadius and stepColor measure against
            // ANIMATE_SUCCESS_TIME.
            timeAtTouchUp = System.currentTimeMillis();
        }
    }

    public void cancelTouch() {
        stopTouch(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Grow the clip bounds by how far the outer radius exceeds half the width
        int clipPad = (int) (outerRadius - getWidth() / 2);
        canvas.getClipBounds(bounds);
        bounds.inset(-clipPad, -clipPad);

        currentDrawTime = System.currentTimeMillis();
        // Drawing and invalidate() continue until the ring has collapsed. lastDrawTime is updated
        // on every frame, even an idle one, so each animation step uses only the time since the
        // previous frame.
        if (isTouching || radius > COLLAPSED_RADIUS) {
            // These are the full width and height; drawCircle halves them to find the centre.
            int cx = getWidth();
            int cy = getHeight();
            stepRadius();
            stepColor();
            paint.setColor(colorInterpolator.getInterpolatedColor(color));
            canvas.drawCircle(cx / 2, cy / 2, radius * (outerRadius + innerRadius) / 2, paint);
            invalidate();
        }
        lastDrawTime = currentDrawTime;
    }

    private void stepRadius() {
        if (isTouching) {
            if (currentDrawTime - timeAtTouchDown > 100) {
                // Expand circle (minimum touch down time is 100ms)
                radius = radius + (currentDrawTime - lastDrawTime) * 1f / ANIMATE_EXPAND_TIME
                        * (EXPANDED_RADIUS - COLLAPSED_RADIUS);
                radius = Math.min(EXPANDED_RADIUS, radius);
            }
        } else if (didCreateProjectEntry
                && currentDrawTime - timeAtTouchUp < ANIMATE_SUCCESS_TIME) {
            // Recording success, animate outward and back
            double k = (currentDrawTime - timeAtTouchUp) * 1f / ANIMATE_SUCCESS_TIME * 2 * Math.PI;
            // Cosine pulse around 0.975 with amplitude 0.025. At k=0 the radius is 0.95, at the
            // halfway point (k=π) it peaks at 1.0, and it returns to 0.95 when the window ends.
            radius = (float) ((SUCCESS_RADIUS + EXPANDED_RADIUS) / 2 - (SUCCESS_RADIUS - EXPANDED_RADIUS) / 2 * Math.cos(k));
        } else {
            // Retract circle
            radius = radius - (currentDrawTime - lastDrawTime) * 1f / ANIMATE_COLLAPSE_TIME
                    * (EXPANDED_RADIUS - COLLAPSED_RADIUS);
            // Shrinks at the same rate as the expansion, so a full collapse also takes about
            // 200ms.
            radius = Math.max(COLLAPSED_RADIUS, radius); // clamp radius to collapsed bound
        }
    }

    private void stepColor() {
        // Red fades in only while the recorder is really running. A hold blocked by the permission
        // checks stays grey.
        if (recorder.isRecording()) {
            // Turn on red
            color = color + (currentDrawTime - lastDrawTime) * 1f / ANIMATE_COLOR_ON_TIME;
            color = Math.min(1f, color);
        } else if (didCreateProjectEntry
                && currentDrawTime - timeAtTouchUp < ANIMATE_SUCCESS_TIME) {
            // Recording success, turn on green
            color = color + (currentDrawTime - lastDrawTime) * 1f / ANIMATE_SUCCESS_TIME;
            color = Math.min(1f, color);
        } else {
            // Runs once after the green pulse, because the current colour then becomes grey. The
            // interpolator is switched to grey-to-green with the fraction unchanged, so the ring
            // keeps showing green and then fades to grey as the fraction falls. After a cancel the
            // current colour is already grey from startTouch, so red simply fades back to grey.
            if (!isTouching && colorInterpolator.getCurrentColor() != grayColor) {
                // Transition to gray.
                colorInterpolator.setTargetColor(greenColor);
                colorInterpolator.setCurrentColor(grayColor);
            }
            // Turn off (from red or green)
            color = color - (currentDrawTime - lastDrawTime) * 1f / ANIMATE_COLOR_OFF_TIME;
            color = Math.max(0f, color);
        }
    }

    private void createProjectEntry(Uri uri) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Worklog log = new Worklog();
        log.setDay(Bitacora.configuration.getDay());
        log.setTitle(getContext().getString(R.string.audio_recording));
        if (getContext() instanceof ProjectEntryRecorderActivity) {
            Project project = ((ProjectEntryRecorderActivity) getContext()).getProject();
            // An id above zero is treated as an existing project. Otherwise only the placeholder
            // name "?" is set.
            if (project.getId() > 0) {
                // The project already exists, use its ID.
                log.setProjectId(project.getId());
            } else {
                // Use a placeholder project name.
                log.setProjectName("?");
            }
        }
        Attachment attachment = new Attachment();
        attachment.setLocalUri(uri);
        attachment.setName(UriUtils.getDisplayName(getContext(), uri));
        attachment.setDownloadDone(true);
        log.setAttachments(new Attachment[]{ attachment });
        // These casts lie outside the instanceof check. They hold whenever a recording exists,
        // since the start runnable only starts the recorder when the context implements the
        // interface.
        double locLongitude = ((ProjectEntryRecorderActivity) getContext()).getLocLongitude();
        double locLatitude = ((ProjectEntryRecorderActivity) getContext()).getLocLatitude();
        log.setLocLongitude(locLongitude);
        log.setLocLatitude(locLatitude);

        // The callback starts a sync when any entry was saved. It shows one message for a single
        // unsaved entry and a counted message for several.
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), log, new ProjectEntrySaver.Listener() {
            @Override
            public void didFinish(List<ProjectEntry> entries, List<ProjectEntry> unsavedEntries) {
                if (entries.size() > 0) {
                    SyncService.run(getContext());
                }
                if (unsavedEntries.size() > 0) {
                    // Show the number of entries that could not be saved.
                    if (unsavedEntries.size() == 1) {
                        AlertUtil.showMessage(getContext(), getContext().getString(R.string.unable_to_save_entry));
                    } else {
                        AlertUtil.showMessage(getContext(), getContext().getString(R.string.unable_to_save_entries, unsavedEntries.size()));
                    }
                }
            }
        }).save();
        // Logged as soon as save() has been called, whatever its outcome.
        mFirebaseAnalytics.logEvent("SAVE_NEW_AUDIOLOG",null);
    }

    Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isTouching() {
        return isTouching;
    }
}
