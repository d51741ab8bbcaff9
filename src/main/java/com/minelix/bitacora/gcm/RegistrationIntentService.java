/*
 * Background job that brings topic subscriptions in line with a requested list. run() packs the
 * topics into an intent and enqueues the work under a fixed job id. onHandleWork returns early
 * without Play services, and otherwise diffs the requested topics against the set stored in the
 * "gcm" preferences. It subscribes the additions, unsubscribes the removals and stores the
 * requested set as the new baseline. Any exception is printed and the stored set is left
 * unchanged.
 */
package com.minelix.bitacora.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegistrationIntentService extends JobIntentService {

    public static final String TOPICS = "topics";

    /**
     * @param topics ArrayList of organization remote ids to subscribe for push notifications.
     */
    public static void run(Context context, ArrayList<String> topics) {
        Intent intent = new Intent();
        if (topics == null)
            topics = new ArrayList<>();
        intent.putStringArrayListExtra(TOPICS, topics);
        // JobIntentService expects the same job id for every enqueue of this class, so 2 must stay
        // fixed.
        enqueueWork(context, RegistrationIntentService.class, 2, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            if (!checkPlayServices())
                return;
            updateTopicsSubscriptions(intent.getStringArrayListExtra(TOPICS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    private void updateTopicsSubscriptions(List<String> topics) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
        SharedPreferences prefs = getSharedPreferences("gcm", MODE_PRIVATE);
        Set<String> topicsOld = prefs.getStringSet(TOPICS, new HashSet<String>());
        // Converting to a set drops duplicate ids. For example, stored {1,2} and requested {2,3}
        // give subscribe [3] and unsubscribe [1].
        Set<String> topicsNew = new HashSet<>(topics);
        List<String> toSubscribe = new ArrayList<>();
        List<String> toUnsubscribe = new ArrayList<>();
        for (String topic : topicsNew) {
            if (!topicsOld.contains(topic))
                toSubscribe.add(topic);
        }
        for (String topic : topicsOld) {
            if (!topicsNew.contains(topic))
                toUnsubscribe.add(topic);
        }
        for (String topic : toSubscribe) {
            pubSub.subscribeToTopic(topic);
        }
        for (String topic : toUnsubscribe) {
            pubSub.unsubscribeFromTopic(topic);
        }
        // The requested set becomes the baseline for the next diff, and InstanceIDListenerService
        // resets it to empty when the token changes.
        prefs.edit().putStringSet(TOPICS, topicsNew).apply();
    }
}
