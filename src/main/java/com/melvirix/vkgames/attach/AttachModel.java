/*
 * Database row model for one attachment of a post, stored in attach_table with each column held
 * positionally in the inherited values array in the order of holders. Its constructors build it
 * from a PostModel: by copying the post's own media fields, from a JSON object of type photo, or
 * from a map whose photo, link or video sub-map is tried in that order. The id joins the post id
 * and the index, e.g. post "p1" with index 2 gives "p1_2". CREATOR and the Parcel constructor let
 * lists of it travel in Intents and Bundles, and GetVideo reads the video owner, id and link
 * through VideoAttachInterface.
 */
package com.melvirix.vkgames.attach;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.utils.AppUtils;
import com.melvirix.vkgames.utils.GetVideo;
import com.calvotor.common_lib.database.Model;
import com.calvotor.common_lib.utils.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachModel extends Model implements GetVideo.VideoAttachInterface {

    public AttachModel(PostModel postModel, int index){
        setId(postModel.getIdl() + "_" + index);
        setPostId(postModel.getIdl());
        setIndex(index);
        setGroupId(postModel.getGroupId());
        setPhoto(postModel.getPhoto());
        setLinkUrl(postModel.getLinkUrl());
        setVideoOwnerId(postModel.getVideoOwnerId());
        setVideoId(postModel.getVideoId());
        setIsVideo(postModel.isVideo());
    }

    /**
     * Only a "photo" type sets the photo URL; other types leave it unset, and a missing "type" or
     * "src_big" key makes getString throw JSONException.
     */
    public AttachModel(PostModel postModel, int index, JSONObject attach) throws JSONException{
        setId(postModel.getIdl() + "_" + index);
        setPostId(postModel.getIdl());
        setIndex(index);
        setGroupId(postModel.getGroupId());
        if (attach!=null && Utils.isStringsEquals(attach.getString("type"), "photo")) {
            JSONObject photo = attach.getJSONObject("photo");
            if (photo != null) {
                setPhoto(photo.getString("src_big"));
            }
        }
     }

    public AttachModel(PostModel postModel, int index, Map<String, Object> attachMap){
        setId(postModel.getIdl() + "_" + index);
        setPostId(postModel.getIdl());
        setIndex(index);
        setGroupId(postModel.getGroupId());
        // A map with none of the photo, link or video sub-maps ends in the RuntimeException below.
        Map<String, Object> attach = Utils.map2map(attachMap, "photo");
        if (attach!=null){
            // The first key whose value is non-empty wins, scanning left to right.
            final String[] IMAGE_KEYS = {"src_big", "photo_1280", "photo_807", "photo_604", "photo_130", "photo_75"};
            setPhoto(getStringValue(attach, IMAGE_KEYS));
        }else{
            attach = Utils.map2map(attachMap, "link");
            if (attach!=null){
                setPhoto(Utils.map2string(attach, "image_big"));
                setLinkUrl(Utils.map2string(attach, "url"));
            }else{
                attach = Utils.map2map(attachMap, "video");
                if (attach!=null){
                    final String[] IMAGE_KEYS = {"image_big", "photo_800", "photo_640", "photo_320", "photo_130", "photo_75"};
                    setPhoto(getStringValue(attach, IMAGE_KEYS));
                    String url = Utils.map2string(attach, "url");
                    // A video without a URL is marked as a video; if both ids are found a web link
                    // is built, e.g. group 5, owner -5 and vid 7 give the endpoint plus
                    // "/public5?z=video-5_7".
                    if (Utils.isStringEmpty(url) && Utils.isStringEmpty(url)) {
                        setIsVideo(true);
                        // "vid" is preferred over "id" when both are present and non-empty.
                        final String[] VIDEO_ID_KEYS = {"vid", "id"};
                        String vid = getStringValue(attach, VIDEO_ID_KEYS);
                        String owner_id = Utils.map2string(attach, "owner_id");

                        if (!Utils.isStringEmpty(vid) && !Utils.isStringEmpty(owner_id)) {
                            url = AppUtils.VK_WEB_ENDPOINT + "/public" + postModel.getGroupId() + "?z=video" + owner_id + "_" + vid;
                            setVideoOwnerId(owner_id);
                            setVideoId(vid);
                        }
                    }
                    // The link is set from the map's URL or from the built one; if neither exists
                    // it stays unset.
                    if (!Utils.isStringEmpty(url))
                        setLinkUrl(url);
                }else
                    throw new RuntimeException("unsupported attachment");
            }
        }
    }

    /**
     * Keys that are missing or map to empty values are skipped; the result is "" rather than null
     * when no key yields a value.
     */
    private static String getStringValue(Map<String, Object> map, String[] keys){
        for (String key:keys){
            if (map.containsKey(key)){
                String r = Utils.map2string(map, key);
                if (!Utils.isStringEmpty(r))
                    return r;
            }
        }
        return "";
    }

    public AttachModel (){}

    public AttachModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void init() {
        super.init();
        // The _id is a string built from post id and index in the constructors, not generated on
        // insert.
        IS_AUTOINCREMENT = false;
    }

    @Override
    public String getTable(){
        return TABLE;
    }

    @Override
    public Model.ModelField[] getFields() {
        return holders;
    }

    private static final String TABLE = "attach_table";
    /**
     * Array order fixes the values index every accessor below uses, from 0 for _id to 8 for
     * isVideo; reordering or inserting entries shifts all of them.
     */
    public static final Model.ModelField holders[] = {
            new Model.ModelField("_id", Model.Types.STRING),
            new Model.ModelField("postId", Model.Types.STRING, true),
            new Model.ModelField("attachIndex", Model.Types.INT),
            new Model.ModelField("groupId", Model.Types.LONG),
            new Model.ModelField("photo", Model.Types.STRING),
            new Model.ModelField("linkUrl", Model.Types.STRING),
            new Model.ModelField("videoOwnerId", Model.Types.STRING),
            new Model.ModelField("videoId", Model.Types.STRING),
            new Model.ModelField("isVideo", Model.Types.BOOLEAN),
    };

    public String getIdl(){
        return Utils.obj2string(this.values[0]);
    }

    public void setId(String value){
        this.values[0] = value;
    }

    public String getPostId(){
        return Utils.obj2string(this.values[1]);
    }

    public void setPostId(String value){
        this.values[1] = value;
    }

    public int getIndex(){
        return Utils.obj2int(this.values[2]);
    }

    public void setIndex(int value){
        this.values[2] = value;
    }

    @Override
    public long getGroupId(){
        return Utils.obj2long(this.values[3]);
    }

    public void setGroupId(long value){
        this.values[3] = value;
    }

    public String getPhoto(){
        return Utils.obj2string(this.values[4]);
    }

    public void setPhoto(String value){
        this.values[4] = value;
    }

    @Override
    public String getLinkUrl(){
        return Utils.obj2string(this.values[5]);
    }

    public void setLinkUrl(String value){
        this.values[5] = value;
    }

    @Override
    public String getVideoOwnerId() {
        return Utils.obj2string(this.values[6]);
    }

    public void setVideoOwnerId(String value){
        this.values[6] = value;
    }

    @Override
    public String getVideoId(){
        return Utils.obj2string(this.values[7]);
    }

    public void setVideoId(String value){
        this.values[7] = value;
    }

    @Override
    public boolean isVideo() {
        return Utils.obj2bool(this.values[8]);
    }

    public void setIsVideo(boolean value){
        this.values[8] = value;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which the Intent and Bundle list extras
     * in AttachActivity depend on.
     */
    public static final Parcelable.Creator<AttachModel> CREATOR = new Parcelable.Creator<AttachModel>() {
        @Override
        public AttachModel createFromParcel(Parcel parcel) {
            return new AttachModel(parcel);
        }

        @Override
        public AttachModel[] newArray(int size) {
            return new AttachModel[size];
        }
    };
}
