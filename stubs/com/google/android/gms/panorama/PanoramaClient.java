// Part of the stand-in for play-services-panorama (see Panorama): the Api.Client that GoogleApiClient builds
// for Panorama.API. It connects at once, since it serves from this process, and reads the image on a thread
// of its own; the answer reaches the caller's ResultCallback on the GoogleApiClient's looper.
package com.google.android.gms.panorama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

class PanoramaClient implements Api.Client {

    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";
    /** GPano:ProjectionType written as an attribute or as an element. */
    private static final Pattern EQUIRECTANGULAR =
            Pattern.compile("GPano:ProjectionType\\s*(=\\s*[\"']|>)\\s*equirectangular");

    static class Info implements PanoramaApi.PanoramaResult {

        private final Status status;
        private final Intent viewerIntent;

        Info(Status status, Intent viewerIntent) {
            this.status = status;
            this.viewerIntent = viewerIntent;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Intent getViewerIntent() {
            return viewerIntent;
        }
    }

    private final Context context;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private volatile boolean connecting;
    private volatile boolean connected;
    private String lastDisconnectMessage;

    PanoramaClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        this.context = context;
        this.handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
    }

    void loadPanoramaInfo(final BaseImplementation.ApiMethodImpl<PanoramaApi.PanoramaResult, PanoramaClient> request,
            final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    Intent viewerIntent = null;
                    if (isPanorama(in)) {
                        viewerIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    request.setResult(new Info(Status.RESULT_SUCCESS, viewerIntent));
                } catch (IOException e) {
                    request.setFailedResult(new Status(Status.RESULT_INTERNAL_ERROR.getStatusCode(), e.toString()));
                }
            }
        }).start();
    }

    /**
     * Walks the JPEG's segments up to the image data and looks for the equirectangular projection
     * in its XMP (APP1) segment. Anything that is not a JPEG is not a panorama.
     */
    static boolean isPanorama(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readUnsignedShort() != 0xFFD8) {
            return false;
        }
        while (true) {
            int marker = data.readUnsignedShort();
            if (marker == 0xFFDA || marker == 0xFFD9) { // start of scan or end of image: no more metadata
                return false;
            }
            byte[] segment = new byte[data.readUnsignedShort() - 2];
            data.readFully(segment);
            if (marker == 0xFFE1) {
                String text = new String(segment, StandardCharsets.UTF_8);
                if (text.startsWith(XMP_NAMESPACE) && EQUIRECTANGULAR.matcher(text).find()) {
                    return true;
                }
            }
        }
    }

    /**
     * There is no service to bind, so the binding succeeds at once. GoogleApiClient expects the
     * report on its own looper, and asks for the service through getRemoteService next.
     */
    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
            }
        });
    }

    /**
     * The service is this client itself: it is connected from here on, and says so on the
     * GoogleApiClient's looper.
     */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public void disconnect(String reason) {
        lastDisconnectMessage = reason;
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public String getLastDisconnectMessage() {
        return lastDisconnectMessage;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("PanoramaClient connected=").println(connected);
    }

    /**
     * Signing out leaves nothing to undo: the client holds no account.
     */
    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }
}
