/*
 * Drives the share screen the way a user does: the share button on the main screen starts it, and
 * the permission answer is fed to its callback. PhoneContacts answers the contacts authority from
 * an in-memory table, so the rows a test inserts are the rows the screen lists. Two scenarios are
 * covered: a granted list that is sorted and tappable, and the empty view after a refusal or when
 * no contacts exist.
 */
package com.renritro.shopping.contactslist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renritro.shopping.MainActivity;
import com.renritro.shopping.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    /** Stands for the phone's contacts: phone rows in a table, queried as asked. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so nothing outlives this
         * provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names match Phone._ID, Phone.DISPLAY_NAME and Phone.NUMBER ("data1"), so
            // the activity's projection and sort order resolve against this table.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is ignored; every query reads the one table with the caller's projection and
            // sort order, so the activity's sort by display name really applies.
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("phones", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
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

    @Before
    public void registerContacts() {
        // Each test registers its own provider instance, so rows inserted in one test do not reach
        // another.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    private static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        // Goes through the application's content resolver, so the row lands in the PhoneContacts
        // registered above.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** Taps the bar's share button in the started app and opens the screen it starts. */
    private static ContactsListActivity shareFromApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.shareButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The share button must start exactly this screen; the test then builds it from that same
        // intent.
        assertEquals(ContactsListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ContactsListActivity.class, started).setup().get();
    }

    private static void answerPermission(ContactsListActivity activity, int result) {
        // Uses the last request the activity made; if it asked for nothing, request is null and
        // this throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Calls the callback directly with one result, so only that value decides whether
        // showContacts runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
    }

    @Test
    public void shareListsContactsByNameAndTextsTheOneTapped() {
        addContact("Minh", "0912345678");
        addContact("An", "0987654321");
        ContactsListActivity activity = shareFromApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The activity reads only grantResults here, so the granted answer alone leads to
        // showContacts.
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);

        ListView list = activity.findViewById(R.id.contact_list);
        shadowOf(list).populateItems();
        // Both inserted rows come back, "An" first even though it was inserted second, because of
        // the display-name sort.
        assertEquals(2, list.getChildCount());
        assertEquals("An", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Minh", ((TextView) list.getChildAt(1).findViewById(R.id.contact_name)).getText().toString());

        // Position 1 is "Minh", so the SMS must be addressed to Minh's number 0912345678.
        shadowOf(list).performItemClick(1);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:0912345678"), sms.getData());
        assertEquals(activity.getString(R.string.share_sms_message), sms.getStringExtra("sms_body"));
    }

    @Test
    public void saysNoContactsWhenNoneOrRefused() {
        // READ_CONTACTS is not held yet, so this screen asks for it, and the denial leaves it with
        // no adapter.
        ContactsListActivity refused = shareFromApp();
        answerPermission(refused, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, refused.findViewById(android.R.id.empty).getVisibility());
        assertNull(((ListView) refused.findViewById(R.id.contact_list)).getAdapter());

        // With the permission held before start, onCreate fills the list without asking, which is
        // why no request is recorded. The table is empty, so the empty view shows the no-contacts
        // text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsListActivity none = shareFromApp();
        assertNull(shadowOf(none).getLastRequestedPermission());
        TextView empty = none.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(none.getString(R.string.no_contacts), empty.getText().toString());
    }
}
