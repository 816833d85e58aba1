/*
 * A user record as stored in the JSON and passed as cursor rows. The stub flag is a string, and
 * isStubUser counts only "true", in any letter case, as a stub.
 */
package com.renvoria.sharedlogin;

public class SharedLoginUser {
    public boolean isStubUser() {
       return (is_stub_user.toLowerCase().equals("true"));
    }

    public String name;
    public String username;
    public String uuid;
    public String is_stub_user;
    public String stubUserState;
    public String environment;
    public SharedLoginAvatar avatar = new SharedLoginAvatar();
    public SharedLoginOauthData oauth = new SharedLoginOauthData();
}
