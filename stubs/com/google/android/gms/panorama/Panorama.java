// Stand-in for com.google.android.gms.panorama.Panorama of play-services-panorama, which no registry here
// serves. API is added to a GoogleApiClient (play-services-base) like the real one; its client runs in this
// process and needs no Google Play services. PanoramaApi answers from the image itself: a JPEG is a panorama
// when its XMP metadata says GPano:ProjectionType "equirectangular", which is how panoramas are marked.
package com.google.android.gms.panorama;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.ClientSettings;

public final class Panorama {

    private static final Api.ClientKey<PanoramaClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Panorama.API",
            new Api.AbstractClientBuilder<PanoramaClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PanoramaClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return new PanoramaClient(context, looper, connectionCallbacks);
                }
            }, CLIENT_KEY);

    public static final PanoramaApi PanoramaApi = new PanoramaApi() {
        @Override
        public PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient client, final Uri uri) {
            return client.enqueue(new BaseImplementation.ApiMethodImpl<PanoramaResult, PanoramaClient>(API, client) {
                @Override
                protected void doExecute(PanoramaClient panoramaClient) {
                    panoramaClient.loadPanoramaInfo(this, uri);
                }

                @Override
                protected PanoramaResult createFailedResult(Status status) {
                    return new PanoramaClient.Info(status, null);
                }
            });
        }
    };
}
