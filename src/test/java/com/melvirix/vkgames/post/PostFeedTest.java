/*
 * Robolectric tests of the post feeds: paging and overlap, the cached rows shown before the first
 * server page, pull to refresh, plain and SDK calls to VK, comment counts in the hybrid feed, ad
 * statistics and the slots where ads are placed. Feeds are reached by tapping a MainActivity tab,
 * rows are read by scrolling them into view, and count() matches the server's request log line by
 * line. The two tests that call PostUtils directly, injectAdPosts and getPostsFromVk, check ad
 * slots and the pinned-post and overlap rules without any screen.
 */
package com.melvirix.vkgames.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotor.common_lib.adapter.FragmentsPagerAdapter;
import com.calvotor.common_lib.database.Model;
import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.MainActivity;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.utils.StatisticUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PostFeedTest extends AppTestBase {
    /**
     * Application context used to build and store models.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Taps the tab and answers its feed's list once it shows posts. */
    private static RecyclerView feed(MainActivity activity, int tab) throws Exception {
        ((LinearLayout) activity.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The fragment's view is read at once, so this tab's fragment must already have a view
        // when the tab is tapped.
        final RecyclerView list = (RecyclerView) ((FragmentsPagerAdapter) pager.getAdapter()).getFragment(tab).getView()
                .findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 3);
        return list;
    }

    /** Scrolls the row into view and answers the text of its view with the given id. */
    private static String text(final RecyclerView list, final int position, int id) throws Exception {
        list.scrollToPosition(position);
        // Waits because scrolling binds the row only on a later layout pass.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static ArrayList<PostModel> models(RecyclerView list) {
        return ((PostAdapter) list.getAdapter()).getModels();
    }

    /** Requests that are this line, maybe followed by a cookie or POST fields that hold the parts. */
    private int count(String request, String... parts) {
        int count = 0;
        synchronized (server.requests) {
            for (String line : server.requests) {
                // A line matches when it is the request alone or the request followed by a space;
                // "GET /api/wall.get?count=15" matches itself but not "...count=15&offset=13",
                // where '&' follows.
                boolean match = line.equals(request) || line.startsWith(request + " ");
                for (String part : parts) {
                    // Every part must also appear somewhere in the line.
                    match &= line.contains(part);
                }
                count += match ? 1 : 0;
            }
        }
        return count;
    }

    private void store(long groupId, long id, long date, boolean pinned) {
        // Builds a post the way a server map describes one, with "stored <id>" as its text and no
        // attachments, and saves it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("date", date);
        map.put("text", "stored " + id);
        map.put("is_pinned", pinned);
        map.put("attachments", new ArrayList<>());
        Model.updateOrInsertModelInDb(new PostModel(app, groupId, map), app);
    }

    @Test
    public void ownFeedShowsAdAndLoadsNextPageAtProgressRow() throws Exception {
        final RecyclerView list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        // 19 rows: two leading rows, 15 posts, one ad and the progress row.
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 15 + 1 + 1);
        assertTrue(text(list, 2, R.id.text_view).startsWith("Вышел патч 1.5"));
        // Position 5 is model 3, the first ad slot.
        assertTrue(text(list, 5, R.id.text_view).contains("Galaxy Wars"));
        // binding the progress row asks for the next page, two stored posts back
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The next page starts at offset 13, the 15 posts shown less the 2 that overlap.
        waitForRequest("GET /api/wall.get?count=15&offset=13");
        // 22 models: 20 posts and ads at slots 3 and 19.
        waitFor(() -> models(list).size() == 20 + 2);
        assertTrue(text(list, 21, R.id.text_view).contains("турнир"));
        assertTrue(text(list, 23, R.id.text_view).startsWith("Самая старая"));
        // a page with nothing new drops the progress row
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Offset 18 is 20 posts less the overlap of 2; that page brings nothing new, so only the
        // leading rows and the 22 models remain.
        waitForRequest("GET /api/wall.get?count=15&offset=18");
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 22);
    }

    @Test
    public void cachedRowsShowFirstThenTheServerPageReplacesThem() throws Exception {
        for (int i = 0; i < 8; i++) { // more rows than fit, so no progress row asks for a page meanwhile
            // Stored ids run 99 down to 92, each one second older than the last.
            store(0, 99 - i, 1800000000L - i, false);
        }
        final RecyclerView list;
        // Holding the lock on the request log keeps the server from answering until the cached
        // rows have been checked.
        synchronized (server.requests) { // the stand-in answers nothing meanwhile
            list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
            assertEquals(8, models(list).size());
            assertEquals("stored 99", text(list, 2, R.id.text_view));
        }
        // no overlap with the stored rows: the feed is replaced
        waitFor(() -> models(list).size() == 15 + 1);
        assertTrue(text(list, 2, R.id.text_view).startsWith("Вышел патч 1.5"));
        // The stored posts are deleted from the database as well as from the list.
        assertNull(Model.getModelById(app, PostModel.class, "0_99"));
    }

    @Test
    public void feedsClosedBeforeTheirCacheLoadsAskNothing() throws Exception {
        final List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the feeds' cache loads can be held back past
        // the activity's destruction.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // the feeds' cache loads run only now, after their fragments have left the activity
            while (!tasks.isEmpty()) {
                // Each task's posted results are run on the main looper before the next task.
                tasks.remove(0).run();
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // The normal executor is restored even when the block throws, so later tests are not
            // affected.
            ShadowPausedAsyncTask.reset();
        }
        assertNull(findRequest("wall.get"));
    }

    @Test
    public void pullToRefreshAsksTopPageAgain() throws Exception {
        RecyclerView list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is private, so it is read by reflection and called as a swipe would
        // call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // Two top-page requests: the first load and the refresh.
        assertEquals(2, count("GET /api/wall.get?count=15"));
    }

    @Test
    public void vkFeedWithoutLoginUsesPlainWallGet() throws Exception {
        RecyclerView list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        // Without login the VK group's wall is read by a plain wall.get for the negative group id.
        assertEquals(1, count("GET /method/wall.get?owner_id=-93057020&count=15"));
        assertTrue(text(list, 2, R.id.text_view).startsWith("Закреплено: правила"));
        assertTrue(text(list, 5, R.id.text_view).contains("ноутбуки"));
    }

    @Test
    public void vkFeedWithLoginGoesThroughSdk() throws Exception {
        login();
        RecyclerView list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 3);
        waitForRequest("GET /method/wall.get?owner_id=-13717984&count=15", "access_token=vk-1001", "v=5.21");
        // The SDK call carries its token and version after the query, so it never matches the
        // plain line alone.
        assertEquals(0, count("GET /method/wall.get?owner_id=-13717984&count=15"));
        assertTrue(text(list, 2, R.id.text_view).startsWith("Расписание трансляций"));
    }

    @Test
    public void hybridFeedTakesCommentCountsFromOwnServer() throws Exception {
        RecyclerView list = feed(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        // Comment counts for the five posts come from the own server in one request.
        waitForRequest("GET /api/vkwall.getCommentCount?posts=601;602;603;604;605&group_id=9802860");
        // the VK answer says 0 for this group; the own server counts six
        assertEquals("6", text(list, 2, R.id.comments_text));
    }

    @Test
    public void adStatisticsReachServerAndFinishSendsTheRestOnce() throws Exception {
        // Clearing the statistics statics makes the first send go out at once.
        setStatic(StatisticUtils.class, "mSendTime", 0L); // the sandbox keeps statics between tests
        setStatic(StatisticUtils.class, "mEvents", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = feed(controller.get(), 0);
        text(list, 5, R.id.text_view);
        // Binding the ad row records a view event, action 1, for ad 901.
        waitForRequest("POST /api/stat/pack", "[{\"feedId\":0,\"postId\":901,", "\"action\":1}");
        // more views within 20 s wait in the buffer for the activity's finish
        for (int i = 0; i < 2; i++) {
            // Each rebind of the ad row records another view event.
            list.getAdapter().notifyItemChanged(5);
            waitFor(() -> !list.hasPendingAdapterUpdates());
        }
        controller.get().finish();
        controller.pause().stop().destroy();
        // The buffered events go out together when the activity finishes, two of them in one
        // array.
        waitForRequest("POST /api/stat/pack", "\"action\":1},{\"feedId\":0,\"postId\":901,");
        // a later send carries only new events
        StatisticUtils.trackAdPostUrl(app, 0, 902);
        // The next send holds only ad 902.
        assertFalse(waitForRequest("POST /api/stat/pack", "\"postId\":902").contains("901"));
    }

    @Test
    public void adsGoAtSlots3And19And39InTurn() throws Exception {
        ArrayList<PostModel> models = posts(45);
        PostUtils.injectAdPosts(app, 0, models, true);
        // 45 posts plus three ads give 48.
        assertEquals(48, models.size());
        assertEquals(901, models.get(3).getPostId());
        assertEquals(902, models.get(19).getPostId());
        assertEquals(901, models.get(39).getPostId());
        // A single ad request serves all three slots.
        assertEquals(1, count("GET /api/ad.get?feed=1"));
        // one ad repeats at each slot; three posts get none
        models = posts(21);
        PostUtils.injectAdPosts(app, 93057020, models, true);
        // This group's one ad, 903, fills every slot.
        assertEquals(903, models.get(3).getPostId());
        assertEquals(903, models.get(19).getPostId());
        models = posts(3);
        PostUtils.injectAdPosts(app, 93057020, models, true);
        // With only three posts nothing is inserted.
        assertEquals(3, models.size());
    }

    private static ArrayList<PostModel> posts(int count) {
        ArrayList<PostModel> models = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            models.add(new PostModel());
        }
        return models;
    }

    /** Loads the VK feed's top page the way the feed does and answers the ids shown. */
    private ArrayList<Long> loadVk(final long groupId) throws Exception {
        final ArrayList<Long> ids = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // Collects the non-ad post ids of this group; done is set by the first change for the
        // group.
        PostUtils.addPostListener(new PostUtils.OnPostChangeListener() {
            @Override
            public void postsChange(long feedId, ArrayList<PostModel> models, boolean isAddedNewModels) {
                for (PostModel model : models) {
                    if (feedId == groupId && !model.isAds()) {
                        ids.add(model.getPostId());
                    }
                }
                done[0] |= feedId == groupId;
            }

            @Override
            public void postChange(PostModel model) {
            }
        });
        // Loads the top page of the group's VK feed.
        PostUtils.getPostsFromVk(app, true, groupId);
        waitFor(() -> done[0]);
        return ids;
    }

    @Test
    public void stalePinnedPostsGoAndOnlyUnpinnedOverlapKeepsTheFeed() throws Exception {
        store(93057020, 500, 1700000000L, true);  // pinned before, not now
        store(93057020, 502, 1717236000L, false); // on the page: overlap
        store(93057020, 599, 1600000000L, false); // older than the page
        // Stale pinned post 500 is dropped; 502 is on the page, so the overlap keeps older stored
        // post 599.
        assertEquals("[501, 502, 503, 504, 505, 506, 599]", loadVk(93057020).toString());
        // a pinned post alone is no overlap: the stored feed is replaced
        store(13717984, 701, 1717100000L, true);
        store(13717984, 799, 1600000000L, false);
        // Stored post 799 is gone, and post 702 from the page is shown.
        ArrayList<Long> ids = loadVk(13717984);
        assertTrue(ids.contains(702L));
        assertFalse(ids.contains(799L));
    }
}
