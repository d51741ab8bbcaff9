package com.minelix.bitacora.project.entry.attachment;

/**
 * Contract for fetching an attachment's file and pausing or resuming the transfer, with progress
 * sent to a Listener as DownloadReport objects.
 */
public interface AttachmentDownloader {
    void download (Attachment attachment, Listener listener);
    void togglePause (Attachment attachment);

    interface Listener {
        void progressReport (Attachment attachment, DownloadReport report);
    }

    /**
     * Each setter returns the report itself, so a report can be built in one chain, e.g. new
     * DownloadReport().bytesTotal(n).progress(0.5f). All flags start false and progress starts at
     * 0.
     */
    class DownloadReport {
        public long bytesTotal;
        public boolean finished = false;
        public boolean failed = false;
        public boolean paused = false;

        public float progress = 0;

        public DownloadReport finished (boolean _finished) {
            finished = _finished;
            return this;
        }

        public DownloadReport failed (boolean _failed) {
            failed = _failed;
            return this;
        }

        public DownloadReport paused (boolean _paused) {
            paused = _paused;
            return this;
        }

        public DownloadReport progress (float _progress) {
            progress = _progress;
            return this;
        }

        public DownloadReport bytesTotal (long _bytesTotal) {
            bytesTotal = _bytesTotal;
            return this;
        }
    }
}
