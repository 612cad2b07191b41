/*
 * Collects ad-post view and link-click events as JSON objects in a static array. It sends them in
 * batches through ApiHelper.sendStatistics, along with a device id generated once and kept in
 * shared preferences. A batch is sent when a click is tracked, when more than SEND_INTERVAL has
 * passed since the last send, or when finish is called. After each send the array reference is
 * dropped, and the next event starts a new one.
 */
package com.melvirix.vkgames.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvotor.common_lib.utils.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticUtils {
    /**
     * Twenty seconds in milliseconds, compared against Date milliseconds.
     */
    private static final long SEND_INTERVAL = 20 * 1000;
    private static String mDeviceId;
    private static JSONArray mEvents;
    /**
     * Starts at 0, so the first event tracked in a process is always sent at once.
     */
    private static long mSendTime = 0;


    /**
     * Cached in memory after the first read. A newly generated UUID is stored, so later launches
     * report the same id.
     */
    private static String getDeviceId(Context context) {
        if (Utils.isStringEmpty(mDeviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("StatisticUtils", Context.MODE_PRIVATE);
            mDeviceId = prefs.getString("DeviceId", "");
            if (Utils.isStringEmpty(mDeviceId)) {
                mDeviceId = Utils.createUUID();
                prefs.edit().putString("DeviceId", mDeviceId).apply();
            }
        }
        return mDeviceId;
    }

    public static void trackAdPostViewed(Context context, long groupId, long postId) {
        track(context, groupId, postId, 1);
    }

    public static void trackAdPostUrl(Context context, long groupId, long postId) {
        track(context, groupId, postId, 2);
    }

    public static void finish(Context context) {
        if (mEvents != null && mEvents.length() > 0) {
            ApiHelper.sendStatistics(context, getDeviceId(context), mEvents);
            mEvents = null;
        }
    }

    private static void track(Context context, long groupId, long postId, int action) {
        if (mEvents == null) {
            mEvents = new JSONArray();
        }

        long timestamp = new Date().getTime();
        JSONObject item = new JSONObject();
        try {
            item.put("feedId", groupId);
            item.put("postId", postId);
            // The timestamp is sent in whole seconds: for example, 125999 ms becomes 125.
            item.put("timestamp", timestamp / 1000L);
            item.put("action", action);
            mEvents.put(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: after a send at time T, a view at T+5s only queues. A view at T+25s exceeds
        // 20000 ms and sends both queued events, while a click always sends immediately.
        if (action == 2 || (timestamp - mSendTime) > SEND_INTERVAL) {
            mSendTime = timestamp;
            ApiHelper.sendStatistics(context, getDeviceId(context), mEvents);
            // The handed-over array is no longer referenced here, so later events go into a fresh
            // array.
            mEvents = null;
        }
    }

    /**
     * Queues three views and one click for feed 1, so the click flushes whatever the interval
     * check left queued. It then shows the device id.
     */
    public static void _debug_(Context context) {
        for (int i = 0; i < 3; i++) {
            trackAdPostViewed(context, 1, i);
        }
        trackAdPostUrl(context, 1, 2);
        Utils.showAlert(context, "deviceId: " + getDeviceId(context));
    }
}
