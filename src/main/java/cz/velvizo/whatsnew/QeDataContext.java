/*
 * Holds the app's shared data and server sync in one object. The constructor opens the database
 * and attaches an authenticator to the web API session. The update methods then pull contacts and
 * the profile from the server into lazily created local lists and the local user. logIn chains GCM
 * registration and a data refresh after a successful login. updateAddressBookContacts reads the
 * device address book on a background thread, replaces the shared list on the UI thread, and asks
 * the server which of the collected email addresses belong to registered users.
 */
package cz.velvizo.whatsnew;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.velvizo.logging.Loggly;
import cz.velvizo.webapi.QeSession;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeAuthentication;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;
import cz.velvizo.whatsnew.database.QeOpenDatabaseHelper;
import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeAuthorizationToken;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeContacts;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;
import cz.velvizo.whatsnew.model.QeQuestion;
import cz.velvizo.whatsnew.model.QeServerContacts;
import cz.velvizo.whatsnew.model.QeUserInfo;
import cz.velvizo.whatsnew.services.QeRegistrationIntentService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class QeDataContext {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final static String TAG = "QeDataContext";

    private Boolean fServerRequestReturned = false;
    private QeOpenDatabaseHelper fDatabaseHelper = null;
    private QeContacts fContacts;
    private QeObservableDatabaseList<QeQuestion,Integer> fQuestions;
    private QeObservableDatabaseList<QeAddressBookContact,String> fAddressBookContacts;
    /**
     * Installed as the session authenticator in the constructor and used by logIn and logOut, so
     * every one of them goes through the same instance.
     */
    private QeAuthentication fAuthenticator;


    public QeDataContext() {
        // The helper comes from OpenHelperManager with the application context, so it is tied to
        // the app rather than to any activity.
        this.fDatabaseHelper = OpenHelperManager.getHelper(QeApplication.getAppContext(),
                QeOpenDatabaseHelper.class);
        // Opens the database eagerly so that the lists created later can use it without opening it
        // first.
        fDatabaseHelper.getWritableDatabase();

        // setup authenticator
        QeWebApiClient api = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL);
        QeSession session = api.getSession();
        // Requests made through the shared client's session are authenticated with the local
        // user's credentials from here on.
        fAuthenticator = new QeAuthentication(api, QeLocalUser.getInstance());
        session.setSessionAuthenticator(fAuthenticator);
    }



    /**
     * Reads the metrics of the default display through the window manager, so the width reflects
     * the device's current orientation.
     */
    private static DisplayMetrics getScreenResolution()
    {
        WindowManager wm = (WindowManager) QeApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }



    /**
     * Returns prefered width of preview items in scrollable panels in pixels.
     * Returned width is 38% of screen width.
     * @return preferred width of preview items in pixels
     */
    public static int getPrefferedPreviewWidth()
    {
        DisplayMetrics metrics = QeDataContext.getScreenResolution();
        // For example, a screen 1080 pixels wide gives 0.38 * 1080 = 410.4, which the int cast
        // truncates to 410.
        return (int)(0.38*(double)metrics.widthPixels);
    }



    /**
     * Returns true when Play Services are available. When they are not and an activity is in
     * front, it shows the system's recovery dialog if the error is user-recoverable, otherwise it
     * logs the error, and it returns false. With no current activity the failure is not reported
     * and true is returned.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(QeApplication.getAppContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if( QeApplication.getCurrentActivity() != null ) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, QeApplication.getCurrentActivity(),
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
                return false;
            }
        }
        return true;
    }



    public void updateDataFromWeb()
    {
        // Only runs when the local user holds a token; the contacts and profile requests are both
        // started without waiting for each other.
        QeLocalUser user = QeLocalUser.getInstance();
        if (user.getAuthorizationToken() != null)
        {
            updateContactsFromWeb();
            updateProfileFromWeb();
        }
    }



    public void updateContactsFromWeb()
    {
        // Syncs the local contact list with the server's: each server contact is created or
        // updated in name order, then local contacts whose id is not a key in the server result
        // are removed.
        QeContactController.getContacts(new IQeRemoteActionListener<QeServerContacts, String>()
        {
            @Override
            public void onSuccess(QeServerContacts aContacts)
            {
                try {
                    for (QeContact contact : aContacts.getContactsSortedByName())
                        QeDataContext.this.getContacts().createOrUpdate(contact);

                    // Contacts to drop are collected first and removed in one call afterwards, so
                    // the list is not changed while it is being iterated.
                    ArrayList<QeContact> contactsToRemove = new ArrayList<QeContact>();
                    for (QeContact contact : QeDataContext.this.getContacts())
                    {
                        if (!aContacts.containsKey(contact.getId())) contactsToRemove.add(contact);
                    }
                    QeDataContext.this.getContacts().removeAll(contactsToRemove);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Loggly.e("Exception","updateContactsFromWeb",e);
                }
            }



            @Override
            public void onError(String aErrorMessage) {
                Log.e(TAG, "There was an error in loading contacts from server");
            }
        });
    }



    public void updateProfileFromWeb()
    {
        // Copies the server's user info into the local user and saves it; a changed profile image
        // name clears the cached image bytes so the image is downloaded again.
        QeAccountController.getUser(new IQeRemoteActionListener<QeUserInfo,String>() {
            @Override
            public void onSuccess(QeUserInfo aUserInfo)
            {
                QeLocalUser user = QeLocalUser.getInstance();
                user.setName(aUserInfo.getName());
                // Adopts the server image name only when the server sends one and it differs from
                // the local name (or the local name is null); setting the data to null is what
                // triggers the download below.
                if ((aUserInfo.getProfileImageName() != null) && ((user.getProfileImageName() == null) || (!user.getProfileImageName().equals(aUserInfo.getProfileImageName())))) {
                    user.setProfileImageName(aUserInfo.getProfileImageName());
                    user.setProfileImageData(null);
                }

                if ((user.getProfileImageName() != null) && (user.getProfileImageData() == null))
                {
                    // The download completes asynchronously and saves the local user a second
                    // time, after the save at the end of this method has already run.
                    QeFilesController.downloadProfileImage(user.getProfileImageName(), new IQeRemoteActionListener<byte[],String>() {
                        @Override
                        public void onSuccess(byte[]result) {
                            QeLocalUser.getInstance().setProfileImageData(result);
                            try { QeLocalUser.saveInstance(); }
                            catch (Exception e) { Log.e("DataContext", e.getMessage()); }
                        }

                        @Override
                        public void onError(String aErrorMessage) {

                        }
                    });
                }

                // These assignments copy the server values unconditionally, so a null image name
                // from the server clears the local one here.
                user.setProfileImageName(aUserInfo.getProfileImageName());
                user.setEmail(aUserInfo.getEmail());
                user.setName(aUserInfo.getName());
                user.setVerified(aUserInfo.isVerified());
                user.setPhoneNumber(aUserInfo.getPhoneNumber());

                try { QeLocalUser.saveInstance(); }
                catch (Exception e) { Log.e("DataContext", e.getMessage()); }
            }

            @Override
            public void onError(String aErrorMessage) {

            }
        });
    }



    /**
     * On success, GCM registration is requested first, then the caller is told with a null result,
     * then contacts and profile are refreshed. Errors are passed straight to the caller.
     */
    public void logIn(String aEmail, String aPassword, final IQeRemoteActionListener<String, String> aActionListener)
    {
        fAuthenticator.logIn(aEmail,aPassword, new IQeRemoteActionListener<QeAuthorizationToken, String>() {
            @Override
            public void onSuccess(QeAuthorizationToken aToken) {
                QeDataContext.this.updateGCMRegistration();
                aActionListener.onSuccess(null);
                QeDataContext.this.updateDataFromWeb();
            }


            @Override
            public void onError(String aErrorMessage) {
                aActionListener.onError(aErrorMessage);
            }
        });
    }



    public void logOut(final IQeRemoteActionListener<String,String> aActionListener) {
        fAuthenticator.logOut(new IQeRemoteActionListener<String, String>() {
            @Override
            public void onSuccess(String aResult) {
                aActionListener.onSuccess(aResult);
            }

            @Override
            public void onError(String aErrorMessage) {
                aActionListener.onError(aErrorMessage);
            }
        });
    }



    public void updateGCMRegistration() {
        QeLocalUser user = QeLocalUser.getInstance();

        // Registration is enqueued only when Play Services are available and the user holds a
        // token that reports itself valid.
        if(checkPlayServices() && user.getAuthorizationToken() != null && user.getAuthorizationToken().isValid()) {
            Intent intent = new Intent(QeApplication.getAppContext(),
                    QeRegistrationIntentService.class);
            QeRegistrationIntentService.enqueueWork(QeApplication.getAppContext(), intent);
        }
    }



    public QeOpenDatabaseHelper getDatabaseHelper()
    {
        return this.fDatabaseHelper;
    }



    /**
     * Creates the contact list on first use. If construction throws, the error is logged, null is
     * returned, and the next call tries again.
     */
    public QeContacts getContacts()
    {
        if (this.fContacts == null) {

            try {
                this.fContacts = new QeContacts();
            }
            catch (Exception e) {
                e.printStackTrace();
                Loggly.e("Exception","Exception",e);
            }
        }

        return this.fContacts;
    }



    public void addContacts(Collection<? extends QeContact> aContacts)
    {
        this.fContacts.addAll(aContacts);
    }



    /**
     * Linear scan over the contacts comparing ids with equals; returns null when no contact
     * matches.
     */
    public QeContact getContactByID(String aContactID)
    {
        if (this.fContacts == null) {

            try {
                this.fContacts = new QeContacts();
            }
            catch (Exception e) {
                e.printStackTrace();
                Loggly.e("Exception","Exception",e);
            }
        }


        for (QeContact contact: this.fContacts)
        {
            if (contact.getId().equals(aContactID)) return contact;
        }

        return null;
    }



    /**
     * Created once on first call and then shared by every caller.
     */
    public QeObservableDatabaseList<QeQuestion,Integer> getQuestions()
    {
        if(fQuestions == null) {
            this.fQuestions = new QeObservableDatabaseList<>(QeQuestion.class);
        }

        return this.fQuestions;
    }



    public QeObservableDatabaseList<QeAddressBookContact,String> getAddressBookContacts()
    {
        if(fAddressBookContacts == null) {
            this.fAddressBookContacts = new QeObservableDatabaseList<>(QeAddressBookContact.class);
        }

        return this.fAddressBookContacts;
    }



    /**
     * Reports the filtered address book list to the listener; the listener's onSuccess is called
     * even when the server check fails.
     */
    public void updateAddressBookContacts(final IQeRemoteActionListener<QeObservableDatabaseList<QeAddressBookContact,String>,String> aEventListener)
    {
        // Ensures fAddressBookContacts exists before the background work and the callbacks below
        // use it directly.
        getAddressBookContacts();

        AsyncTask<Object, Void, ArrayList<String>> asyncTask = new AsyncTask<Object, Void, ArrayList<String>>()
        {
            @Override
            protected ArrayList<String> doInBackground(Object[] params) {
                ArrayList<QeAddressBookContact> items = new ArrayList<>();

                ContentResolver cr = QeApplication.getAppContext().getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                ArrayList<String> emails = new ArrayList<>();

                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is an integer column; only the value 1 counts as true, and
                    // the phone query is skipped otherwise.
                    boolean hasPhoneNumbers = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1;
                    // The contact starts unregistered; its id is the device contact id until a
                    // server match replaces it.
                    QeAddressBookContact aContact = new QeAddressBookContact(id, name, "" , "" ,false);

                    // --- add emails addresses
                    Cursor pCursorEmail = QeApplication.getAppContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id},
                            null
                    );

                    while (pCursorEmail.moveToNext()) {
                        String emailAddress = pCursorEmail.getString(pCursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        // Empty or missing addresses are skipped, so they never reach the contact
                        // or the existence check sent to the server.
                        if (emailAddress != null && !emailAddress.equals("")) {
                            aContact.addEmail(emailAddress);
                            emails.add(emailAddress);
                        }
                    }
                    pCursorEmail.close();

                    if (hasPhoneNumbers) {
                        Cursor pCursor = QeApplication.getAppContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null
                        );


                        while (pCursor.moveToNext()) {
                            String aPhoneNumber = pCursor.getString(
                                    pCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (aPhoneNumber != null && !aPhoneNumber.equals("")) aContact.addPhoneNumber(aPhoneNumber);
                        }

                        pCursor.close();
                    }

                    // Contacts with neither an email nor a phone number are dropped, so they never
                    // show up in the list.
                    if ((aContact.getEmails().length > 0)||(aContact.getPhoneNumbers().length > 0)) items.add(aContact);
                }

                cur.close();

                // The shared list is replaced on the UI thread, before onPostExecute runs there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    fAddressBookContacts.clear();
                    fAddressBookContacts.addAll(items);
                });
                return emails;
            }



            @Override
            protected void onPostExecute(ArrayList<String> aEmails)
            {
                super.onPostExecute(aEmails);

                // The server answers with a map from each known email to a user id. For each
                // contact, the first email found in the map marks it registered and replaces its
                // id; if that id belongs to someone already in the app's contacts, the address
                // book entry is removed through the iterator. The inner loops then break.
                QeAccountController.existUsers(aEmails, new IQeRemoteActionListener<HashMap<String, String>, String>()
                {
                    @Override
                    public void onSuccess(HashMap<String, String> aResult)
                    {
                        for(Iterator<QeAddressBookContact> iterator = fAddressBookContacts.iterator(); iterator.hasNext();)
                        {
                            QeAddressBookContact contact = iterator.next();

                            for (String email: contact.getEmails())
                            {
                                if (aResult.containsKey(email))
                                {
                                    contact.setRegistered(true);
                                    contact.setId(aResult.get(email));

                                    for (QeContact owner : QeApplication.getDataContext().getContacts())
                                    {
                                        if (owner.getId().equals(contact.getId()))
                                        {
                                            iterator.remove();
                                            break;
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        aEventListener.onSuccess(fAddressBookContacts);
                    }


                    @Override
                    public void onError(String aErrorMessage)
                    {
                        Loggly.ex("ExistContacts",aErrorMessage);
                        // The list is still reported as a success, with no registration flags set,
                        // so callers always receive the device contacts.
                        aEventListener.onSuccess(fAddressBookContacts);
                    }
                });
            }
        };

        asyncTask.execute();
    }
}
