/*
 * Decides whether syncing can proceed: a session must be open and hold a token, and there must be
 * an active network on which the server host name resolves.
 */
package com.minelix.bitacora.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.request.RequestSender;

import java.net.InetAddress;
import java.net.URL;

public class SyncUtils {

    public static boolean isReadyForSync(Context context) {
        return isSessionGood() && isNetworkStateGood(context);
    }

    public static boolean isSessionGood() {
        return Bitacora.session.isOpen() && Bitacora.session.hasToken();
    }

    public static boolean isNetworkStateGood(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting also counts as good, and the last check resolves the
        // server host by name.
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting()
                && SyncUtils.isInternetAvailable();
    }

    public static boolean isInternetAvailable(){
        try {
            // This is a blocking name lookup, and any exception, such as a malformed URL or an
            // unknown host, yields false.
            InetAddress ipAddr = InetAddress.getByName(new URL(RequestSender.SERVER_URL).getHost());
            return !ipAddr.getHostAddress().equals("");
        } catch (Exception e) {
            return false;
        }
    }
}
