/*
 * Checks that a LoaderCallbackContainer delivers the rows matching its selection in the requested
 * order, and delivers again when the table changes. Comments are written through Model, an
 * anonymous subclass collects each delivered list, and waitFor runs the main looper until a
 * delivery arrives.
 */
package com.calvotor.common_lib.database;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.comment.CommentModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoaderCallbackContainerTest extends AppTestBase {

    private static void storeComment(Context context, String id, long postId, String text) {
        CommentModel comment = new CommentModel();
        comment.setId(id);
        comment.setPostId(postId);
        comment.setText(text);
        Model.updateOrInsertModelInDb(comment, context);
    }

    @Test
    public void deliversModelsAndReloadsAfterAChange() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        storeComment(activity, "1_2_1", 2, "first");
        storeComment(activity, "1_2_2", 2, "second");
        // Belongs to post 3, so the postId selection for "2" must leave it out of both loads.
        storeComment(activity, "1_3_1", 3, "other post");

        final List<ArrayList<CommentModel>> loads = new ArrayList<>();
        new LoaderCallbackContainer<CommentModel>(activity, activity.getLoaderManager(), 1, CommentModel.class,
                "postId=?", new String[]{"2"}, "_id DESC") {
            @Override
            public void onLoadComplete(ArrayList<CommentModel> list) {
                loads.add(list);
            }
        };
        waitFor(() -> loads.size() == 1);
        assertEquals(2, loads.get(0).size());
        // With "_id DESC", "1_2_2" sorts before "1_2_1", so the newest comment comes first.
        assertEquals("second", loads.get(0).get(0).getText());

        // The container is not called again; the insert alone must trigger the second delivery,
        // headed by "1_2_3".
        storeComment(activity, "1_2_3", 2, "third");
        waitFor(() -> loads.size() == 2);
        assertEquals(3, loads.get(1).size());
        assertEquals("third", loads.get(1).get(0).getText());
    }
}
