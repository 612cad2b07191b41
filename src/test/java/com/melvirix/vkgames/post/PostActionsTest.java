/*
 * Robolectric tests of the actions on a post: liking, reposting, playing a video and following
 * links. Each runs through the feed tabs of MainActivity, where tab 0 is the own feed and tab 1 a
 * VK group's, or through the comments screen. They check the server requests, the counter text and
 * icon on the post's row, and the intents that were started. The fields activity and list are set
 * by openFeed, and the link test points them at the comments screen. row() finds a post by words
 * in its text, and text(), icon() and nextIntent() read from the current screen.
 */
package com.melvirix.vkgames.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotor.common_lib.adapter.FragmentsPagerAdapter;
import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.MainActivity;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.comment.CommentActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 11 and 12: like, repost, video and links, driven through the feeds and the comments screen. */
public class PostActionsTest extends AppTestBase {
    /**
     * The screen under test; nextIntent() reads the intents this activity started.
     */
    private Activity activity;
    /**
     * The list shown on the current screen; row() searches its adapter's models.
     */
    private RecyclerView list;

    /** Starts MainActivity, taps the feed's tab and waits for its posts. */
    private void openFeed(final int tab) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) activity.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
        final FragmentsPagerAdapter pages = (FragmentsPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        // Waits for the tab's fragment and its view, which appear only after the tab has been
        // selected.
        waitFor(() -> pages.getFragment(tab) != null && pages.getFragment(tab).getView() != null);
        list = (RecyclerView) pages.getFragment(tab).getView().findViewById(R.id.recycler_view);
        // More than three rows means posts have loaded below the two leading rows.
        waitFor(() -> list.getAdapter().getItemCount() > 3);
    }

    /** The row of the post whose text holds the words, scrolled into view. */
    private View row(String words) {
        List<PostModel> models = ((PostAdapter) list.getAdapter()).getModels();
        int i = 0;
        // Stops at the first model whose text contains the words; if none does, get() throws
        // IndexOutOfBoundsException.
        while (!models.get(i).getText().contains(words)) {
            i++;
        }
        // Adapter positions are model index plus the two leading rows, so model 0 is position 2.
        list.scrollToPosition(i + 2);
        // 100 ms of main-looper time lets the scroll bind the row before its holder is fetched.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(i + 2).itemView;
    }

    private TextView text(String words, int id) {
        return (TextView) row(words).findViewById(id);
    }

    private int icon(TextView counter) {
        // The resource id that the counter's left drawable was made from, compared with R.drawable
        // ids.
        return shadowOf(counter.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String web(String path) {
        // Prefixes the web base from the system property vkgames.vk.web, which is set outside
        // these tests.
        return System.getProperty("vkgames.vk.web") + path;
    }

    private static void later() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private Intent nextIntent() throws Exception {
        // peek leaves the intent in place, and get then consumes it, so the next call sees the
        // next start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void likeOwnPostTogglesCounterAndIcon() throws Exception {
        openFeed(0);
        text("Вышел патч", R.id.like_text).performClick();
        waitForRequest("POST /api/like", "post_id=1");
        // Liking moves the counter from 13 to 14 and switches to the hot icon; a second tap brings
        // both back.
        waitFor(() -> "14".equals(text("Вышел патч", R.id.like_text).getText().toString()));
        assertEquals(R.drawable.likes_hot, icon(text("Вышел патч", R.id.like_text)));

        // Main-looper time passes between the two taps.
        later();
        text("Вышел патч", R.id.like_text).performClick();
        waitFor(() -> "13".equals(text("Вышел патч", R.id.like_text).getText().toString()));
        assertEquals(R.drawable.likes, icon(text("Вышел патч", R.id.like_text)));
    }

    @Test
    public void likeVkPostAsksVkThenAddsLike() throws Exception {
        login();
        openFeed(1);
        text("Закреплено", R.id.like_text).performClick();
        // For a VK post, isLiked is asked before likes.add, and the counter reaches 41.
        waitForRequest("/method/likes.isLiked", "owner_id=-93057020", "item_id=501");
        waitForRequest("/method/likes.add", "item_id=501");
        waitFor(() -> "41".equals(text("Закреплено", R.id.like_text).getText().toString()));
        assertEquals(R.drawable.likes_hot, icon(text("Закреплено", R.id.like_text)));
    }

    @Test
    public void repostOwnPostAfterConfirmation() throws Exception {
        openFeed(0);
        text("Вышел патч", R.id.share_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog, and within the next 500 ms no sign-in request is made.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until); // time for a sign-in to start, were one sent
        assertFalse(dialog.isShowing());
        assertNull(findRequest("/method/auth.login"));

        text("Вышел патч", R.id.share_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming runs the chain: sign-in, photo upload, then wall.post with the photo and a
        // link (%2C is an encoded comma), then the own server's repost with the own token.
        waitForRequest("/method/auth.login");
        waitForRequest("POST /method/photos.uploadWall", "photo=<file");
        waitForRequest("/method/wall.post", "attachments=photo1001_100001%2Chttps");
        waitForRequest("POST /api/repost", "[cookie token=own-1001]", "post_id=1");
        waitFor(() -> "4".equals(text("Вышел патч", R.id.share_text).getText().toString()));
        assertEquals(R.drawable.share_hot, icon(text("Вышел патч", R.id.share_text)));
        assertEquals(activity.getString(R.string.toast_repost_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repostVkPostMarksItLocally() throws Exception {
        login();
        openFeed(1);
        text("Обсуждаем финал", R.id.share_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequest("POST /method/photos.uploadWall");
        waitForRequest("/method/wall.post", "attachments=photo1001_100001%2Chttps");
        waitFor(() -> icon(text("Обсуждаем финал", R.id.share_text)) == R.drawable.share_hot);
        assertEquals("0", text("Обсуждаем финал", R.id.share_text).getText().toString());
        assertEquals(activity.getString(R.string.toast_repost_success), ShadowToast.getTextOfLatestToast());
        // For a VK post only the icon changes; the counter stays "0" and the own server is never
        // told.
        assertNull(findRequest("/api/repost"));
    }

    @Test
    public void videoOpensYoutubeVkPlayerOrBrowser() throws Exception {
        openFeed(1);
        row("Новый трейлер").findViewById(R.id.video_play_button).performClick();
        // A video from the video site opens through its own vnd.youtube scheme.
        assertEquals("vnd.youtube://M7lc1UVf-VE", nextIntent().getDataString());

        // not logged in: the video's page in a browser
        row("Лесного духа").findViewById(R.id.video_play_button).performClick();
        assertEquals(web("/public93057020?z=video-93057020_456239018"), nextIntent().getDataString());

        login();
        later();
        // After login, video.get is asked first and the VK player page is opened.
        row("Лесного духа").findViewById(R.id.video_play_button).performClick();
        waitForRequest("/method/video.get", "videos=-93057020_456239018");
        assertEquals(web("/video/-93057020_456239018?player=1"), nextIntent().getDataString());
    }

    @Test
    public void linksOpenInBrowserAndAdLinksAreCounted() throws Exception {
        openFeed(1);
        row("Обзор от").performClick();
        // The post's row click opens the comments screen, and the link test goes on there.
        activity = Robolectric.buildActivity(CommentActivity.class, nextIntent()).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view).performClick();
        // Tapping an ad post's image opens its link in the browser.
        assertEquals("https://games.example/review/dungeon-tales", nextIntent().getDataString());

        openFeed(0);
        tapLink(text("Скриншоты новой RPG", R.id.text_view));
        assertEquals("https://rpg.example/north-wind", nextIntent().getDataString());
        tapLink(text("Galaxy Wars", R.id.text_view));
        assertEquals("https://ads.example/galaxy-wars", nextIntent().getDataString());
        // Following the ad's link sends a statistics pack with action 2 for ad 901.
        waitForRequest("POST /api/stat/pack", "\"postId\":901", "\"action\":2");
        // The list is locked while it is filtered because the server appends to it from another
        // thread.
        synchronized (server.requests) { // the own post's link was not counted
            assertEquals(1, server.requests.stream().filter(r -> r.contains("\"action\":2")).count());
        }
    }

    /** What LinkMovementMethod does on a tap of the text's link (Robolectric's text layout can't hit-test). */
    private static void tapLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Calls the first ClickableSpan; the text must be a Spanned holding at least one.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }
}
