/*
 * Lists the device's contact phone rows, sorted by display name, and turns a tap on one into an
 * SMS draft. onCreate sets up the list and its tap handler, then either fills the list at once
 * when READ_CONTACTS is already held or asks for it. onRequestPermissionsResult fills the list
 * only on a grant. Both paths end in showContacts, whose cursor becomes the adapter the tap
 * handler reads from. On refusal no adapter is set, so the empty view stays up.
 */
package com.renritro.shopping.contactslist.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.renritro.shopping.R;

/**
 * Share screen: lists the contacts that have a phone number and opens the SMS app, addressed to
 * the one tapped, with the share message.
 */
public class ContactsListActivity extends Activity {

    /**
     * Request code checked in onRequestPermissionsResult, so results of any other permission
     * request are ignored.
     */
    private static final int READ_CONTACTS_REQUEST = 1;

    private ListView contactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_fragment);

        contactList = findViewById(R.id.contact_list);
        // Shows R.string.no_contacts while the list is empty or not allowed.
        contactList.setEmptyView(findViewById(android.R.id.empty));
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A CursorAdapter's item is its cursor moved to that row, so the number read next
                // belongs to the tapped contact.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                String number = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
                // For example, the number 0912345678 becomes the address smsto:0912345678.
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                smsIntent.putExtra("sms_body", getString(R.string.share_sms_message));
                startActivity(smsIntent);
            }
        });

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        } else {
            requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, READ_CONTACTS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check covers an interrupted request, whose result array is empty; a denial
        // leaves the list with no adapter.
        if (requestCode == READ_CONTACTS_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        }
    }

    private void showContacts() {
        // The projection includes _ID because a CursorAdapter needs an _id column; the sort puts
        // names in ascending order.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
        // Flags of 0 register no content observer, so contacts added later are not shown until
        // showContacts runs again.
        contactList.setAdapter(new SimpleCursorAdapter(this, R.layout.contact_list_item, cursor,
                new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
                new int[] { R.id.contact_name, R.id.contact_detail_item }, 0));
    }
}
