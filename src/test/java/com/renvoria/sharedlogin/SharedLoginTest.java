/*
 * Tests RenvoriaLoginContentProvider and RenvoriaSharedLoginStorage with Robolectric. Users are
 * saved as JSON to prefs, and the provider answers only callers whose package and certificate hash
 * match its allow-list. GetUsersListJson merges rows from sibling providers into the stored list.
 * The caller is faked by mapping a uid to a package name and making that uid the Binder calling
 * uid. Static state is reset through reflection: pref is cleared before each test, and the test
 * caller is removed from packageSignatureMap after each test.
 */
package com.renvoria.sharedlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Map;

/**
 * The provider that sibling apps query, the stored users list, and the list merged
 * from every installed sibling's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedLoginTest {
    private static final Uri OWN_URI = Uri.parse("content://com.renvoria.algebra5.android.LoginProvider");
    /**
     * The provider's column names in query order; SiblingProvider's rows follow the same order.
     */
    private static final String[] COLUMNS = {"device_secret", "id_token", "name", "user_name", "uuid", "avatar_spec", "expiry_date", "is_stub_user", "environment"};
    private static final String CALLER = "com.renvoria.sibling.test";
    /**
     * Its only role is to link ShadowBinder's calling uid to the package name given to
     * setNameForUid.
     */
    private static final int CALLER_UID = 10077;
    /**
     * Any bytes serve as a certificate; allowTestCaller hashes these same bytes, so only packages
     * installed with them match the entry it adds.
     */
    private static final byte[] TEST_CERTIFICATE = "test certificate".getBytes();
    /**
     * One real user u1 expiring at 200, and one stub user u2 expiring at 100.
     */
    private static final String USERS_JSON = "{\"users\":[" + user("u1", "Ada", "false", 200) + "],"
            + "\"stubUsers\":[" + user("u2", "Stub", "true", 100) + "]}";

    private Activity activity;

    private static String user(String uuid, String name, String stub, long expires) {
        return "{\"name\":\"" + name + "\",\"username\":\"" + name.toLowerCase() + "\",\"uuid\":\"" + uuid
                + "\",\"is_stub_user\":\"" + stub + "\",\"environment\":\"prod\",\"avatar\":{\"url\":\"https://a/" + uuid
                + ".png\"},\"oauth\":{\"device_secret\":\"s-" + uuid + "\",\"id_token\":\"t-" + uuid + "\",\"expires\":" + expires + "}}";
    }

    /** A sibling app's provider, answering with the rows that the test gives it. */
    public static class SiblingProvider extends ContentProvider {
        final MatrixCursor rows = new MatrixCursor(COLUMNS);

        public SiblingProvider row(String uuid, String name, String stub, long expires) {
            // Values follow COLUMNS order; avatar_spec is null, and name also fills user_name.
            rows.addRow(new Object[]{"s-" + uuid, "t-" + uuid, name, name, uuid, null, expires, stub, "prod"});
            return this;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Each query returns the same cursor whatever its arguments.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> packageSignatureMap() throws Exception {
        // The allow-list is a private static map, reached by reflection so the test can add its
        // own caller.
        Field field = RenvoriaLoginContentProvider.class.getDeclaredField("packageSignatureMap");
        field.setAccessible(true);
        return (Map<String, String>) field.get(null);
    }

    @Before
    public void setUp() throws Exception {
        Field pref = RenvoriaLoginContentProvider.class.getDeclaredField("pref");
        pref.setAccessible(true);
        // Sets the static pref field to null, so nothing held from an earlier test's context is
        // reused.
        pref.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the entry that allowTestCaller adds, because the map is static and would outlive
        // the test.
        packageSignatureMap().remove(CALLER);
    }

    /**
     * Installs a package with one signature into Robolectric's package manager; enabled false lets
     * a test show that disabled siblings are skipped.
     */
    private void install(String packageId, byte[] certificate, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageId;
        info.signatures = new Signature[]{new Signature(certificate)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageId;
        info.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Makes the next query come from packageId, installed with the test certificate. */
    private void callAs(String packageId) {
        install(packageId, TEST_CERTIFICATE, true);
        // Maps the uid to the package and makes it the calling uid, so the provider sees this
        // package as its caller.
        shadowOf(activity.getPackageManager()).setNameForUid(CALLER_UID, packageId);
        ShadowBinder.setCallingUid(CALLER_UID);
    }

    private void allowTestCaller() throws Exception {
        // Builds the hash in the same form as SignatureUtils: SHA-256, upper-case hex,
        // colon-joined. For example, bytes 0A and FF give 0A:FF.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(TEST_CERTIFICATE)) {
            hash.append(hash.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        packageSignatureMap().put(CALLER, hash.toString());
        callAs(CALLER);
    }

    private Cursor query(String selection) {
        return activity.getContentResolver().query(OWN_URI, null, selection, null, null);
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void allowListedCallerGetsARowAUserAndStubsOnRequest() throws Exception {
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(USERS_JSON, activity);
        allowTestCaller();

        // With no selection only real users come back; stub users need the selection
        // stubUsers=true.
        Cursor realOnly = query(null);
        assertEquals(1, realOnly.getCount());
        realOnly.moveToFirst();
        // Expected values in COLUMNS order; the expiry 200 is read back as the string "200".
        String[] expected = {"s-u1", "t-u1", "Ada", "ada", "u1", "https://a/u1.png", "200", "false", "prod"};
        for (int i = 0; i < COLUMNS.length; i++) {
            assertEquals(expected[i], column(realOnly, COLUMNS[i]));
        }

        Cursor withStubs = query("stubUsers=true");
        assertEquals(2, withStubs.getCount());
        withStubs.moveToLast();
        assertEquals("u2", column(withStubs, "uuid"));
        assertEquals("true", column(withStubs, "is_stub_user"));
    }

    @Test
    public void providerRefusesUnknownCallersOtherCertificatesOtherAuthoritiesAndEmptyLists() throws Exception {
        RenvoriaLoginContentProvider.SaveUsersListToPrefs(USERS_JSON, activity);
        // A package with no allow-list entry gets null.
        callAs("com.example.unknown");
        assertNull(query(null));
        // Also expected to get null: the test certificate does not match what the allow-list holds
        // for this package.
        callAs("com.renvoria.kids");
        assertNull(query(null));

        allowTestCaller();
        // Queried on the provider object itself rather than through the resolver, to pass an
        // authority other than its own; even an allowed caller gets null.
        ContentProvider provider = activity.getContentResolver()
                .acquireContentProviderClient(OWN_URI).getLocalContentProvider();
        assertNull(provider.query(Uri.parse("content://com.renvoria.kids.LoginProvider"), null, null, null, null));

        // An empty list gives null rather than an empty cursor, even when stubs are requested.
        RenvoriaLoginContentProvider.SaveUsersListToPrefs("{\"users\":[],\"stubUsers\":[]}", activity);
        assertNull(query("stubUsers=true"));
    }

    @Test
    public void setUsersListJsonStoresTheListForPrefsAndProvider() throws Exception {
        RenvoriaSharedLoginStorage.getInstance().SetUsersListJson(activity, USERS_JSON);

        // SetUsersListJson is expected to write to the same prefs the provider reads.
        SharedLoginUsersList stored = RenvoriaLoginContentProvider.GetUsersListFromPrefs(activity);
        assertEquals("u1", stored.users.get(0).uuid);
        assertEquals("u2", stored.stubUsers.get(0).uuid);
        allowTestCaller();
        assertEquals(2, query("stubUsers=true").getCount());
    }

    @Test
    public void getUsersListJsonMergesTheInstalledSiblingsRows() {
        RenvoriaSharedLoginStorage.getInstance().SetUsersListJson(activity, USERS_JSON);
        // A sibling counts only when it is installed and its provider is registered; the second
        // sibling's authority has no .android segment and is still read.
        install("com.renvoria.chess", TEST_CERTIFICATE, true);
        ShadowContentResolver.registerProviderInternal("com.renvoria.chess.android.LoginProvider",
                new SiblingProvider().row("c1", "Chess", "false", 300));
        install("com.renvoria.kids", TEST_CERTIFICATE, true);
        ShadowContentResolver.registerProviderInternal("com.renvoria.kids.LoginProvider",
                new SiblingProvider().row("k1", "Kid", "true", 300));

        SharedLoginUsersList merged = RenvoriaLoginContentProvider.GetUsersListFromJson(
                RenvoriaSharedLoginStorage.getInstance().GetUsersListJson(activity));
        // Real rows go to users and stub rows to stubUsers, with stored users first and then
        // merged ones in provider order.
        assertEquals(2, merged.users.size());
        assertEquals("u1", merged.users.get(0).uuid);
        assertEquals("c1", merged.users.get(1).uuid);
        assertEquals("t-c1", merged.users.get(1).oauth.id_token);
        assertEquals(2, merged.stubUsers.size());
        assertEquals("k1", merged.stubUsers.get(1).uuid);
    }

    @Test
    public void mergeKeepsRealUsersAndLaterExpiriesAndSkipsWhatItCannotUse() {
        RenvoriaSharedLoginStorage.getInstance().SetUsersListJson(activity, "{\"users\":["
                + user("later", "Old", "false", 100) + "," + user("equal", "Old", "false", 100) + ","
                + user("real", "Old", "false", 100) + "],\"stubUsers\":["
                + user("promoted", "Old", "true", 100) + "," + user("stub", "Old", "true", 100) + "]}");
        install("com.renvoria.chess", TEST_CERTIFICATE, true);
        // Each row is compared with a stored expiry of 100. later at 200 replaces the stored user,
        // and equal at 100 keeps it. real stays a real user even though its row is a stub at 900.
        // The stored stub promoted becomes a real user from a real row at 50. stub at 200 replaces
        // the stored stub. Rows with an empty or null uuid are skipped.
        ShadowContentResolver.registerProviderInternal("com.renvoria.chess.android.LoginProvider", new SiblingProvider()
                .row("later", "New", "false", 200)
                .row("equal", "New", "false", 100)
                .row("real", "New", "true", 900)
                .row("promoted", "New", "false", 50)
                .row("stub", "New", "true", 200)
                .row("", "New", "false", 900)
                .row(null, "New", "false", 900));
        // Installed but disabled, so its rows are skipped.
        install("com.renvoria.read", TEST_CERTIFICATE, false);
        ShadowContentResolver.registerProviderInternal("com.renvoria.read.android.LoginProvider",
                new SiblingProvider().row("disabled", "New", "false", 900));
        // Its provider is registered but its package is never installed, so it is not read.
        ShadowContentResolver.registerProviderInternal("com.renvoria.geometry.android.LoginProvider",
                new SiblingProvider().row("missing", "New", "false", 900));

        SharedLoginUsersList merged = RenvoriaLoginContentProvider.GetUsersListFromJson(
                RenvoriaSharedLoginStorage.getInstance().GetUsersListJson(activity));
        StringBuilder users = new StringBuilder();
        for (SharedLoginUser u : merged.users) users.append(u.uuid).append('=').append(u.name).append(' ');
        assertEquals("later=New equal=Old real=Old promoted=New ", users.toString());
        assertEquals(1, merged.stubUsers.size());
        assertEquals("stub", merged.stubUsers.get(0).uuid);
        assertEquals("New", merged.stubUsers.get(0).name);
    }

    @Test
    public void nullOrBrokenJsonGivesAnEmptyList() {
        // Both null and truncated JSON give empty lists rather than null or an exception.
        for (String json : new String[]{null, "{\"users\": [broken"}) {
            SharedLoginUsersList list = RenvoriaLoginContentProvider.GetUsersListFromJson(json);
            assertTrue(list.users.isEmpty());
            assertTrue(list.stubUsers.isEmpty());
        }
    }
}
