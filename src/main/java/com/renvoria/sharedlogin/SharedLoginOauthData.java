/*
 * Per-user token data; expires is the value compared to keep the newer of two duplicates.
 */
package com.renvoria.sharedlogin;

public class SharedLoginOauthData {
    public String device_secret;
    public String id_token;
    public long expires;
}
