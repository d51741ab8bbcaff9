package com.minelix.bitacora.project.entry.recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

import com.minelix.bitacora.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records microphone audio to an AMR-NB file in the app folder. Only one recording runs at a time,
 * guarded by isRecording.
 */
public class MicRecorder {

    // The minimum duration to register a recording, any shorter than this we will delete the file.
    public static final long MIN_RECORDING_TIME = 1000L;

    MediaRecorder recorder;
    long timeAtStart;
    File output;
    boolean isRecording;
    Context context;

    public MicRecorder(Context context) {
        this.context = context;
    }

    public void start() {
        if (!isRecording) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs the output format set before the output file and encoder, and
            // all of them before prepare().
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            prepareOutput();
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                recorder.prepare();
                // Stamped just before start() so the minimum-duration check in stop() measures from
                // here.
                timeAtStart = System.currentTimeMillis();
                recorder.start();
                isRecording = true;
            } catch (IOException | RuntimeException e) {
                // No recording then (storage or microphone unavailable); the recorder is freed.
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Stops the recording and returns a uri for the recorded file.
     * @param cancel if true, the saved file will be deleted instead.
     * @return the URI for the recorded file, or null if the file was deleted.
     */
    public Uri stop(boolean cancel) {
        Uri uri = null;
        if (isRecording) {
            boolean hasErrored = false;
            try {
                // MediaRecorder.stop() throws a RuntimeException if no valid audio was captured.
                // The file is then deleted below.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                hasErrored = true;
            }
            // Released whatever stop() did, because start() builds a new recorder each time.
            recorder.release();
            recorder = null;
            uri = Uri.fromFile(output);
            // Example: stopping 800 ms after start is under 1000 ms, so the file is deleted and
            // null is returned.
            if ((System.currentTimeMillis() - timeAtStart) < MIN_RECORDING_TIME
                    || cancel || hasErrored) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
                uri = null;
            }
            output = null;
            isRecording = false;
        }
        return uri;
    }

    public boolean isRecording() {
        return isRecording;
    }

    private void prepareOutput() {
        // Names have one-second resolution, so recordings started within the same second share a
        // path.
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        filename += ".amr";
        output = new File(StorageHelper.getAppFolder(context), filename);
    }
}
