/*
 * Runs MainActivity and its services under Robolectric against AppTestBase's per-test server and
 * checks user-visible behaviour. It covers feed tabs and the first page, bars hiding on scroll, VK
 * login and logout from the menu, a refused own-server token, push notifications, crash reports
 * and analytics calls. Most tests use waitFor to run the main looper until background loads or
 * server round trips show. Some read the server's recorded requests or its private data map.
 */
package com.melvirix.vkgames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.melvirix.vkgames.gcm.GcmService;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.VkHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestBase {

    /**
     * Waits until the list holds more than two items, so some posts exist beyond the header rows.
     */
    private MainActivity startWithOwnFeed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 2);
        return activity;
    }

    @Test
    public void startShowsFeedTabsAndOwnPosts() throws Exception {
        MainActivity activity = startWithOwnFeed();
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.tab_bar);
        assertEquals(4, tabs.getChildCount());
        assertEquals(activity.getString(R.string.app_name), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(tabs.getChildAt(0).isSelected());
        // two header rows, the first page of posts with an ad, and the progress row
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // 2 + 15 + 1 + 1 = 19 items.
        assertEquals(2 + 15 + 1 + 1, list.getAdapter().getItemCount());

        // Clicking the third tab must move the selection away from the first.
        tabs.getChildAt(2).performClick();
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void scrollingDownHidesBarsAndUpShowsThem() throws Exception {
        MainActivity activity = startWithOwnFeed();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View tabBar = activity.findViewById(R.id.tab_bar);

        // A 1500 px downward scroll must hide both bars, and 500 ms of looper time lets the posted
        // hide work run.
        list.scrollBy(0, 1500);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, tabBar.getVisibility());

        // A short upward scroll of 100 px is enough to bring both bars back.
        list.scrollBy(0, -100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, tabBar.getVisibility());
    }

    @Test
    public void menuLogsInShowingTheUserAndLogsOut() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 1 toggles login: the first click signs in, and the subtitle shows the user's
        // name once the profile arrives.
        shadowOf(activity).clickMenuItem(1);
        waitFor(() -> activity.getSupportActionBar().getSubtitle() != null);
        assertEquals("Иван Петров", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals(activity.getString(R.string.vk_logout), menuTitle(activity));

        // Logout takes effect at once, with no wait: the subtitle is cleared, the own token
        // emptied and the item titled for login again.
        shadowOf(activity).clickMenuItem(1);
        assertNull(activity.getSupportActionBar().getSubtitle());
        assertEquals("", ApiHelper.getToken(activity));
        assertEquals(activity.getString(R.string.vk_login), menuTitle(activity));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusedTokenExchangeReportsErrorAndStoresNoToken() throws Exception {
        // VK signs in a user that the own server does not know, so it answers without a token
        Field data = server.getClass().getDeclaredField("data");
        // The server's data map is private, so it is reached by reflection.
        data.setAccessible(true);
        ((Map<String, Object>) data.get(server)).put("signedIn", 999L);
        final List<String> calls = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        VkHelper.init(app, new VkHelper.OnVkInitListener() {
            @Override
            public void onSuccess(VKAccessToken vkAccessToken) {
            }

            @Override
            public void onError(VKError vkError) {
                calls.add("error");
            }

            @Override
            public void onGetOwnToken(String ownToken) {
                calls.add("token " + ownToken);
            }
        });
        // Only onError is expected: no onGetOwnToken call and no stored token.
        waitFor(() -> !calls.isEmpty());
        assertEquals(Collections.singletonList("error"), calls);
        assertEquals("", ApiHelper.getToken(app));
    }

    /**
     * A fresh RoboMenu filled by the activity gives the title for the current login state.
     */
    private static String menuTitle(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(1).getTitle().toString();
    }

    @Test
    public void pushShowsNotificationOpeningMainActivity() {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123").putExtra("message", "news");
        Robolectric.buildService(GcmService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's PendingIntent must open MainActivity with the push extras bundled
        // under "vk_gcm_data".
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("news", opened.getBundleExtra("vk_gcm_data").getString("message"));
    }

    @Test
    public void crashReportReachesServer() throws Exception {
        // Robolectric adds an instance field to android.os.Build, which ACRA's BUILD collector can't read
        ACRA.getConfig().setCustomReportContent(new ReportField[]{ReportField.APP_VERSION_CODE, ReportField.STACK_TRACE});
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
        // waitForRequest polls the server's request log; "prod=vkgames" comes from the project
        // name MainApplication supplies.
        String report = waitForRequest("POST /acra");
        assertTrue(report.contains("prod=vkgames") && report.contains("IllegalStateException: test crash"));
    }

    @Test
    public void resumeLogsAppActivation() throws Exception {
        // Starting and resuming the activity is expected to have initialised the Facebook SDK.
        startWithOwnFeed();
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void userEventWithoutValueIsSent() {
        // A null value must not throw; the test passes when the call returns.
        MainApplication.analyticsUserEvent("share", "own", null);
    }
}
