/*
 * Stores one feed post as a database row whose fields live in the inherited values array, each
 * accessor using its column's index in holders. One constructor builds a post from a JSONObject
 * with camelCase keys, another from a Map with snake_case keys. Both form the id as groupId_postId
 * and pass attachments to saveAttachments. That method copies the first attachment onto the post
 * and stores the rest as AttachModel rows. Static helpers classify a group id, and getComparator
 * gives the feed order.
 */
package com.melvirix.vkgames.post;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.GetVideo;
import com.melvirix.vkgames.utils.VkHelper;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PostModel extends Model implements GetVideo.VideoAttachInterface {

	private static final String TABLE = "posts_table";

	/**
	 * Column order here fixes the values indexes used by the accessors below; inserting or
	 * reordering a field shifts every index after it.
	 */
	public static final ModelField[] holders = new ModelField[]{
			new ModelField("_id", Types.STRING),
			new ModelField("fromId", Types.LONG),
			new ModelField("date", Types.DATE),
			new ModelField("text", Types.STRING),
			new ModelField("photo", Types.STRING),
			new ModelField("isPinned", Types.BOOLEAN),
			new ModelField("groupId", Types.LONG, true),
			new ModelField("linkUrl", Types.STRING),
			new ModelField("comments", Types.INT),
			new ModelField("likes", Types.INT),
			new ModelField("postId", Types.LONG, true),
			new ModelField("isLiked", Types.BOOLEAN),
			new ModelField("reposts", Types.INT),
			new ModelField("isReposted", Types.BOOLEAN),
			new ModelField("videoOwnerId", Types.STRING),
			new ModelField("videoId", Types.STRING),
			new ModelField("isVideo", Types.BOOLEAN),
			new ModelField("attachments", Types.INT),
			new ModelField("isCanComment", Types.BOOLEAN)
	};

	public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
		@Override
		public PostModel createFromParcel(Parcel in) {
			return new PostModel(in);
		}

		@Override
		public PostModel[] newArray(int size) {
			return new PostModel[size];
		}
	};

	public PostModel(Context context, long groupId, JSONObject jsonObject) throws JSONException {
		super();
		long postId = jsonObject.getLong("id");
		// For group 42 and post 7 the id is "42_7", so the same post number in two groups gives
		// two distinct rows.
		setId(Long.toString(groupId) + "_" + postId);
		setGroupId(groupId);
		setPostId(postId);
		setIsCanComment(true);
		// The server date is in seconds, while Date takes milliseconds.
		setDate(new Date(jsonObject.getLong("date") * 1000));
		setText(jsonObject.getString("text"));
		setIsPinned(false);

		// getJSONArray throws JSONException when the key is absent, which aborts the whole
		// constructor.
		JSONArray attachArray = jsonObject.getJSONArray("attachments");
		ArrayList<AttachModel> attachModels = new ArrayList<>(attachArray.length());
		for (int index = 0; index < attachArray.length(); index++) {
			try {
				// A bad attachment is logged and skipped but keeps its JSON index, so stored
				// indexes may have gaps.
				AttachModel attachModel = new AttachModel(this, index, attachArray.getJSONObject(index));
				attachModels.add(attachModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		saveAttachments(context, attachModels);

		JSONObject comments = jsonObject.getJSONObject("comments");
		if (comments != null) {
			setComments(comments.getInt("count"));
			setIsCanComment(comments.getBoolean("canComment"));
		}

		JSONObject likes = jsonObject.getJSONObject("likes");
		if (likes != null) {
			setLikes(likes.getInt("count"));
			setIsLiked(likes.getBoolean("isLiked"));
		}

		JSONObject reposts = jsonObject.getJSONObject("reposts");
		if (reposts != null) {
			setReposts(reposts.getInt("count"));
			setIsReposted(reposts.getBoolean("isReposted"));
		}
	}

	public PostModel(Context context, long groupId, Map<String, Object> map) {
		super();
		final String postType = Utils.map2string(map, "post_type");
		// Only an empty post_type or "post" is accepted; any other value throws RuntimeException
		// and no post is built.
		if (!Utils.isStringEmpty(postType) && !Utils.isStringsEquals("post", postType)) {
			throw new RuntimeException();
		}
		long postId = Utils.map2long(map, "id");
		setId(Long.toString(groupId) + "_" + postId);
		setGroupId(groupId);
		setPostId(postId);
		setIsCanComment(true);
		setFromId(Utils.map2long(map, "from_id"));
		setDate(new Date(Utils.map2long(map, "date") * 1000));
		setText(Utils.map2string(map, "text"));
		setIsPinned(Utils.map2bool(map, "is_pinned"));


		ArrayList<Object> attachList = Utils.map2list(map, "attachments");
		ArrayList<AttachModel> attachModels = new ArrayList<>(attachList.size());
		for (Object attach : attachList) {
			if (!(attach instanceof Map)) continue;
			try {
				//noinspection unchecked
				AttachModel attachModel = new AttachModel(this, attachModels.size(), (Map<String, Object>) attach);
				attachModels.add(attachModel);
				// A pinned post keeps only its first successfully parsed attachment.
				if (isPinned()) break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		saveAttachments(context, attachModels);

		final Map<String, Object> comments = Utils.map2map(map, "comments");
		setComments(Utils.map2int(comments, "count"));

		final Map<String, Object> likes = Utils.map2map(map, "likes");
		if (likes != null) {
			setLikes(Utils.map2int(likes, "count"));
			// isLiked changes only when user_likes is present, and any value above zero counts as
			// liked.
			if (likes.containsKey("user_likes")) {
				setIsLiked(Utils.map2int(likes, "user_likes") > 0);
			}
		}

		final Map<String, Object> reposts = Utils.map2map(map, "reposts");
		setReposts(Utils.map2int(reposts, "count"));

	}

	/**
	 * Counts every parsed attachment, copies photo, link and video fields of the first onto this
	 * post, then replaces this post's stored AttachModel rows with the rest. For example, 3
	 * attachments give attachments=3, with one copied onto the post and 2 saved as rows. The
	 * caller's list loses its first element, and setId must have run first because the queries use
	 * getIdl.
	 */
	private void saveAttachments(Context context, ArrayList<AttachModel> attachModels) {
		setAttachments(attachModels.size());
		if (attachModels.size() > 0) {
			AttachModel firstAttach = attachModels.get(0);
			setPhoto(firstAttach.getPhoto());
			setLinkUrl(firstAttach.getLinkUrl());
			setVideoOwnerId(firstAttach.getVideoOwnerId());
			setVideoId(firstAttach.getVideoId());
			setIsVideo(firstAttach.isVideo());
			attachModels.remove(0);
		}

		// Old rows for this post id are deleted whenever any exist, so a reparsed post with fewer
		// attachments leaves no stale rows.
		final int count = Model.countModelsByQuery(context, AttachModel.class, "postId=?", new String[]{ getIdl() });
		if (count > 0) {
			Model.deleteModelsByQuery(context, AttachModel.class, "postId=?", new String[]{getIdl()});
		}

		if (attachModels.size() > 0) {
			Model.updateOrInsertModelsInDb(attachModels, context);
		}
	}

	public PostModel() {
		super();
	}

	public PostModel(Parcel parcel) {
		super(parcel);
	}

	@Override public void init() {
		super.init();
		// The _id column holds the composed string id, so IS_AUTOINCREMENT is turned off.
		this.IS_AUTOINCREMENT = false;
	}

	@Override public String getTable() { return TABLE; }

	@Override public ModelField[] getFields() { return holders; }

	public String getIdl() {
		return Utils.obj2string(values[0]);
	}
	public void setId(String _id) {
		values[0] = _id;
	}

	public Long getFromId() {
		return Utils.obj2long(values[1]);
	}
	public void setFromId(long fromId) {
		values[1] = fromId;
	}

	public Date getDate() {
		return (Date)values[2];
	}
	public void setDate(Date date) {
		values[2] = date;
	}
	public String getDatePrintable() {
		// Day, short month name, year and a 12-hour clock time.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy - hh:mm:ss");
		return fmt.print(getDate().getTime());
	}

	public String getText() {
		return Utils.obj2string(values[3]);
	}
	public void setText(String text) {
		// Text is stored after AppUtils.formatText, so getText returns the formatted text rather
		// than the raw input.
		values[3] = AppUtils.formatText(text);
	}

	public String getPhoto() {
		return Utils.obj2string(values[4]);
	}
	public void setPhoto(String photo) {
		values[4] = photo;
	}

	public boolean isPinned() {
		return Utils.obj2bool(values[5]);
	}
	public void setIsPinned(boolean isPinned) {
		values[5] = isPinned;
	}

	@Override
	public long getGroupId() {
		return Utils.obj2long(values[6]);
	}
	public void setGroupId(Long groupId) {
		values[6] = groupId;
	}

	@Override
	public String getLinkUrl() {
		return Utils.obj2string(values[7]);
	}
	public void setLinkUrl(String linkUrl) {
		values[7] = linkUrl;
	}

	public int getComments() {
		return Utils.obj2int(values[8]);
	}
	public void setComments(int comments) {
		values[8] = comments;
	}

	public int getLikes() {
		return Utils.obj2int(values[9]);
	}
	public void setLikes(int likes) {
		values[9] = likes;
	}

	public long getPostId() {
		return Utils.obj2long(values[10]);
	}
	public void setPostId(long postId) {
		values[10] = postId;
	}

	public boolean isLiked() {
		return Utils.obj2bool(values[11]);
	}
	public void setIsLiked(boolean isLiked) {
		values[11] = isLiked;
	}

	public int getReposts() {
		return Utils.obj2int(values[12]);
	}
	public void setReposts(int reposts) {
		values[12] = reposts;
	}

	public boolean isReposted() {
		return Utils.obj2bool(values[13]);
	}
	public void setIsReposted(boolean isReposted) {
		values[13] = isReposted;
	}

	@Override
	public String getVideoOwnerId() {
		return Utils.obj2string(values[14]);
	}
	public void setVideoOwnerId(String videOwnerId) {
		values[14] = videOwnerId;
	}

	@Override
	public String getVideoId() {
		return Utils.obj2string(values[15]);
	}
	public void setVideoId(String videoId) {
		values[15] = videoId;
	}

	@Override
	public boolean isVideo() {
		return Utils.obj2bool(values[16]);
	}
	public void setIsVideo(boolean isVideo) {
		values[16] = isVideo;
	}

	public int getAttachments() {
		return Utils.obj2int(values[17]);
	}
	public void setAttachments(int attachments) {
		values[17] = attachments;
	}

	public boolean isCanComment() {
		return Utils.obj2bool(values[18]);
	}
	public void setIsCanComment(boolean isCanComment) {
		values[18] = isCanComment;
	}

	public static boolean isVk(long groupId) {
		// Any non-zero group id counts as a VK group.
		return groupId != 0;
	}

	public static boolean isGibrid(long groupId) {
		return groupId == VkHelper.GAMES_ID;
	}

	public boolean isAds() {
		// False here, so for a plain post isGibrid depends only on the group id.
		return false;
	}

	public boolean isVk() {
		return isVk(getGroupId());
	}

	public boolean isGibrid() {
		return isGibrid(getGroupId()) && !isAds();
	}

	public static Comparator<PostModel> getComparator() {
		return new Comparator<PostModel>() {
			@Override
			public int compare(PostModel lhs, PostModel rhs) {
				// Pinned posts sort before unpinned ones; otherwise the later date comes first. So
				// a pinned post from time 100 precedes an unpinned one from time 200, which
				// precedes an unpinned one from time 150.
				return (lhs.isPinned() && !rhs.isPinned()) ? -1 : (!lhs.isPinned() && rhs.isPinned()) ? 1 : rhs.getDate().compareTo(lhs.getDate());
			}
		};
	}
}
