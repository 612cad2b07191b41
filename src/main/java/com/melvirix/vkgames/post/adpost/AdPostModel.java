/*
 * Represents a post from an ad feed as a PostModel stored in its own table, with one feedId column
 * added after all the inherited fields. Because isAds returns true, PostViewHolder reports views
 * and link taps for these posts and sends their likes through ApiHelper.
 */
package com.melvirix.vkgames.post.adpost;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvirix.vkgames.post.PostModel;
import com.calvotor.common_lib.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPostModel extends PostModel {
	
	private static final String TABLE = "ad_posts_table";

	/**
	 * Copies the inherited fields in order and appends feedId last. For example, with 20 inherited
	 * fields, feedId is field 20 and values[20] holds it.
	 */
	public static final ModelField[] ad_holders = new ModelField[holders.length + 1];
	static {
		for (int i = 0; i < holders.length; i++) {
			ad_holders[i] = holders[i];
		}
		ad_holders[holders.length] = new ModelField("feedId", Types.LONG, true);
	}

    /**
     * Declared as a creator of PostModel, but it builds AdPostModel instances, so parcelled ads
     * come back as ads.
     */
    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        public AdPostModel createFromParcel(Parcel in) {
            return new AdPostModel(in);
        }

        public AdPostModel[] newArray(int size) {
            return new AdPostModel[size];
        }
    };
	
	public AdPostModel(Context context, long groupId, JSONObject json) throws JSONException {
		super(context, groupId, json);
	}
	
	public AdPostModel(Parcel in) {
		super(in);
	}

    public AdPostModel() { }

	@Override
	public String getTable() {
		return TABLE;
	}

	@Override
	public ModelField[] getFields() {
		return ad_holders;
	}

	public long getFeedId() {
		// Reads the slot just after the inherited fields, which is the feedId column appended in
		// ad_holders.
		return Utils.obj2long(values[holders.length]);
	}

	public void setFeedId(Long feedId) {
		values[holders.length] = feedId;
	}

	@Override
	public boolean isAds() {
		return true;
	}
}
