/*
 * Builds a merged users list for the running app. It starts from this app's own stored list, then
 * queries the provider of every other listed package that is installed and enabled. Each returned
 * row is folded in by uuid: a real user takes precedence over a stub user, and within the same
 * kind the entry with the later expiry is kept. The result is returned as JSON, and
 * SetUsersListJson stores a JSON list back through the provider class's static preferences.
 * GetUsersListJson must run first, because every private helper reads the mainActivity field it
 * sets.
 */
package com.renvoria.sharedlogin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The app extracts shared login users from other apps and adds them to the current list of users.
 */
public class RenvoriaSharedLoginStorage {
    private final String ACCOUNT_PREFS_FILE = "Auth";

    /**
     * getInstance always returns this one object. The mainActivity field belongs to the instance
     * and is overwritten on each GetUsersListJson call.
     */
    private static final RenvoriaSharedLoginStorage instance = new RenvoriaSharedLoginStorage();
    private Activity mainActivity;

    public RenvoriaSharedLoginStorage() {
    }

    public static RenvoriaSharedLoginStorage getInstance() {
        return instance;
    }


    /**
     * Maps each package to the URI queried for it; a URI's authority must match what that
     * package's provider accepts.
     */
    final private Map<String, String> sharedLoginDataProviders = new HashMap<String, String>() {{
        put("no.mobitroll.renvoria.android", "content://no.mobitroll.renvoria.android.LoginProvider");
        put("com.renvoria.kids", "content://com.renvoria.kids.LoginProvider");
        put("com.renvoria.algebra12", "content://com.renvoria.algebra12.android.LoginProvider");
        put("com.renvoria.algebra5", "content://com.renvoria.algebra5.android.LoginProvider");
        put("com.renvoria.bignumbers", "content://com.renvoria.bignumbers.android.LoginProvider");
        put("com.renvoria.geometry", "content://com.renvoria.geometry.android.LoginProvider");
        put("com.renvoria.chess", "content://com.renvoria.chess.android.LoginProvider");
        put("com.renvoria.read", "content://com.renvoria.read.android.LoginProvider");
        put("com.renvoria.numbers", "content://com.renvoria.numbers.android.LoginProvider");
        put("com.renvoria.multiplication", "content://com.renvoria.multiplication.android.LoginProvider");
    }};

    public String GetUsersListJson(Activity mainActivity){
        // Set before anything else, because every helper below reads this field.
        this.mainActivity = mainActivity;
        SharedLoginUsersList sharedloginUsersList = RetrieveLocalAndExternalSharedUsersList();
        Gson gson = new Gson();
        return gson.toJson(sharedloginUsersList);
    }

    private SharedLoginUsersList RetrieveLocalAndExternalSharedUsersList() {
        // The stored local list is the baseline that external rows are merged into, so local
        // entries win ties on expiry.
        SharedLoginUsersList sharedloginUsersList = RenvoriaLoginContentProvider.GetUsersListFromPrefs(mainActivity);

        String mainActivityPackageId = mainActivity.getPackageName();

        for (Map.Entry<String, String> sharedLoginDataProvider : sharedLoginDataProviders.entrySet()) {
            String packageId = sharedLoginDataProvider.getKey();
            String sharedLoginDataProviderUri = sharedLoginDataProvider.getValue();

            // This app's own provider is skipped, since its data is already in the local list.
            if (packageId.equals(mainActivityPackageId)) continue;

            QuerySharedLoginDataProvider(packageId, sharedLoginDataProviderUri, sharedloginUsersList );
        }

        return sharedloginUsersList;
    }


