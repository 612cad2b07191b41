/*
 * Maps one comment of a wall post onto a row of the comments table through the Model base class.
 * Each column value sits in the values array at the index of its ModelField in holders. Two
 * constructors build a comment from a server reply: one from a parsed map, and one from a JSON
 * object that also carries the author's name and avatar. The empty and Parcel constructors serve
 * the base class for loading and restoring.
 */
package com.melvirix.vkgames.comment;

import android.os.Parcel;

import com.melvirix.vkgames.utils.AppUtils;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel extends Model {
    private static final String TABLE = "comments_table";

    /**
     * The column order here fixes the values indices used by every getter and setter below, so
     * inserting or reordering a field means renumbering all of them.
     */
    public static final ModelField[] holders = new ModelField[]{
            new ModelField("_id", Types.STRING),
            new ModelField("text", Types.STRING),
            new ModelField("postId", Types.LONG, true),
            new ModelField("date", Types.DATE),
            new ModelField("fromId", Types.LONG),
            new ModelField("userName", Types.STRING),
            new ModelField("userPhoto", Types.STRING),
            new ModelField("groupId", Types.LONG, true),
    };

    @Override
    public void init() {
        super.init();
        // Ids are built from the reply rather than generated by the database, so auto-increment
        // stays off.
        IS_AUTOINCREMENT = false;
    }

    @Override
    public String getTable() {
        return TABLE;
    }

    @Override
    public ModelField[] getFields() {
        return holders;
    }

    public CommentModel(long groupId, long postId, Map<String, Object> map) {
        // The id joins group, post and comment id: group 5, post 12 and cid 40 give "5_12_40". The
        // same cid under another post does not collide, and fetching the same comment again maps
        // to the same row.
        setId(groupId + "_" + postId + "_" + Utils.map2long(map, "cid"));
        setPostId(postId);
        setGroupId(groupId);
        setText(Utils.map2string(map, "text"));
        // The reply gives seconds, and multiplying by 1000 turns them into the milliseconds Date
        // expects; for example, 1500 becomes 1500000.
        setDate(new Date(Utils.map2long(map, "date") * 1000));
        // Name and photo stay unset here and are filled in later from a separate user lookup.
        setFromId(Utils.map2long(map, "from_id"));
    }

    public CommentModel(long groupId, long postId, JSONObject object) throws JSONException {
        setId(groupId + "_" + postId + "_" + object.getString("cid"));
        setPostId(postId);
        setGroupId(groupId);
        setText(object.getString("text"));
        setDate(new Date(object.getLong("date") * 1000));
        setFromId(object.getLong("from_id"));

        JSONObject user = object.getJSONObject("owner");
        if (user != null) {
            setUserName(user.getString("name"));
            setUserPhoto(user.getString("avatar"));
        }
    }

    public CommentModel() {
    }

    public CommentModel(Parcel in) {
        super(in);
    }

    public String getIdl() {
        return Utils.obj2string(values[0]);
    }

    public void setId(String id) {
        values[0] = id;
    }

    public String getText() {
        return Utils.obj2string(values[1]);
    }

    public void setText(String text) {
        values[1] = AppUtils.formatText(text);
    }

    public Long getPostId() {
        return Utils.obj2long(values[2]);
    }

    public void setPostId(long postId) {
        values[2] = postId;
    }

    public Date getDate() {
        return (Date) values[3];
    }

    public void setDate(Date date) {
        values[3] = date;
    }

    public long getFromId() {
        return Utils.obj2long(values[4]);
    }

    public void setFromId(long fromId) {
        values[4] = fromId;
    }

    public String getUserName() {
        return Utils.obj2string(values[5]);
    }

    public void setUserName(String userName) {
        values[5] = userName;
    }

    public String getUserPhoto() {
        return Utils.obj2string(values[6]);
    }

    public void setUserPhoto(String userPhoto) {
        values[6] = userPhoto;
    }

    public long getGroupId() {
        return Utils.obj2long(values[7]);
    }

    public void setGroupId(long groupId) {
        values[7] = groupId;
    }
}
