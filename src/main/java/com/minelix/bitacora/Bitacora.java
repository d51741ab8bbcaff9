package com.minelix.bitacora;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.panorama.Panorama;
import com.google.firebase.FirebaseApp;
import com.minelix.bitacora.db.DbContract;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.ProjectsHolder;
import com.minelix.bitacora.project.entry.attachment.S3Helper;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.session.Session;
import com.minelix.bitacora.typeface.Typefaces;
import com.onesignal.OneSignal;

/**
 * The application. It builds the app-wide objects once at start, before any screen or service
 * runs, and keeps them in the statics below.
 */
public class Bitacora extends Application {

    private static final String TAG = "Bitacora";

    /**
     * Bound to the main looper, so sync threads post UI and ProjectsHolder work through it.
     */
    public static Handler handler;
    public static Session session;
    public static Typefaces typefaces;
    public static DbHelper dbHelper;
    public static Configuration configuration;
    /**
     * Holds the projects of the configured organization; Configuration.setOrganizationId reloads
     * it.
     */
    public static ProjectsHolder projectsHolder;
    public static S3Helper s3Helper;
    public static GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // What the SDKs' merged manifest entries would start: Firebase, the Facebook SDK for
        // AppEventsLogger, and OneSignal for the OneSignal calls of the day log.
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        OneSignal.startInit(this).init();

        handler = new Handler(Looper.getMainLooper());
        session = new Session(this);
        typefaces = new Typefaces(this);
        dbHelper = new DbHelper(this, DbContract.getTables());
        configuration = new Configuration(this);
        projectsHolder = new ProjectsHolder();
        projectsHolder.loadProjects(configuration.getOrganizationId());
        s3Helper = new S3Helper(this);

        googleApiClient = new GoogleApiClient.Builder(this).addApi(Panorama.API).build();
        googleApiClient.connect();
    }

    /**
     * Request log, switched by RequestSender.LOG.
     */
    public static void d(String message) {
        if (RequestSender.LOG) {
            Log.d(TAG, message);
        }
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

}