    /**
     * A disabled app counts as not installed; an absent one makes getApplicationInfo throw
     * NameNotFoundException.
     */
    private boolean IsPackageInstalled(String packageId, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageId, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void QuerySharedLoginDataProvider(String packageId, String sharedLoginDataProvider, SharedLoginUsersList sharedloginUsersList) {


        System.out.println("\nquery sharedLoginDataProvider:" + sharedLoginDataProvider);

        if (!IsPackageInstalled(packageId, mainActivity.getPackageManager())) {
            System.out.println("NOT installed : " + packageId);
            return;
        }

        Cursor cursor = null;

        try {
            Uri uri = Uri.parse(sharedLoginDataProvider);

            // Stub users are always requested too. A provider that rejects this app returns null,
            // which lands in the null-cursor branch.
            cursor = mainActivity.getContentResolver().query(uri, null, "stubUsers=true", null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                // Rows are walked by count. The uuid column check is the same for every row, so a
                // provider without that column contributes nothing.
                for (int i = 0; i < cursor.getCount(); i++) {
                    int uuid_column = cursor.getColumnIndex("uuid");

                    if (uuid_column != -1) {
                        AddUserFromCursorToList(cursor, sharedloginUsersList);
                    }
                    cursor.moveToNext();
                }
            } else {
                System.out.println("null cursor for " + sharedLoginDataProvider + "  Is app installed?");
            }

        }
        catch (Exception e) {
            System.out.println("QuerySharedLoginDataProvider exceptiom:" + e);
        } finally {

            // Runs after both success and exceptions, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void AddUserFromCursorToList(Cursor cursor, SharedLoginUsersList sharedloginUsersList){

        SharedLoginUser sharedloginUser = new SharedLoginUser();

        sharedloginUser.uuid = GetStringOrNull( cursor, "uuid");
        // uuid is the merge key, so a row with a null or empty uuid is dropped before any other
        // column is read.
        if ((sharedloginUser.uuid == null) || (sharedloginUser.uuid.equals(""))) return;

        sharedloginUser.oauth.device_secret = GetStringOrNull( cursor, "device_secret");
        sharedloginUser.oauth.id_token = GetStringOrNull( cursor, "id_token");
        // A missing or unreadable expiry becomes 0, which never replaces an existing entry with a
        // positive expiry, because the comparison is strictly greater.
        sharedloginUser.oauth.expires = GetLongOrZero(cursor, "expiry_date");


        sharedloginUser.name = GetStringOrNull( cursor, "name");
        sharedloginUser.username = GetStringOrNull( cursor, "user_name");

        sharedloginUser.avatar.url = GetStringOrNull( cursor, "avatar_spec");

        // Normalised to the string "true" or "false", so isStubUser never gets null for rows read
        // here.
        sharedloginUser.is_stub_user = GetStringOrFalse( cursor, "is_stub_user");
        // The provider above returns no stub_user_state column, so for its rows the lookup throws
        // inside GetStringOrNull and this stays null.
        sharedloginUser.stubUserState = GetStringOrNull( cursor, "stub_user_state");
        sharedloginUser.environment = GetStringOrNull( cursor, "environment");


        AddToListResolvingDuplicates(sharedloginUser, sharedloginUsersList);
    }

    /**
     * Example: users holds u1 with expiry 100. Adding real u1 with expiry 200 replaces it, adding
     * real u1 with expiry 50 changes nothing, and adding stub u1 returns at once.
     */
    private void AddToListResolvingDuplicates(SharedLoginUser sharedloginUser, SharedLoginUsersList sharedloginUsersList){
        boolean addUserToStubUsers = sharedloginUser.isStubUser();

        if (addUserToStubUsers == false) {
            // A real user first drops any stub with the same uuid, so the stub scan below can't
            // match it and it ends up in users.
            sharedloginUsersList.stubUsers.removeIf(s -> (s.uuid.equals(sharedloginUser.uuid)));
        }

        for (int i = 0; i < sharedloginUsersList.users.size(); ++i) {
            SharedLoginUser sharedloginUserFromList = sharedloginUsersList.users.get(i);
            if (sharedloginUser.uuid.equals(sharedloginUserFromList.uuid)) {
                if (addUserToStubUsers == true) {
                    return; // The user already exists as a real user, we can not add as a stub user
                }

                // Only a strictly later expiry replaces the entry; with an equal expiry the
                // existing entry stays.
                if (sharedloginUser.oauth.expires > sharedloginUserFromList.oauth.expires) {
                    // we found a user with the same uuid and matching token type(real or stubUsers) in the list, but the one we are adding has a newer token, so swap
                    sharedloginUsersList.users.set(i, sharedloginUser);
                }
                return;
            }
        }

        // Only stub users can match here, because a real user's stub duplicates were removed
        // above.
        for (int i = 0; i < sharedloginUsersList.stubUsers.size(); ++i) {
            SharedLoginUser sharedloginUserFromList = sharedloginUsersList.stubUsers.get(i);
            if (sharedloginUser.uuid.equals(sharedloginUserFromList.uuid)) {
                if (sharedloginUser.oauth.expires > sharedloginUserFromList.oauth.expires) {
                    // we found a user with the same uuid and matching token type(real or stubUsers) in the list, but the one we are adding has a newer token, so swap
                    sharedloginUsersList.stubUsers.set(i, sharedloginUser);
                }
                return;
            }
        }

        // A uuid not yet present in either list is appended to the list for its kind.
        if (addUserToStubUsers == true) {
            sharedloginUsersList.stubUsers.add(sharedloginUser);
        } else {
            sharedloginUsersList.users.add(sharedloginUser);
        }
    }


    /**
     * True only when the column text is "true" in any letter case; a missing column or a read
     * error gives false.
     */
    private boolean GetBoolOrFalse(Cursor cursor, String columnName) {
        String value = null;
        try {
            value = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (Exception e){ }
        return ((value != null) && (value.toLowerCase().equals("true")));
    }

    /**
     * A missing column makes getColumnIndexOrThrow throw; the exception is swallowed and null is
     * returned, the same as an SQL null.
     */
    private String GetStringOrNull(Cursor cursor, String columnName) {
        String value = null;
        try {
            value = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (Exception e){ }
        return value;
    }

    /**
     * Same test as GetBoolOrFalse, but the answer is returned as the string "true" or "false", the
     * form is_stub_user holds.
     */
    private String GetStringOrFalse(Cursor cursor, String columnName) {
        String value = null;
        try {
            value = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (Exception e){ }
        return (Boolean.valueOf((value != null) && (value.toLowerCase().equals("true")))).toString();
    }

    /**
     * A missing column or a read error leaves the starting value of 0.
     */
    private Long GetLongOrZero(Cursor cursor, String columnName) {
        Long value = 0L;
        try {
            value = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        }
        catch (Exception e){}
        return value;
    }


    private static final String COLUMN_DEVICE_SECRET = "device_secret";
    private static final String COLUMN_ID_TOKEN = "id_token";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_USER_NAME = "user_name";
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_AVATAR = "avatar_spec";
    private static final String COLUMN_EXPIRY_DATE = "expiry_date";
    private static final String COLUMN_IS_STUB_USER = "is_stub_user";
    private static final String COLUMN_STUB_USER_STATE = "stub_user_state";
    private static final String COLUMN_ENVIRONMENT = "environment";

    /**
     * Saves the given JSON unchanged as the whole stored list, replacing the previous one.
     */
    public void SetUsersListJson(Activity mainActivity, String usersListJson) {
        RenvoriaLoginContentProvider.GetUsersListFromJson(usersListJson);
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(usersListJson, mainActivity);
    }
}
