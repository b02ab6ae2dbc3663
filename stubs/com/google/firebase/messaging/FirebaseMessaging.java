package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase messaging (it needs Google's servers and a project): keeps the set of
 * subscribed topics and logs each change.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "Subscribed to " + topic + "; topics: " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "Unsubscribed from " + topic + "; topics: " + topics);
    }
}
