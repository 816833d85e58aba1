/*
 * Avatar fields filled from the users JSON; only url passes through the provider, in its
 * avatar_spec column.
 */
package com.renvoria.sharedlogin;

public class SharedLoginAvatar {
    public String bitmojiAvatarId;
    public String type;
    public String contentType;
    public String id;
    public String url;
    public int width;
    public int height;
}
