/*
 * Serves a stored list of signed-in users to other apps through a read-only content provider
 * query. The whole list is kept as one JSON string in a preferences file. The file is opened once
 * into a shared static field: encrypted with a keystore key on API 23 and up, and plain below that
 * or when encrypted setup fails. Every static entry point opens it lazily if onCreate has not run
 * yet. A query finds the caller's package from the Binder UID and checks that package and its
 * signing-certificate hash against a fixed allow-list. It then checks the URI authority, decodes
 * the JSON with Gson and turns each user into a cursor row.
 */
package com.renvoria.sharedlogin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides login info for other Renvoria apps.
 * Only callers whose package id and signing certificate hash are known get the stored users.
 */
final public class RenvoriaLoginContentProvider  extends ContentProvider {

    /**
     * The encrypted and plain paths both use this one file name, so a fallback opens the same
     * name.
     */
    private static final String ACCOUNT_PREFS_FILE = "Auth";
    /**
     * The whole users list is stored under this single key as a JSON string, written by
     * SaveUsersListToPrefs and read by GetUsersListFromPrefs.
     */
    private static final String USERS_LIST_JSON_KEY = "UsersListJson";
    /**
     * Shared by query and all the static helpers; it stays null until InitPrefs runs, which is why
     * each entry point checks it before use.
     */
    private static SharedPreferences pref;
    /**
     * Appended to this app's package name to form the only authority query answers, e.g. package
     * "a.b" gives "a.b.android.LoginProvider".
     */
    public static final String AUTHORITY_SUFFIX = ".android.LoginProvider";

    @Override
    public boolean onCreate() {
        Context mainContext = getContext();
        // The application context is passed because the preferences object is kept in a static
        // field for the life of the process.
        InitPrefs(mainContext.getApplicationContext());
        return true;
    }

    /**
     * Stores the opened preferences in pref. Any exception from the encrypted path is logged and
     * swallowed so that the plain file is used instead.
     */
    private static void InitPrefs(Context mainContext)
    {
        SharedPreferences localPrefs = null;

        try{
            // Below API 23 the plain private file is used directly, without trying encryption.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                localPrefs = EncryptedSharedPreferences.create(
                        ACCOUNT_PREFS_FILE,
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        mainContext,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            }
            else {
                localPrefs = mainContext.getSharedPreferences(ACCOUNT_PREFS_FILE, Context.MODE_PRIVATE);
            }
        }
        catch (Exception e){
            System.err.println("Exception creating encrypted prefs:" + e);
        }

