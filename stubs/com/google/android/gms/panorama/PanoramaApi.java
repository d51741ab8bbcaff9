// Stand-in for com.google.android.gms.panorama.PanoramaApi of play-services-panorama, which no registry here
// serves: asks whether an image is a panorama and, when it is, for an intent that shows it.
package com.google.android.gms.panorama;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface PanoramaApi {

    /**
     * The client must have Panorama.API added; the answer comes once it is connected. The status
     * fails when the image cannot be read.
     */
    PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient client, Uri uri);

    interface PanoramaResult extends Result {

        /**
         * An intent that shows the image, or null when the image is not a panorama.
         */
        Intent getViewerIntent();
    }
}
