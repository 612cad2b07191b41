// Stand-in for the VK Android SDK, written for this project: the wall photo upload, one multipart
// POST to the stand-in server's photos.uploadWall.
package com.vk.sdk.api;

import java.io.File;

public class VKApi {
    public static VKRequest uploadWallPhotoRequest(File image, long userId, int groupId) {
        VKRequest request = new VKRequest("photos.uploadWall", VKParameters.from("user_id", userId, "group_id", groupId));
        request.mPhoto = image;
        return request;
    }
}
