// Stand-in for the VK Android SDK, written for this project: permission names sent to auth.login.
package com.vk.sdk;

public class VKScope {
    public static final String FRIENDS = "friends";
    public static final String GROUPS = "groups";
    public static final String WALL = "wall";
    public static final String PHOTOS = "photos";
    public static final String VIDEO = "video";
}
