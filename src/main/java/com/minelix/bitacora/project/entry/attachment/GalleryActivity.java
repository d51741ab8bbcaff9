/*
 * Shows a project entry's attachments as swipeable full-screen pages, with an overlay fragment on
 * top and on-demand S3 downloads. onCreate reads the entry, the editable flag and the start index
 * from the intent, fills the pager through GalleryAdapter, and adds the overlay only on a fresh
 * start. Item pages call download and togglePause, and transfer progress flows back through
 * reportToListeners to a weakly held listener for each attachment. toggleOverlay, hideOverlay,
 * showOverlay and the delayed hide share the isShowingOverlay and lastToggleOverlayTime state.
 * Back returns the entry, with any comment edits, to the caller.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.util.StorageHelper;
import com.minelix.bitacora.util.UriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity implements AttachmentDownloader {
    ViewPager viewPager;
    View overlay;
    ProjectEntry projectEntry;
    /**
     * Keyed through Attachment's equals and hashCode, so a later download call for an equal
     * attachment replaces the earlier listener; held weakly so a gone page is not kept alive.
     */
    Map<Attachment, WeakReference<Listener>> listeners = new HashMap<>();
    /**
     * Page fragments by pager position, held weakly so pages the pager drops can still be
     * collected.
     */
    SparseArray<WeakReference<GalleryItemFragment>> itemFragments = new SparseArray<>();
    /**
     * Set at construction, so a toggle within 500 ms of the activity being created is ignored.
     */
    long lastToggleOverlayTime = System.currentTimeMillis();
    boolean isShowingOverlay = true;
    boolean isEditable;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        projectEntry = getIntent().getParcelableExtra("project_entry");
        isEditable = getIntent().getBooleanExtra("is_editable", true);
        // Clamps the requested page to the last attachment, e.g. index 7 with 3 attachments gives
        // page 2.
        final int index = Math.min(getIntent().getIntExtra("index", 0), projectEntry.getAttachments().length - 1);

        viewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
        viewPager.setAdapter(new GalleryAdapter(getSupportFragmentManager(), projectEntry));
        viewPager.setPageMargin((int)(5 * getResources().getDisplayMetrics().density));
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageSelected(int position) { }
            @Override public void onPageScrollStateChanged(int state) {
                // While settling, getCurrentItem already holds the target page, so the overlay
                // switches as soon as the swipe is released rather than when it ends.
                if(state == ViewPager.SCROLL_STATE_SETTLING)
                    setOverlayToPosition(viewPager.getCurrentItem());
            }
        });

        overlay = findViewById(R.id.gallery_overlay_container);

        // After a rotation the fragment manager restores the overlay fragment itself; adding it
        // again would stack a second overlay.
        if(savedInstanceState == null) //This happens when we're creating from scratch, not after a rotation
            showOverlayAtIndex(index);
    }

    private void showOverlayAtIndex(int index) {
        GalleryOverlayFragment overlayFragment = new GalleryOverlayFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("project_entry", projectEntry);
        bundle.putInt("position", index);
        bundle.putBoolean("is_editable", isEditable);
        overlayFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.gallery_overlay_container, overlayFragment).commit();
    }

    @Override public void onBackPressed() {
        // Even though the code is RESULT_CANCELED, the intent carries the entry so that comment
        // edits made here reach the caller.
        finishWithResult(RESULT_CANCELED, getUpdateIntent());
    }

    private Intent getUpdateIntent() {
        Intent data = new Intent();
        data.putExtra("project_entry", projectEntry);
        return data;
    }

    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * Works in three steps that share the attachment's stored transfer id: handle an existing
     * transfer by its state, start a new transfer if none is left, then listen to whichever
     * transfer is running.
     */
    @Override public void download(final Attachment attachment, Listener listener) {
        listeners.put(attachment, new WeakReference<Listener>(listener));
        Bitacora.v("Downloading attachment " + attachment);
        TransferUtility transferUtility = Bitacora.s3Helper.getTransferUtility(Bitacora.configuration.getOrganizationId());
        if(transferUtility == null) {
            reportToListeners(attachment, new DownloadReport().failed(true));
            return;
        }

        // A paused transfer is resumed. A failed transfer, or a completed one whose file is gone,
        // has its id reset to 0 so the next block starts over. An in-progress transfer reports its
        // progress at once, e.g. 512 of 2048 bytes gives 0.25.
        if(attachment.getS3TransferId() > 0) { //We had already created an s3 transfer
            TransferObserver transferObserver = transferUtility.getTransferById(attachment.getS3TransferId());
            Bitacora.v("Attachment had a transfer already " + transferObserver.getId() + " " + transferObserver.getState());
            if(transferObserver.getState() == TransferState.PAUSED || transferObserver.getState() == TransferState.PENDING_PAUSE)
                transferUtility.resume(attachment.getS3TransferId());
            else if(transferObserver.getState() == TransferState.FAILED)
                attachment.setS3TransferId(0); //Assume we want to restart from scratch
            else if(transferObserver.getState() == TransferState.COMPLETED) {
                if(UriUtils.doesFileExist(this, attachment.getLocalUri()))
                    attachmentDownloaded(attachment);
                else
                    attachment.setS3TransferId(0); //File is missing. Assume we want to restart from scratch
            }
            else if(transferObserver.getState() == TransferState.IN_PROGRESS)
                reportToListeners(attachment, new DownloadReport().
                        progress(transferObserver.getBytesTransferred() * 1f / transferObserver.getBytesTotal()).
                bytesTotal(transferObserver.getBytesTotal()));
        }

        // The download-done flag stops a finished attachment from being fetched again when its id
        // is 0.
        if(attachment.getS3TransferId() == 0 && !attachment.isDownloadDone()) { //Doesn't have a current transfer, needs to download
            Bitacora.v("No valid transfer for this attachment, initiating download");
            // The local URI and the new transfer id are stored before any bytes arrive, so a later
            // call finds this transfer through the branch that handles existing transfers instead
            // of starting another one.
            File file = attachment.makeNewFile(StorageHelper.getAppFolder(this));
            attachment.setLocalUri(Uri.fromFile(file));
            TransferObserver transferObserver = transferUtility.download(S3Helper.BUCKET, attachment.getS3Key(), file);
            attachment.setS3TransferId(transferObserver.getId());
            new AttachmentTable().saveS3TransferDetails(attachment); //We do this separately because we only want to update these specific fields in the Attachment table
        }

        // Covers both a resumed transfer and one just created above.
        if(attachment.getS3TransferId() > 0 && !attachment.isDownloadDone()) { //Listen to the existing or newly created transfer
            TransferObserver transferObserver = transferUtility.getTransferById(attachment.getS3TransferId());
            transferObserver.setTransferListener(new TransferListener() {
                @Override public void onStateChanged(int id, TransferState state) {
                    Bitacora.v("Transfer state changed " + state + " for attachment " + attachment);
                    // Completion goes through attachmentDownloaded, so listeners hear "finished"
                    // only after the done flag has been saved.
                    if(state == TransferState.COMPLETED)
                        attachmentDownloaded(attachment);
                    if(state == TransferState.PAUSED)
                        reportToListeners(attachment, new DownloadReport().paused(true));
                }
                @Override public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Progress is reported only below the total, so the finished report from
                    // attachmentDownloaded is what marks the end. A report that comes while the
                    // transfer pauses would hide the paused state again. Reports come on their own thread,
                    // so one may come after the pause, or after the finished transfer's record is gone.
                    TransferObserver current = transferUtility.getTransferById(id);
                    // E.g. 1000 of 4000 bytes while IN_PROGRESS reports 0.25; 4000 of 4000 reports
                    // nothing.
                    if(bytesCurrent < bytesTotal && current != null && current.getState() == TransferState.IN_PROGRESS)
                        reportToListeners(attachment, new DownloadReport().progress(bytesCurrent * 1f / bytesTotal).bytesTotal(bytesTotal));
                }

                @Override public void onError(int id, Exception ex) {
                    // The stored transfer id is left as it is here.
                    reportToListeners(attachment, new DownloadReport().failed(true));
                }
            });
        }
    }

    /**
     * Pauses a running transfer; any other state is passed to resume. An attachment with no
     * transfer id is ignored.
     */
    @Override public void togglePause(Attachment attachment) {
        TransferUtility transferUtility = Bitacora.s3Helper.getTransferUtility(Bitacora.configuration.getOrganizationId());
        if(transferUtility == null)
            return;
        if(attachment.getS3TransferId() > 0) {
            TransferObserver transferObserver = transferUtility.getTransferById(attachment.getS3TransferId());
            if(transferObserver.getState() == TransferState.IN_PROGRESS)
                transferUtility.pause(attachment.getS3TransferId());
            else
                transferUtility.resume(attachment.getS3TransferId());
        }
    }

    /**
     * Updates every attachment in the entry that equals the given one. The change lives only in
     * projectEntry, which onBackPressed hands back.
     */
    public void attachmentCommentUpdated(Attachment attachment, String comments) {
        for(Attachment att: projectEntry.getAttachments())
            if(att.equals(attachment))
                att.setComments(comments);
    }

    /**
     * The duplicate removal, the done flag and the database write run off the main thread; the
     * finished report is sent afterwards on the main thread, so a listener sees the saved state.
     */
    private void attachmentDownloaded(final Attachment attachment) {
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                attachment.removeDownloadedDuplicate(GalleryActivity.this, StorageHelper.getAppFolder(GalleryActivity.this));
                attachment.setDownloadDone(true);
                new AttachmentTable().saveS3TransferDetails(attachment); //We do this separately because we only want to update these specific fields in the Attachment table
                return null;
            }
            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                reportToListeners(attachment, new DownloadReport().finished(true));
            }
        }.execute();
    }

    public void toggleOverlay() {
        // Debounces toggles: with the last toggle at 1000 ms, one at 1300 ms is ignored and one at
        // 1600 ms goes through.
        if(System.currentTimeMillis() - lastToggleOverlayTime > 500) {
            if(isShowingOverlay)
                hideOverlay();
            else
                showOverlay();
            lastToggleOverlayTime = System.currentTimeMillis();
        }
    }

    /**
     * Fades out over 200 ms, then hides the view after the same delay so it stops taking touches.
     */
    public void hideOverlay() {
        isShowingOverlay = false;
        overlay.animate().alpha(0).setDuration(200).start();
        Bitacora.handler.postDelayed(new Runnable() {
            @Override public void run() {
                // If their call order gets switched, we cancel if showing was requested again, so we don't disappear it
                if (!isShowingOverlay)
                    overlay.setVisibility(View.INVISIBLE);
            }
        }, 200);
    }

    /**
     * The view is made visible before the fade-in, since a view hidden by hideOverlay would not
     * show the animation. The comments are collapsed and the undo and redo alphas are reset each
     * time the overlay reappears.
     */
    public void showOverlay() {
        isShowingOverlay = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_overlay_container);
        if (fragment instanceof GalleryOverlayFragment) {
            GalleryOverlayFragment overlayFragment = (GalleryOverlayFragment) fragment;
            overlayFragment.collapseComments();
            overlayFragment.fixUndoRedoAlphas();
        }
        overlay.setVisibility(View.VISIBLE);
        overlay.animate().alpha(1).setDuration(200).start();
    }

    /**
     * Does nothing if the container holds no overlay fragment.
     */
    public void setOverlayToPosition(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_overlay_container);
        if(fragment instanceof GalleryOverlayFragment) {
            GalleryOverlayFragment overlayFragment = (GalleryOverlayFragment) fragment;
            overlayFragment.adaptToPosition(position);
        }
    }

    /**
     * Passes the position on to the overlay fragment, and does nothing when none is attached.
     */
    public void setIsImageAtPosition(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.gallery_overlay_container);
        if(fragment instanceof GalleryOverlayFragment) {
            GalleryOverlayFragment overlayFragment = (GalleryOverlayFragment) fragment;
            overlayFragment.setIsImageAtPosition(position);
        }
    }

    /**
     * A fragment created later for the same position replaces the earlier entry.
     */
    public void registerGalleryItemFragment(GalleryItemFragment itemFragment, int position) {
        itemFragments.put(position, new WeakReference<>(itemFragment));
    }

    public GalleryItemFragment getCurrentGalleryItemFragment() {
        // Expects the current page's fragment to have registered and still be reachable; neither
        // lookup is checked for null.
        return itemFragments.get(viewPager.getCurrentItem()).get();
    }

    /**
     * Reports are dropped when no listener was registered for the attachment or its listener has
     * been collected.
     */
    private void reportToListeners(Attachment attachment, DownloadReport report) {
        WeakReference<Listener> weakListener = listeners.get(attachment);
        if(weakListener == null)
            return;
        Listener listener = weakListener.get();
        if(listener == null)
            return;
        listener.progressReport(attachment, report);
    }
}
