package com.jalmevex.android.misc;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores all registered activities.
 */
public class ActivityRegistry {

    /**
     * Shared by every caller for the life of the process; holds the activities not yet destroyed,
     * in the order they were registered.
     */
    private static List<Activity> _activities = new ArrayList<Activity>();

    /**
     * Registers the activity.
     *
     * @param _activity Activity
     */
    public static void register(final Activity _activity) {
        _activities.add(_activity);
    }

    /**
     * Unregisters the activity once it is destroyed.
     *
     * @param _activity Activity
     */
    public static void unregister(final Activity _activity) {
        _activities.remove(_activity);
    }

    /**
     * Finishes all activities.
     */
    public static void finishAll() {
        // finish() is called in registration order.
        for (Activity activity : _activities) {
            activity.finish();
        }
    }

}
