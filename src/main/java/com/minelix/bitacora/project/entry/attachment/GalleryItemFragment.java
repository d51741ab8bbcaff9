/*
 * Shows one attachment as a gallery page. While an AttachmentDownloader host downloads it, the
 * page shows progress, pause or error states; once the file is there it becomes either a zoomable
 * image with a doodle layer on top or a tap-to-open label. Download reports arrive in
 * progressReport and end in adaptToAttachment, which for images runs adaptDoodle and then
 * adaptImage; from then on the doodle view copies the image view's center and scale on every
 * change. Taps and doodle touches post delayed toggle, show and hide overlay calls to a
 * GalleryActivity host through Bitacora.handler. The public doodle methods let the host enable,
 * edit, undo, redo, clear or roll back the drawing.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.util.KeyboardStatus;
import com.minelix.bitacora.util.ProgressBar;
import com.minelix.bitacora.util.UriUtils;
import com.minelix.bitacora.util.doodle.Doodle;
import com.minelix.bitacora.util.doodle.DoodleView;

public class GalleryItemFragment extends Fragment implements AttachmentDownloader.Listener {

    /**
     * Milliseconds, used for the alpha fades, the background TransitionDrawable and the delay
     * before the loaded image fades in, so these steps line up.
     */
    public static final int FADE_DURATION = 200;

    SubsamplingScaleImageView imageView;
    DoodleView doodleView;
    TextView name;
    TextView downloadDetails;
    View pausedView;
    View errorView;
    ProgressBar progressBar;
    Attachment attachment;
    /**
     * Snapshot taken by prepareReferenceDoodle and restored by cancelDoodle; it is null until
     * prepareReferenceDoodle has run once.
     */
    Doodle referenceDoodle;
    /**
     * Page index from the arguments, passed to GalleryActivity on registration and again when the
     * image is shown.
     */
    int position;
    /**
     * Set once a second finger lands on the doodle view and kept until the next single-finger
     * ACTION_DOWN, so the rest of that gesture still goes to the image view even after one finger
     * lifts.
     */
    boolean isDoodleViewTouchControllingImageView;

    KeyboardStatus keyboardStatus;

    /**
     * Kept as fields so removeCallbacks can cancel the exact instance that was posted earlier.
     */
    Runnable toggleOverlayRunnable;
    Runnable showOverlayRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both "attachment" and "position" must be in the arguments; without an arguments bundle
        // these calls throw.
        attachment = getArguments().getParcelable("attachment");
        position = getArguments().getInt("position");

        new AttachmentTable().syncS3TransferDetails(attachment, false);

        //WidgetInitialization
        imageView = view.findViewById(R.id.gallery_item_imageview);
        doodleView = view.findViewById(R.id.gallery_item_doodleview);
        progressBar = view.findViewById(R.id.gallery_item_progressbar);
        name = view.findViewById(R.id.gallery_item_name);
        errorView = view.findViewById(R.id.gallery_item_error);
        downloadDetails = view.findViewById(R.id.gallery_item_download_details);
        pausedView = view.findViewById(R.id.gallery_item_paused);

        // Every part starts invisible at alpha 0 with no animation, so each later showView fades
        // in from zero.
        progressBar.show();
        hideView(imageView, false);
        hideView(doodleView, false);
        hideView(name, false);
        hideView(errorView, false);
        hideView(pausedView, false);
        hideView(downloadDetails, false);

        if (attachment.isDownloadDone()) {
            // Deferred to a later handler message instead of run here; fixStartingImageViewScaling
            // skips its scaling while the image view still reports zero width or height.
            Bitacora.handler.post(new Runnable() {
                @Override
                public void run() {
                    adaptToAttachment(attachment);
                }
            });
        } else if (getActivity() instanceof AttachmentDownloader) {
            // A tap pauses or resumes the transfer only while it is unfinished; adaptToAttachment
            // later removes this listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!attachment.isDownloadDone())
                        ((AttachmentDownloader) getActivity()).togglePause(attachment);
                }
            });
            ((AttachmentDownloader) getActivity()).download(attachment, this);
        }

        // Whenever the page gains focus, the soft keyboard is closed.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        });

        setupOverlayTouchInterceptor(view);

        if (getActivity() instanceof GalleryActivity)
            ((GalleryActivity)getActivity()).registerGalleryItemFragment(this, position);

        keyboardStatus = new KeyboardStatus(getActivity());

        toggleOverlayRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof GalleryActivity)
                    ((GalleryActivity)getActivity()).toggleOverlay();
            }
        };
        showOverlayRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof GalleryActivity)
                    ((GalleryActivity)getActivity()).showOverlay();
            }
        };
    }

    /**
     * Single taps either close the keyboard or schedule an overlay toggle after 300 ms. A double
     * tap cancels that pending toggle, so a double-tap zoom does not also flip the overlay. The
     * touch listener feeds the detector and then still calls the view's own onTouchEvent, so
     * panning and zooming keep working.
     */
    private void setupOverlayTouchInterceptor(View view) {
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (keyboardStatus.isKeyboardVisible())
                    hideKeyboard();
                else {
                    Bitacora.handler.removeCallbacks(toggleOverlayRunnable);
                    // Removing first leaves at most one toggle pending, however fast the taps
                    // come.
                    Bitacora.handler.postDelayed(toggleOverlayRunnable, 300);
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Bitacora.handler.removeCallbacks(toggleOverlayRunnable);
                return super.onDoubleTap(e);
            }
        });

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return v.onTouchEvent(event);
            }
        };

        imageView.setOnTouchListener(onTouchListener);
        view.setOnTouchListener(onTouchListener);
    }

    /**
     * The extension is the last three characters of the name, or the whole name if it is shorter;
     * "photo.GIF" gives "GIF", which is compared ignoring case.
     */
    private void adaptToAttachment(Attachment attachment) {
        View view = getView();
        String ext = attachment.getName().toLowerCase();
        ext = attachment.getName().substring(Math.max(0, ext.length() - 3));
        // Quits if the view is gone, the fragment is detached, or a different Attachment instance
        // is passed (reference comparison).
        if (view == null || getActivity() == null || attachment != this.attachment)
            return;

        view.setOnClickListener(null);
        hideView(pausedView, true);
        hideView(downloadDetails, true);

        // GIFs take the generic-file path even when they are images. The doodle is set up before
        // the image so its touch handling is in place when the image loads.
        if (UriUtils.isImage(getContext(), attachment.getLocalUri()) && !("gif".equalsIgnoreCase(ext) )) {
            adaptDoodle(attachment);
            adaptImage(attachment);
        } else if (UriUtils.doesFileExist(getContext(), attachment.getLocalUri())) {
            adaptGenericFile(attachment);
        } else {
            // The local file is missing, so the error view is shown instead of content.
            Log.e("/*/*/*/*/*/*/*/*/*/*/", "adaptToAttachment-UriUtils");
            showError();
        }
    }

    private void adaptImage(Attachment attachment) {
        imageView.setVisibility(View.VISIBLE);
        // The same corrected uri is used both for display and for reading the dimensions in
        // fixStartingImageViewScaling.
        Uri uri = UriUtils.fixExifOrientation(getActivity(), attachment.getLocalUri());

        imageView.setImage(ImageSource.uri(uri));

        imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {}

            @Override
            public void onImageLoaded() {
                // The view can be destroyed before loading ends. Its background must be a
                // TransitionDrawable or the cast throws. The image and doodle fade in only after
                // the background transition of the same length has run.
                View view = getView();
                if (view != null) {
                    progressBar.hide();
                    ((TransitionDrawable) view.getBackground()).startTransition(FADE_DURATION);

                    doodleView.setCenter(imageView.getCenter());
                    doodleView.setScale(imageView.getScale());
                    Bitacora.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showView(imageView, true);
                            showView(doodleView, true);
                            FragmentActivity activity = getActivity();
                            if (activity instanceof GalleryActivity)
                                ((GalleryActivity) activity).setIsImageAtPosition(position);
                        }
                    }, FADE_DURATION);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {}

            @Override
            public void onImageLoadError(Exception e) {
                Log.e("/*/*/*/*/*/*/*/*/*/*/", "setOnImageEventListener-onImageLoadError");
                showError();
            }

            @Override
            public void onTileLoadError(Exception e) {}

            @Override
            public void onPreviewReleased() {}
        });

        // Every scale or center change, from pan or zoom, moves the doodle with it so strokes stay on
        // the same pixels.
        imageView.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                // Passes null because onCenterChanged reads the center and scale straight from
                // imageView.
                onCenterChanged(null, origin);
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                doodleView.setCenter(imageView.getCenter());
                doodleView.setScale(imageView.getScale());
            }
        });

        fixStartingImageViewScaling(uri);
    }

    /** Fixar la escala de la imagen para que ocupe todo el espacio posible */
    private void fixStartingImageViewScaling(Uri uri) {
        // Example: a 1000x2000 image in a 500x800 view gives imageRatio 2.0 > viewRatio 1.6, so
        // scale = 0.5, center (500,1000) and double-tap zoom 0.5. A 2000x1000 image gives 0.5 <
        // 1.6, so only the double-tap zoom becomes 800/1000 = 0.8 and the start scale is left to
        // the view.
        int[] imageDimensions = UriUtils.getImageDimensions(getActivity(), uri);

        final int width = imageView.getWidth();
        final int height = imageView.getHeight();

        if(imageDimensions != null) {
            // The doodle gets the image size whenever it could be read, even if the view has no
            // size yet.
            attachment.getDoodle().setWidth(imageDimensions[0]);
            attachment.getDoodle().setHeight(imageDimensions[1]);
        }

        if (imageDimensions != null && imageDimensions[0] > 0 && imageDimensions[1] > 0 && width > 0 && height > 0) {
            float imageRatio = imageDimensions[1] * 1f / imageDimensions[0];
            float viewRatio = height * 1f / width;

            if (imageRatio > viewRatio) {//Si el taño de la imagen es más alto que el taño de la vista, se escala según el ancho
                float scale = width * 1f / imageDimensions[0];
                // Integer division, so odd dimensions put the center half a pixel low.
                imageView.setScaleAndCenter(scale, new PointF(imageDimensions[0] / 2, imageDimensions[1] / 2));
                imageView.setDoubleTapZoomScale(scale);
            } else {
                imageView.setDoubleTapZoomScale(height * 1f/ imageDimensions[1]);
            }
        }
    }

    private void adaptGenericFile(Attachment attachment) {
        View view = getView();
        if (view != null) {
            progressBar.hide();

            ((TransitionDrawable) view.getBackground()).startTransition(FADE_DURATION);

            showView(name, true);
            // The label shows the open hint, a blank line and then the file name; tapping it hands
            // the attachment to AttachmentViewer.
            name.setText(getString(R.string.click_to_open) + "\n\n" + attachment.getName());

            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AttachmentViewer(getContext()).openAttachment(attachment);
                }
            });
        }
    }

    /**
     * The doodle starts disabled. A touch down hides the overlay and cancels any pending show, and
     * a touch up shows it again after 1000 ms. The listener always returns true, so the doodle
     * view consumes every touch.
     */
    private void adaptDoodle(final Attachment attachment) {
        doodleView.setEnabled(false);
        doodleView.setDoodle(attachment.getDoodle());

        doodleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (getActivity() instanceof GalleryActivity) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        Bitacora.handler.removeCallbacks(showOverlayRunnable);
                        ((GalleryActivity) getActivity()).hideOverlay();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        Bitacora.handler.postDelayed(showOverlayRunnable, 1000);
                    }
                }

                // A fresh single-finger touch starts a new gesture, so control goes back to
                // drawing.
                if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    isDoodleViewTouchControllingImageView = false;

                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || isDoodleViewTouchControllingImageView) {//Si se reconoce un segundo toque, redirigir todos los eventos a imageview que controles el cambio de scale
                    isDoodleViewTouchControllingImageView = true;
                    imageView.onTouchEvent(event);
                    doodleView.onTouchEvent(null);
                } else
                    doodleView.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Must run before cancelDoodle; otherwise cancelDoodle copies from a null reference.
     */
    public void prepareReferenceDoodle() {
        referenceDoodle = new Doodle();
        referenceDoodle.copy(doodleView.getDoodle());
    }

    public void cancelDoodle() {
        doodleView.getDoodle().copy(referenceDoodle);
        doodleView.invalidate();
    }

    public void clearDoodle() {
        doodleView.getDoodle().clear();
        doodleView.invalidate();
    }

    public void setDoodleFingerColor(int color) {
        doodleView.setCurrentFingerColor(color);
    }

    public void enableDoodle() {
        doodleView.setEnabled(true);
    }

    /**
     * The undo history is cleared on leaving edit mode, so undo and redo cannot reach back into a
     * finished session.
     */
    public void disableDoodle() {
        doodleView.getDoodle().clearUndoStack();
        doodleView.setEnabled(false);
    }

    public void undoDoodle() {
        doodleView.getDoodle().undo();
        doodleView.invalidate();
    }

    public void redoDoodle() {
        doodleView.getDoodle().redo();
        doodleView.invalidate();
    }

    private void showError() {
        progressBar.hide();
        showView(errorView, true);
    }

    private void showPause() {
        progressBar.hide();
        showView(pausedView, true);
    }

    /**
     * progress is a fraction: 0.42 becomes 42 on the bar. Any pause view is faded out because the
     * transfer is moving again.
     */
    private void showProgress(float progress, long bytesTotal) {
        progressBar.show();

        downloadDetails.setText(getString(R.string.downloading_progress, getFormattedBytes(bytesTotal)));
        showView(downloadDetails, true);
        hideView(pausedView, true);

        progressBar.setLoadProgress((int) (progress * 100));
    }

    private void showView(final View view, boolean fade) {
        view.setVisibility(View.VISIBLE);
        if (fade)
            view.animate().alpha(1f).setDuration(FADE_DURATION).start();
        else
            view.setAlpha(1f);
    }

    /**
     * The end action checks alpha so that a view whose alpha is back at 1 when the fade ends, such
     * as one shown in the meantime, stays visible.
     */
    private void hideView(final View view, boolean fade) {
        if (fade) {
            view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (view.getAlpha() < 1f)
                        view.setVisibility(View.INVISIBLE);
                }
            }).start();
        } else {
            view.setVisibility(View.INVISIBLE);
            view.setAlpha(0f);
        }
    }

    /**
     * Divides by 1024 while the value is strictly above 1024, truncating each time: 5,000,000 →
     * 4882 → 4, which is "4MB". Exactly 1024 stays "1024B", and anything past stage 4 is labelled
     * "TB".
     */
    private String getFormattedBytes(long bytes) {
        int stage;
        for (stage = 1; bytes > 1024; stage++)
            bytes /= 1024;

        return bytes + (stage == 1 ? "B" : stage == 2 ? "kB" : stage == 3 ? "MB" : stage == 4 ? "GB" : "TB");
    }

    @Override
    public void progressReport(final Attachment attachment, AttachmentDownloader.DownloadReport report) {
        // Reports for other attachments, or that arrive after the view is gone, are ignored.
        if (getActivity() != null && getView() != null && attachment == this.attachment) {
            if (report.finished) {
                // With no progress shown, the file is shown at once. Otherwise the bar, shown again
                // if a pause hid it, first animates to 100 and the done listener shows the file.
                if (downloadDetails.getVisibility() != View.VISIBLE)
                    adaptToAttachment(attachment);
                else {
                    // A bar already at its end needs no animation, so the file is shown at once.
                    if (progressBar.isDone())
                        adaptToAttachment(attachment);
                    else {
                        progressBar.setOnDoneListener(new ProgressBar.OnDoneListener() {
                            @Override
                            public void progressBarDone(ProgressBar progressBar) {
                                adaptToAttachment(attachment);
                            }
                        });
                        progressBar.show();
                        progressBar.setLoadProgress(100);
                    }
                }
            } else if (report.failed) {
                // finished is checked before failed and paused, so a finished report never shows
                // an error; anything else is treated as progress.
                Log.e("/*/*/*/*/*/*/*/*/*/*/", "progressReport-report.failed");
                showError();
            } else if (report.paused)
                showPause();
            else
                showProgress(report.progress, report.bytesTotal);
        }
    }

    /**
     * Uses the decor view's window token, so it works whichever view holds focus.
     */
    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
