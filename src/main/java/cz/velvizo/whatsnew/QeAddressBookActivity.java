/*
 * Find friends from the device's address book: lists the people QeDataContext.updateAddressBookContacts
 * returns (those already contacts left out) and marks the ones registered on the server, who can be
 * added as contacts.
 */
package cz.velvizo.whatsnew;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;

/**
 * Contacts load only once READ_CONTACTS is granted, either already at create or through the
 * permission dialog. A denied request never calls loadContacts, so the list stays without an
 * adapter.
 */
public class QeAddressBookActivity extends QeBaseActivity {

    /**
     * Echoed back to onRequestPermissionsResult so this screen recognises its own request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    private ProgressBar pbMain;
    private TextView tvInformation;
    private ListView lvContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.settings_find_friends_1);

        pbMain = (ProgressBar) findViewById(R.id.address_book_pb);
        tvInformation = (TextView) findViewById(R.id.address_book_tv_information);
        lvContacts = (ListView) findViewById(R.id.address_book_lv);
        // The root is not a list, so the listener takes its touches and a right swipe finishes the
        // screen.
        findViewById(R.id.address_book_root).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted; like a denial, it loads
        // nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        // Stays visible until one of the two callbacks hides it.
        pbMain.setVisibility(View.VISIBLE);
        QeApplication.getDataContext().updateAddressBookContacts(new IQeRemoteActionListener<QeObservableDatabaseList<QeAddressBookContact, String>, String>() {
            @Override
            public void onSuccess(QeObservableDatabaseList<QeAddressBookContact, String> aContacts) {
                pbMain.setVisibility(View.GONE);
                // An empty string clears any message left from an earlier attempt.
                tvInformation.setText(aContacts.isEmpty() ? getString(R.string.contacts_search_no_user_found) : "");
                // The adapter gets its own copy, so the remove calls after an add change only this
                // screen's rows, not the list the data context returned.
                lvContacts.setAdapter(new AddressBookAdapter(new ArrayList<>(aContacts)));
            }

            @Override
            public void onError(String aErrorData) {
                pbMain.setVisibility(View.GONE);
                tvInformation.setText(aErrorData);
            }
        });
    }

    private class AddressBookAdapter extends ArrayAdapter<QeAddressBookContact> {

        AddressBookAdapter(ArrayList<QeAddressBookContact> aContacts) {
            super(QeAddressBookActivity.this, R.layout.row_address_book, aContacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still shows the previous contact, so every field below is set again.
            View lRow = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.row_address_book, parent, false);
            final QeAddressBookContact lContact = getItem(position);
            ((TextView) lRow.findViewById(R.id.row_address_book_name)).setText(lContact.getDisplayName());
            ((TextView) lRow.findViewById(R.id.row_address_book_subtitle)).setText(lContact.isRegistered()
                    ? getString(R.string.label_registered) : TextUtils.join(", ", lContact.getEmails()));
            View lAdd = lRow.findViewById(R.id.row_address_book_add);
            // Only people registered on the server can be added, so only their rows show the
            // button.
            lAdd.setVisibility(lContact.isRegistered() ? View.VISIBLE : View.GONE);
            // Re-enabled on every bind because a recycled row's button may have been disabled by
            // an add for another contact.
            lAdd.setEnabled(true);
            lAdd.setOnClickListener(v -> {
                // Disabled while the request runs so repeated taps send one request; onError
                // enables it again.
                v.setEnabled(false);
                QeContactController.addContact(lContact.getId(), new IQeRemoteActionListener<QeContact, String>() {
                    @Override
                    public void onSuccess(QeContact aContact) {
                        // The new contact joins the shared contact list, and removing the row here
                        // refreshes the list, so the person cannot be added twice.
                        QeApplication.getDataContext().getContacts().add(aContact);
                        remove(lContact);
                        Toast.makeText(QeAddressBookActivity.this, R.string.authorization_request_sent, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String aErrorData) {
                        v.setEnabled(true);
                        Toast.makeText(QeAddressBookActivity.this, R.string.error_contacts_authorization_request_sent, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            return lRow;
        }
    }
}
