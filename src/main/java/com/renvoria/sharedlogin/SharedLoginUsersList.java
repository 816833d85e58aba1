/*
 * Users kept in two separate lists by kind, real and stub; both start empty, so a new list has no
 * users of either kind.
 */
package com.renvoria.sharedlogin;

import java.util.ArrayList;

public class SharedLoginUsersList {
    public ArrayList<SharedLoginUser> users = new ArrayList<>();
    public ArrayList<SharedLoginUser> stubUsers = new ArrayList<>();
}
