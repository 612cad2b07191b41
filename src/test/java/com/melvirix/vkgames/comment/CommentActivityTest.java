/*
 * Robolectric tests of the comments screen for four kinds of post: own-server posts, posts of the
 * hybrid group, VK group posts, and posts closed for comments. Posts are built in memory by post()
 * and opened through CommentActivity.show, or reached by tapping the feed. Rows are read by
 * binding fresh view holders from the RecyclerView adapter, so comments off screen are read too.
 * Each test then checks which requests reached the server log: which API serves the comments and
 * pages, and how sending behaves with the own token, on VK, with an empty field and when the
 * server refuses.
 */
package com.melvirix.vkgames.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;
import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.MainActivity;
import com.melvirix.vkgames.R;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.utils.VkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CommentActivityTest extends AppTestBase {

    /**
     * The id joins group and post with an underscore, so post(0, 5) gets "0_5"; commenting is
     * allowed unless a test turns it off.
     */
    private static PostModel post(long groupId, long postId) {
        PostModel post = new PostModel();
        post.setId(groupId + "_" + postId);
        post.setGroupId(groupId);
        post.setPostId(postId);
        post.setIsCanComment(true);
        return post;
    }

    /** The comments screen from the intent that CommentActivity.show starts. */
    private static CommentActivity open(PostModel post) {
        // A plain host activity lets show() start its intent, which is then used to build
        // CommentActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommentActivity.show(host, post);
        return Robolectric.buildActivity(CommentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The comment rows as bound by the screen's adapter, "user: text", top first. */
    private static List<String> comments(CommentActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Adapter positions start at 2 because the first two rows are not comments; position 1
        // holds the post itself.
        for (int i = 2; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so rows off screen are read
            // too; holders that are not CommentViewHolder, such as the progress row, are skipped.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            if (row instanceof CommentViewHolder) {
                adapter.bindViewHolder(row, i);
                rows.add(((TextView) row.itemView.findViewById(R.id.user_name_text)).getText() + ": "
                        + ((TextView) row.itemView.findViewById(R.id.text_view)).getText());
            }
        }
        return rows;
    }

    private static int rows(CommentActivity activity) {
        // Counts every adapter row, including the two leading ones, so 2 means no comments are
        // shown yet.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void feedTapOpensPostWithPagerAndAllOwnServerCommentsPageByPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.recycler_view);
        // More than two rows means at least one post has arrived below the two leading rows.
        waitFor(() -> feed.getAdapter().getItemCount() > 2);
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView text = feed.getChildAt(i).findViewById(R.id.text_view);
            if (text != null && text.getText().toString().startsWith("Вышел патч 1.5"))
                feed.getChildAt(i).performClick();
        }
        // Builds the comments screen from the intent that the feed row's click started.
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // the post's own photo and its two stored attachments, one indicator mark each
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Waits until position 1 holds the post's own view holder, whose pager is checked below.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) instanceof PostViewHolderEx);
        View post = list.findViewHolderForAdapterPosition(1).itemView;
        ViewPager pages = (ViewPager) post.findViewById(R.id.image_block);
        // The pager has three pages: the post's own photo and its two stored attachments.
        assertEquals(3, pages.getAdapter().getCount());
        // pages beyond the neighbours of the current one leave the pager
        pages.setCurrentItem(2, false);
        // With only neighbours of the current page kept, item 2 keeps pages 1 and 2 and item 0
        // keeps pages 0 and 1.
        assertEquals(2, pages.getChildCount());
        pages.setCurrentItem(0, false);
        assertEquals(2, pages.getChildCount());
        // The indicator is measured at 36 dp, converted to pixels, for its three marks.
        assertEquals(Utils.DPtoPixels(activity, 36), post.findViewById(R.id.view_pager_indicator).getMeasuredWidth());

        // pages of 5, newest first; the bound progress row asks for the next page, overlapping by 2
        waitFor(() -> comments(activity).size() >= 5);
        // Scrolling to the last row binds the progress row, which asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Nine rows means two leading rows and seven comments, with no progress row left.
        waitFor(() -> rows(activity) == 2 + 7);
        assertEquals("Ольга Новикова: Вечером соберёмся поиграть вместе?", comments(activity).get(0));
        assertEquals("Анна Смирнова: Наконец-то кооператив!", comments(activity).get(6));
        assertTrue(server.requests.contains("GET /api/wall.getComments?post_id=1&count=5"));
        // The second page starts at offset 3, the 5 comments already shown less an overlap of 2.
        assertNotNull(findRequest("GET /api/wall.getComments?post_id=1&count=5&offset=3"));
    }

    @Test
    public void hybridGroupPostTakesCommentsFromOwnServer() throws Exception {
        // A post of the GAMES_ID group takes its comments from the own server's vkwall API with
        // the group's id.
        CommentActivity activity = open(post(VkHelper.GAMES_ID, 601));
        waitFor(() -> comments(activity).size() >= 5);
        assertEquals("Ольга Новикова: Подождём.", comments(activity).get(0));
        assertNotNull(findRequest("GET /api/vkwall.getComments?post_id=601&count=5&group_id=9802860"));
    }

    @Test
    public void vkGroupPostTakesCommentsAndNamesFromVk() throws Exception {
        // A GAMES_INFORMER_ID post asks VK directly, with the group as a negative owner_id, newest
        // first.
        CommentActivity activity = open(post(VkHelper.GAMES_INFORMER_ID, 505));
        waitFor(() -> comments(activity).size() >= 5);
        assertEquals("Ольга Новикова: Спасибо!", comments(activity).get(0));
        assertEquals("Дмитрий Козлов: Запись есть на канале турнира.", comments(activity).get(1));
        assertNotNull(findRequest("GET /method/wall.getComments?owner_id=-93057020&post_id=505&sort=desc&count=5"));
        // Commenter names come from a separate users.get call on VK.
        assertNotNull(findRequest("GET /method/users.get?uids="));
    }

    @Test
    public void postWithoutCommentRightsShowsCachedCommentsAndNoInput() throws Exception {
        // Stores one comment for post 5 before the screen opens, so it can only come from the
        // database.
        Model.updateOrInsertModelsInDb(Collections.singletonList(new CommentModel(0, 5,
                new JSONObject("{cid:1,text:'Из кэша',date:1717207300,from_id:1002,owner:{name:'Анна Смирнова',avatar:''}}"))),
                RuntimeEnvironment.getApplication());
        PostModel post = post(VkHelper.OWN, 5);
        post.setIsCanComment(false);
        CommentActivity activity = open(post);
        waitFor(() -> comments(activity).size() == 1);
        assertEquals("Анна Смирнова: Из кэша", comments(activity).get(0));
        // With commenting off, the input block is hidden, only the cached comment is shown, and no
        // getComments request is made.
        assertEquals(View.GONE, activity.findViewById(R.id.message_block).getVisibility());
        // Three rows: the two leading ones and the cached comment, with no progress row.
        assertEquals(2 + 1, rows(activity));
        assertNull(findRequest("getComments"));
    }

    @Test
    public void sendOnOwnPostUsesOwnTokenAndReloadsButEmptyFieldSendsNothing() throws Exception {
        login();
        CommentActivity activity = open(post(VkHelper.OWN, 3));
        EditText field = (EditText) activity.findViewById(R.id.edit_text);
        View send = activity.findViewById(R.id.send_button);
        // Two rows means loading has ended with no comments.
        waitFor(() -> rows(activity) == 2);
        // With the field empty, the click sends nothing and the send button stays visible.
        send.performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        // Main-looper time passes before the real send so the empty click has fully ended.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        field.setText("Жду «Северный ветер»");
        send.performClick();
        // The button hides while the comment is under way.
        assertEquals(View.INVISIBLE, send.getVisibility());
        // The request must carry the own token cookie set up by login() and the post and text
        // fields.
        waitForRequest("POST /api/wall.addComment [cookie token=own-1001]", "post_id=3", "text=Жду «Северный ветер»");
        // The new comment arrives by reloading the list; then the field is cleared and the button
        // comes back.
        waitFor(() -> comments(activity).size() == 1);
        assertEquals("Иван Петров: Жду «Северный ветер»", comments(activity).get(0));
        assertEquals("", field.getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
    }

    @Test
    public void sendOnVkPostGoesToGroupWallOnVkAndReloads() throws Exception {
        // No login() here: a VK post's comment still goes to VK's wall.addComment for the group.
        CommentActivity activity = open(post(VkHelper.GAMES_INFORMER_ID, 506));
        EditText field = (EditText) activity.findViewById(R.id.edit_text);
        field.setText("Thanks");
        waitFor(() -> rows(activity) == 2);
        activity.findViewById(R.id.send_button).performClick();
        waitForRequest("GET /method/wall.addComment?", "owner_id=-93057020", "post_id=506", "text=Thanks");
        waitFor(() -> comments(activity).size() == 1);
        assertEquals("Иван Петров: Thanks", comments(activity).get(0));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void serverRefusalShowsErrorAndRestoresSendButton() throws Exception {
        login();
        // post 5 is closed for comments on the server
        CommentActivity activity = open(post(VkHelper.OWN, 5));
        EditText field = (EditText) activity.findViewById(R.id.edit_text);
        field.setText("Почему?");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_comment_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(findRequest("POST /api/wall.addComment", "post_id=5"));
        // After the refusal the button is back, the progress bar is gone and the typed text is
        // kept.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Почему?", field.getText().toString());
    }
}
