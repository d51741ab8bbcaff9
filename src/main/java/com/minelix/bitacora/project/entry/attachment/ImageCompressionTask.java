/*
 * Compresses each given attachment's image into the app's cache directory on a background thread,
 * then calls the callback once on the main thread after all are processed.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;
import android.os.AsyncTask;

public class ImageCompressionTask extends AsyncTask<Attachment, Void, Void> {

	Context context;
	Callback callback;

	public static interface Callback {
		public void didCompressImages();
	}

	public ImageCompressionTask(Context context, Callback callback) {
		super();
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Attachment... attachments) {
		for (Attachment attachment : attachments) {
			attachment.compressImage(context, context.getCacheDir());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		
		callback.didCompressImages();
	}
	
}
