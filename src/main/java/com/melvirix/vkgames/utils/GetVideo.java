/*
 * Turns a video attachment into something the device can open. A thread-pool background task
 * downloads the attachment's link page and searches it for a YouTube redirect. Back on the main
 * thread, it opens the YouTube app when an id was found. Otherwise it asks the VK API for the
 * player URL through VkHelper, but only when the attachment has both video and owner ids and a
 * stored VK session can be restored. Failing that, it opens the link URL in a browser.
 */
package com.melvirix.vkgames.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.calvotor.common_lib.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetVideo {

    public static void execute(final Context context, final VideoAttachInterface videoAttach) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute. It stays null when the request
            // fails or the pattern finds nothing, and null selects the fallbacks.
            private String mYoutubeId;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    String getURL = videoAttach.getLinkUrl();
                    HttpGet get = new HttpGet(getURL);
                    HttpResponse responseGet = client.execute(get);
                    String response = Utils.responseToString(responseGet);
                    // The whole body is already read into a string, so the connection can be
                    // closed before matching.
                    client.getConnectionManager().shutdown();
                    // Look for a redirect link to YouTube in the page and take the video id from it
                    Pattern pattern = Pattern.compile("away\\.php\\?to=(\\S{0,100})youtube(\\S{0,20})(%3Fv%3D|\\?v=)(\\S{1,100})\"");
                    // Example: the text
                    // away.php?to=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DabcXYZ" yields group
                    // 4 "abcXYZ". The id runs up to the last double quote within 100 non-space
                    // characters, so trailing query parameters stay in it.
                    Matcher matcher = pattern.matcher(response);
                    if (matcher.find() && matcher.groupCount() >= 4) {
                        mYoutubeId = matcher.group(4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    if (!Utils.isStringEmpty(mYoutubeId)) {
                        // If no installed app handles the vnd.youtube scheme, startActivity
                        // throws. The return is then skipped, and the VK and browser fallbacks
                        // below still run.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + mYoutubeId));
                        context.startActivity(intent);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The checks short-circuit, so the stored session is only restored when both ids
                // are present. initWithoutAuth never starts a login screen.
                if (!Utils.isStringEmpty(videoAttach.getVideoId()) &&
                        !Utils.isStringEmpty(videoAttach.getVideoOwnerId()) &&
                        VkHelper.initWithoutAuth(context, null))
                    VkHelper.openVideoPostWoInit(context, videoAttach);
                else {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoAttach.getLinkUrl()));
                        context.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Supplied by the caller. getGroupId is negated by VkHelper to build the VK owner id.
     */
    public interface VideoAttachInterface {
        boolean isVideo();

        long getGroupId();

        String getVideoId();

        String getVideoOwnerId();

        String getLinkUrl();
    }
}
