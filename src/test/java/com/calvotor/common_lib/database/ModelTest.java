/*
 * Exercises the static Model persistence API against SQLite. It covers table creation for every
 * registered model class, insert, update, batch upsert, query, count and delete. It also covers
 * upgrading a database whose stored schema hash differs, and reading a fresh model back unchanged.
 * The post helper puts every post in group 1 and ties its date to its like count, so rows can be
 * told apart by either.
 */
package com.calvotor.common_lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.melvirix.vkgames.AppTestBase;
import com.melvirix.vkgames.comment.CommentModel;
import com.melvirix.vkgames.post.PostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    private static PostModel post(String id, int likes) {
        PostModel post = new PostModel();
        post.setId(id);
        post.setGroupId(1L);
        post.setLikes(likes);
        // The date in seconds equals the like count, so post("1_3", 3) stores 3000 ms.
        post.setDate(new Date(likes * 1000L));
        return post;
    }

    @Test
    public void everyModelClassGetsATable() throws Exception {
        for (Class<? extends Model> cls : CommonDbProvider.MODELS_CLASSES) {
            Model model = cls.newInstance();
            // Each class gets the same id "1_1" in its own table, so each count must be exactly 1.
            model.values[0] = "1_1";
            Model.updateOrInsertModelInDb(model, context);
            assertEquals(cls.getName(), 1, Model.getModelsCount(context, cls));
        }
    }

    @Test
    public void insertUpdateQueryAndDelete() {
        PostModel stored = post("1_1", 1);
        stored.setIsReposted(true);
        Model.updateOrInsertModelInDb(stored, context);   // no row yet: inserted
        // A positive return is expected for the newly inserted "1_2".
        assertTrue(Model.insertModelInDb(post("1_2", 2), context) > 0);

        // a fetched post updates the row but keeps the excluded local mark
        Model.updateOrInsertModelInDbEx(post("1_1", 5), context, new HashSet<>(Collections.singleton("isReposted")));
        PostModel row = Model.getModelById(context, PostModel.class, "1_1");
        assertEquals(5, row.getLikes());
        assertTrue(row.isReposted());

        // a batch updates the known post and inserts the new one
        Model.updateOrInsertModelsInDb(new ArrayList<>(Arrays.asList(post("1_2", 7), post("1_3", 3))), context);
        // Ordered by _id, the rows are "1_1", "1_2", "1_3": the second holds the batch's 7 likes
        // and the third the date 3 * 1000 ms.
        ArrayList<PostModel> rows = Model.getModelsByQuery(context, PostModel.class, "groupId=?", new String[]{"1"}, "_id");
        assertEquals(3, rows.size());
        assertEquals(7, rows.get(1).getLikes());
        assertEquals(3000L, rows.get(2).getDate().getTime());

        Model.deleteModel(context, rows.get(0));
        // After "1_1" is deleted by object, this removes "1_3", the only post with 3 likes,
        // leaving "1_2" as the one row in group 1.
        Model.deleteModelsByQuery(context, PostModel.class, "likes=?", new String[]{"3"});
        assertEquals(1, Model.countModelsByQuery(context, PostModel.class, "groupId=?", new String[]{"1"}));
        assertNull(Model.getModelById(context, PostModel.class, "1_1"));
    }

    @Test
    public void changedSchemaHashAddsNewColumnsAndTables() {
        // the database of an older app version: posts_table without most columns, no comments_table
        SQLiteDatabase old = context.openOrCreateDatabase(CommonDbProvider.DATABASE_NAME, 0, null);
        old.execSQL("CREATE TABLE posts_table (_id text primary key, groupId long)");
        old.setVersion(CommonDbProvider.DATABASE_VERSION);
        old.close();
        // The version is left equal; only the stored hash differs, and the next Model call must
        // then add the missing columns and the comments table.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DB_HASH", "old").commit();

        PostModel post = post("1_1", 4);
        post.setIsCanComment(true);
        Model.updateOrInsertModelInDb(post, context);
        PostModel row = Model.getModelById(context, PostModel.class, "1_1");
        assertEquals(4, row.getLikes());
        assertTrue(row.isCanComment());

        CommentModel comment = new CommentModel();
        comment.setId("1_1_1");
        Model.updateOrInsertModelInDb(comment, context);
        assertEquals(1, Model.getModelsCount(context, CommentModel.class));
    }

    @Test
    public void freshModelLogsAndEqualsItsStoredRow() {
        CommentModel comment = new CommentModel();
        comment.setId("1_1_1");
        comment.log();
        Model.updateOrInsertModelInDb(comment, context);
        // A model with most fields unset must equal its row read back, so the defaults written and
        // read must match.
        assertTrue(comment.isEqual(Model.getModelById(context, CommentModel.class, "1_1_1")));
    }
}