        // Fall back to plain preferences when the encrypted ones could not be created
        if ((localPrefs==null) && (mainContext!=null)){
            localPrefs = mainContext.getSharedPreferences(ACCOUNT_PREFS_FILE, Context.MODE_PRIVATE);
        }
        pref = localPrefs;
    }

    /**
     * Replaces the whole stored list with the given JSON, unchecked; apply updates the in-memory
     * value at once and writes to disk in the background.
     */
    public static void SaveUsersListToPrefs(String usersListJson, Context mainActivity){
        if (pref==null){
            InitPrefs( mainActivity );
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(USERS_LIST_JSON_KEY, usersListJson);
        editor.apply();
    }

    public static SharedLoginUsersList GetUsersListFromPrefs(Context mainContext){
        if (pref==null){
            InitPrefs( mainContext );
        }

        // A missing key yields null, which GetUsersListFromJson turns into an empty list.
        String usersListJson = pref.getString(USERS_LIST_JSON_KEY, null);
        return GetUsersListFromJson(usersListJson);
    }


    /**
     * Returns a new empty list for null input or when Gson throws; otherwise it returns whatever
     * Gson decoded.
     */
    public static SharedLoginUsersList GetUsersListFromJson(String usersListJson) {
        SharedLoginUsersList sharedloginUsersList = new SharedLoginUsersList();

        if (usersListJson == null) return sharedloginUsersList;

        Gson gson = new Gson();
        try {
            sharedloginUsersList = gson.fromJson(usersListJson, SharedLoginUsersList.class);
        } catch (Exception e) {
            System.err.println("Exception decoding json usersList:" + e);
        }
        return sharedloginUsersList;
    }

    /**
     * Allow-list keyed by package name. The value must equal the string
     * SignatureUtils.getSignatureHash returns for that package exactly, so letter case and
     * separators matter.
     */
    private static final Map<String, String> packageSignatureMap = new HashMap<String, String>() {{
        put("no.mobitroll.renvoria.android", "9C:67:D3:2C:A3:20:4E:A7:80:40:F7:78:AC:DE:0D:08:B1:BC:6A:0F:19:88:05:BD:0B:CF:C3:92:BE:5C:C2:F8");
        put("com.renvoria.kids", "9C:67:D3:2C:A3:20:4E:A7:80:40:F7:78:AC:DE:0D:08:B1:BC:6A:0F:19:88:05:BD:0B:CF:C3:92:BE:5C:C2:F8");
        put("com.renvoria.algebra12", "56:3C:DA:7E:9B:2D:35:14:2D:FB:08:36:32:4C:5A:75:01:2F:58:38:39:81:AD:D0:9F:4D:E8:C0:11:78:F7:64");
        put("com.renvoria.algebra5", "5A:D8:C4:15:92:0A:2B:9C:2D:B4:FD:40:E1:1D:03:5F:A6:CF:3A:7C:E3:2C:98:3C:59:14:0F:A7:6D:B5:A4:43");
        put("com.renvoria.bignumbers", "0F:57:81:95:FB:12:5D:E6:29:C7:01:0D:6C:5C:91:BC:CC:DA:96:44:1C:43:27:57:19:BC:6C:04:0F:BF:E7:10");
        put("com.renvoria.geometry", "F4:13:98:8A:97:CF:2B:2A:A1:3D:BF:DC:5D:13:C2:81:56:CD:68:95:39:08:F4:0C:48:F6:D1:3E:95:69:8B:3F");
        put("com.renvoria.chess", "65:2E:89:1C:90:6C:B4:A6:3F:C5:1E:FE:60:AE:03:87:0B:87:C3:C5:B4:CC:76:6C:67:2C:3D:67:48:29:F9:65");
        put("com.renvoria.read", "78:89:1B:4E:EA:03:FE:B3:F4:67:DE:73:4A:72:26:67:EC:66:B7:FC:A5:C7:4F:FF:0D:F4:B4:1C:8A:BE:6F:61");
        put("com.renvoria.numbers", "73:CE:ED:0E:7C:01:0F:75:4B:FE:0C:65:FE:53:DE:A2:37:06:E1:A1:5D:A0:BF:E9:C4:B0:73:33:F9:DA:62:8E");
        put("com.renvoria.multiplication", "26:33:24:98:64:51:6E:EF:25:DE:EA:64:B9:E9:9C:69:7B:9F:62:EB:B3:5E:FC:09:05:E8:D8:E0:D6:CB:80:58");
    }};

    /**
     * Returns null for every rejection, failure or empty list, so a caller can't tell these cases
     * apart from the result alone.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (uri==null) return null;

        try {
            Context mainContext = getContext();

            Context mainActivity = null;
            if (mainContext!=null) mainActivity = mainContext.getApplicationContext();

            String packageId = null;
            PackageManager pm = null;
            if (mainContext != null) pm = mainContext.getPackageManager();
            if (pm != null) {
                // The caller is taken from the binder transaction's UID, not from anything in the
                // request arguments.
                packageId = pm.getNameForUid(Binder.getCallingUid());
            }

            String signature = SignatureUtils.INSTANCE.getSignatureHash(mainContext, packageId);

            // An unknown package, including null when the name lookup failed, fails containsKey
            // first, so get is never called for a missing key.
            if (!packageSignatureMap.containsKey(packageId) || !packageSignatureMap.get(packageId).equals(signature)) {
                System.err.println("Unauthorized access to RenvoriaLoginContentProvider.  packageId:" + packageId + "   signature:" + signature);
                return null;
            }

            if (pref==null){
                InitPrefs( mainActivity );
            }

            // A URI with a different authority gets null. A URI with no authority throws in
            // equals, which the catch below also turns into null.
            String expectedAuthority = mainActivity.getPackageName() + AUTHORITY_SUFFIX;
            if (!uri.getAuthority().equals(expectedAuthority)){
                System.out.println("different authority, expected:" + expectedAuthority + "  uri.getAuthority():" + uri.getAuthority());
                return null;
            }

            SharedLoginUsersList sharedloginUsersList = GetUsersListFromPrefs(mainActivity);

            // Stub users are counted even when the selection doesn't ask for them. A list holding
            // only stub users therefore yields an empty cursor rather than null.
            int rowCount = sharedloginUsersList.users.size() + sharedloginUsersList.stubUsers.size();

            if (rowCount > 0) {
                // Column order must match the array order in MakeCursorRowFromUser; readers look
                // these columns up by name.
                String[] columns = new String[]{"device_secret", "id_token", "name", "user_name", "uuid", "avatar_spec", "expiry_date", "is_stub_user", "environment"};
                MatrixCursor matrixCursor = new MatrixCursor(columns);

                for (SharedLoginUser sharedloginUser : sharedloginUsersList.users) {
                    matrixCursor.addRow(MakeCursorRowFromUser(sharedloginUser));
                }

                // Stub users are added only when the selection is exactly "stubUsers=true",
                // ignoring case; any other selection, including null, returns real users only.
                if ((selection != null) && (selection.toLowerCase().equals("stubusers=true"))) {
                    for (SharedLoginUser sharedloginUser : sharedloginUsersList.stubUsers) {
                        matrixCursor.addRow(MakeCursorRowFromUser(sharedloginUser));
                    }
                }

                System.out.println("RenvoriaLoginContentProvider " + mainActivity.getPackageName() + " returning:" + matrixCursor.getCount() + " rows");

                return matrixCursor;
            } else {
                System.out.println("no shared login data");
            }
        }
        catch (Exception e){
            // Any exception is logged without its details and the query returns null.
            System.err.println("Exception on RenvoriaLoginContentProvider");
        }


        return null;
    }

    /**
     * Flattens one user into the column order above; avatar_spec carries avatar.url and
     * expiry_date carries oauth.expires.
     */
    private Object[] MakeCursorRowFromUser(SharedLoginUser sharedloginUser) {
        return new Object[]{
                sharedloginUser.oauth.device_secret
                , sharedloginUser.oauth.id_token
                , sharedloginUser.name
                , sharedloginUser.username
                , sharedloginUser.uuid
                , sharedloginUser.avatar.url
                , sharedloginUser.oauth.expires
                , sharedloginUser.is_stub_user
                , sharedloginUser.environment
        };
    }


    @Override
    public String getType(Uri uri) {
        // Only query is supported; getType returns null for every URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the provider are ignored; the list changes only through
        // SaveUsersListToPrefs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
