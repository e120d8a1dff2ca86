/*
 * Drives the contact screens under Robolectric against a running server. Each test first makes
 * other users with other(), each registered, logged in and then dropped by restartApp, and only
 * then makes the app's own user with me(). That order matters because other() ends with a restart,
 * which would forget a user made before it. The other users act through call() with their own
 * Authorization header. Checks read the main list through names() and row(), and read the server's
 * side through queued() and call(). tag() keeps the names of one test apart from those of any
 * other test on the same server.
 */
package cz.velvizo.whatsnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeAuthorizationToken;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;
import cz.velvizo.whatsnew.model.QeUserInfo;
import cz.velvizo.whatsnew.rows.QeContactRow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact jobs through the app's screens, against the server replacement: the contact list,
 * find by name, find friends from the address book, the contact menu and the poke button. The
 * other users act on the server through plain HTTP with their own tokens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QeContactJobsTest extends AppTestSupport {

    /**
     * The one password shared by every user these tests register.
     */
    private static final String PW = "secret1";

    @Test
    public void contactListShowsServerContactsWithAvatarsFiltersSortsAndDropsDeleted() throws Exception {
        String lTag = tag();
        String[] lBara = other("Bara" + lTag);
        String[] lCyril = other("Cyril" + lTag);
        // Bara's picture is the 40-by-30 JPEG from jpeg(), so a shown width of 40 later proves the
        // uploaded image reached the row.
        call(lBara, "POST", "api/Files/UploadProfileImage", jpeg());
        String lMe = me("Adam" + lTag);
        // Each other user adds the app's user as a contact on the server, so both appear once the
        // app fetches its contacts.
        call(lBara, "POST", "api/Contacts/" + lMe, null);
        call(lCyril, "POST", "api/Contacts/" + lMe, null);

        ActivityController<? extends Activity> lController = launch();
        QeMainActivity lMain = (QeMainActivity) lController.get();
        // The image data lands on the contact before the row draws it, hence the separate wait on
        // the row's bitmap.
        waitUntil(() -> names(lMain).size() == 2 && contact(lBara).getProfileImageData() != null);
        waitUntil(() -> shownWidth(row(lMain, "Bara" + lTag).findViewById(R.id.row_contacts_imgv_profile_image)) == 40);

        // a poke gives Cyril the last interaction; the default sort puts him first, alphabet after Bara
        row(lMain, "Cyril" + lTag).findViewById(R.id.row_contacts_btn_whatsnew).performClick();
        // The interaction time is set only when the server's answer comes back, so the order is
        // checked after this wait.
        waitUntil(() -> contact(lCyril).getLastInteraction() != null);
        assertEquals(Arrays.asList("Cyril" + lTag, "Bara" + lTag), names(lMain));
        // The sort is changed from the settings screen while the main activity stays alive, and
        // its list is read right after each click with no wait.
        click(lMain, R.id.main_imgv_submenu);
        QeSettingsActivity lSettings = next(QeSettingsActivity.class);
        lSettings.findViewById(R.id.settings_order_by_alphabet).performClick();
        assertEquals(Arrays.asList("Bara" + lTag, "Cyril" + lTag), names(lMain));
        lSettings.findViewById(R.id.settings_order_by_last_interaction).performClick();
        assertEquals(Arrays.asList("Cyril" + lTag, "Bara" + lTag), names(lMain));
        lSettings.finish();

        // the search box in the action bar
        actionItem(lMain.getWindow().getDecorView(), R.id.main_search).performClick();
        // A lower-case query still finds "Bara…", so the filter ignores case.
        type(lMain, "bara" + lTag);
        assertEquals(Arrays.asList("Bara" + lTag), names(lMain));
        // An empty query brings back every row.
        type(lMain, "");
        assertEquals(2, names(lMain).size());

        // deleted on the server: gone after the next refresh (the app back in front)
        call(lBara, "DELETE", "api/Contacts/" + lMe, null);
        lController.pause().resume();
        lController.pause().resume();
        // The refresh runs asynchronously, so the list is polled until only Cyril is left.
        waitUntil(() -> names(lMain).equals(Arrays.asList("Cyril" + lTag)));
        // The deleted contact leaves the data context too, not just the adapter.
        assertNull(QeApplication.getDataContext().getContactByID(lBara[0]));
    }

    @Test
    public void findByNameListsOtherUsersOnlyAndAddsOne() throws Exception {
        // Two users for each name, all sharing the tag: a search for the tag matches Bara, Bara2,
        // Cyril, Cyril2 and Adam. Only the two Baras must come back, because the Cyrils are
        // already contacts and Adam is the app's user.
        String lTag = tag();
        String[] lBara = other("Bara" + lTag);
        String[] lBara2 = other("Bara" + lTag);
        String[] lCyril = other("Cyril" + lTag);
        String[] lCyril2 = other("Cyril" + lTag);
        String lMe = me("Adam" + lTag);
        call(lCyril, "POST", "api/Contacts/" + lMe, null);
        call(lCyril2, "POST", "api/Contacts/" + lMe, null);
        QeMainActivity lMain = (QeMainActivity) launch().get();
        waitUntil(() -> names(lMain).size() == 2);

        click(lMain, R.id.main_imgv_submenu);
        tap(next(QeSettingsActivity.class).findViewById(R.id.settings_search_by_name));
        QeContactSearchActivity lSearch = next(QeContactSearchActivity.class);
        ListView lFound = lSearch.findViewById(R.id.add_contact_found);
        // One character is too short. The instruction text stays, and pressing search only shows
        // the minimum-length toast.
        type(lSearch, lTag.substring(0, 1));
        assertEquals(lSearch.getString(R.string.contacts_search_instructions), ((TextView) lSearch.findViewById(R.id.contact_search_tv_information)).getText().toString());
        ((EditText) lSearch.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(lSearch.getString(R.string.contact_search_minimal_characters_count), ShadowToast.getTextOfLatestToast());
        // The whole tag starts a search without the search key, so the test waits for the adapter
        // the answer brings.
        type(lSearch, lTag);
        waitUntil(() -> lFound.getAdapter() != null);
        assertEquals(2, lFound.getAdapter().getCount());
        View lRow = lFound.getChildAt(0);
        assertEquals("Bara" + lTag, ((TextView) lRow.findViewById(R.id.row_found_contacts_name)).getText().toString());

        // Adding removes that user from the results, leaving 1, and queues an authorization
        // request on their side.
        lRow.findViewById(R.id.row_found_contacts_add).performClick();
        waitUntil(() -> names(lMain).contains("Bara" + lTag));
        assertEquals(1, lFound.getAdapter().getCount());
        assertEquals(lSearch.getString(R.string.authorization_request_sent), ShadowToast.getTextOfLatestToast());
        // Which of the two Baras was listed first is not fixed, so the one that became a contact
        // is the one whose queue is read.
        assertEquals(Arrays.asList("AuthorizeUserAsContact"), queued(contact(lBara) != null ? lBara : lBara2, lMe));

        // a whole name with an ampersand finds its one user, not everyone named like its first part
        register("Bara" + lTag + " & Co", newEmail("Co"), PW);
        // Each answer replaces the adapter, so comparing with the old one detects the new result.
        Object lBefore = lFound.getAdapter();
        type(lSearch, "Bara" + lTag + " & Co");
        waitUntil(() -> lFound.getAdapter() != lBefore);
        assertEquals(1, lFound.getAdapter().getCount());
        assertEquals("Bara" + lTag + " & Co", ((QeUserInfo) lFound.getAdapter().getItem(0)).getName());
    }

    @Test
    public void findFriendsListsAddressBookMarksRegisteredAndAddsOne() throws Exception {
        String lTag = tag();
        String[] lBara = other("Bara" + lTag);
        String[] lCyril = other("Cyril" + lTag);
        String lMe = me("Adam" + lTag);
        call(lCyril, "POST", "api/Contacts/" + lMe, null);
        // Bara and Cyril appear with their real e-mails and Dana with one nobody registered. Each
        // row is {id, name, e-mail}, as AddressBook reads it.
        AddressBook.sPeople = new String[][]{{"1", "Bara B.", lBara[2]}, {"2", "Cyril C.", lCyril[2]}, {"3", "Dana D.", "dana" + lTag + "@mail.example"}};
        // Registered under the contacts authority, the provider answers the app's ContactsContract
        // queries.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        QeMainActivity lMain = (QeMainActivity) launch().get();
        // At start only Cyril is a contact.
        waitUntil(() -> names(lMain).size() == 1);
        // the shared address-book list changes on the main thread only
        boolean[] lOffMain = {false};
        // Flags any add or remove delivered on a thread other than the main one; it is checked
        // after adding Bara.
        QeApplication.getDataContext().getAddressBookContacts().addListener(new QeObservableDatabaseList.IQeObservableDatabaseListener<QeAddressBookContact>() {
            public void onItemsRemoved(Object aSource, Collection<? extends QeAddressBookContact> aItems) {
                lOffMain[0] |= Looper.myLooper() != Looper.getMainLooper();
            }

            public void onItemsAdded(Object aSource, Collection<? extends QeAddressBookContact> aItems) {
                onItemsRemoved(aSource, aItems);
            }
        });

        click(lMain, R.id.main_imgv_submenu);
        QeSettingsActivity lSettings = next(QeSettingsActivity.class);
        tap(lSettings.findViewById(R.id.settings_find_friends));
        QeAddressBookActivity lBook = next(QeAddressBookActivity.class);
        ListView lList = lBook.findViewById(R.id.address_book_lv);
        // Cyril is left out as an existing contact, leaving two rows: Bara marked registered, and
        // Dana with her e-mail and no add button.
        waitUntil(() -> lList.getAdapter() != null && lList.getChildCount() == 2);
        View lBaraRow = lList.getChildAt(0);
        View lDanaRow = lList.getChildAt(1);
        assertEquals("Bara B.", ((TextView) lBaraRow.findViewById(R.id.row_address_book_name)).getText().toString());
        assertEquals(lBook.getString(R.string.label_registered), ((TextView) lBaraRow.findViewById(R.id.row_address_book_subtitle)).getText().toString());
        assertEquals("Dana D.", ((TextView) lDanaRow.findViewById(R.id.row_address_book_name)).getText().toString());
        assertEquals("dana" + lTag + "@mail.example", ((TextView) lDanaRow.findViewById(R.id.row_address_book_subtitle)).getText().toString());
        assertEquals(View.GONE, lDanaRow.findViewById(R.id.row_address_book_add).getVisibility());

        lBaraRow.findViewById(R.id.row_address_book_add).performClick();
        waitUntil(() -> names(lMain).contains("Bara" + lTag));
        // After Bara is added only Dana's row remains.
        assertEquals(1, lList.getAdapter().getCount());
        assertEquals(Arrays.asList("AuthorizeUserAsContact"), queued(lBara, lMe));
        assertFalse(lOffMain[0]);

        // opened again, Bara's and Cyril's old rows make their inserts fail; Dana is stored all the same
        tap(lSettings.findViewById(R.id.settings_find_friends));
        ListView lAgain = next(QeAddressBookActivity.class).findViewById(R.id.address_book_lv);
        waitUntil(() -> lAgain.getAdapter() != null);
        // The count is taken from the stored table, not from the shown list.
        assertEquals(3, QeApplication.getDataContext().getDatabaseHelper().getDaoAddressBookContact().countOf());
    }

    @Test
    public void contactMenuAuthorizesReauthorizesDeletesAndTapsOpenDetailAndConversation() throws Exception {
        String lTag = tag();
        String[] lBara = other("Bara" + lTag);
        String[] lCyril = other("Cyril" + lTag);
        call(lBara, "POST", "api/Files/UploadProfileImage", jpeg());
        String lMe = me("Adam" + lTag);
        call(lBara, "POST", "api/Contacts/" + lMe, null);
        // The app's user asks Cyril, who never answers, so Cyril stays unauthorized and his menu
        // offers reauthorize.
        call(myself(), "POST", "api/Contacts/" + lCyril[0], null);
        QeMainActivity lMain = (QeMainActivity) launch().get();
        waitUntil(() -> names(lMain).size() == 2 && contact(lBara).getProfileImageData() != null);

        // Bara asked for me: authorize her
        assertEquals(Arrays.asList(R.id.menu_contacts_action_authorize, R.id.menu_contacts_action_delete),
                menu(lMain, "Bara" + lTag, R.id.menu_contacts_action_authorize));
        waitUntil(() -> contact(lBara).isContactAuthorized());
        assertEquals(lMain.getString(R.string.contact_authorized), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("UserAuthorizeContact"), queued(lBara, lMe));

        // Cyril has not authorized me yet: ask him again
        assertEquals(Arrays.asList(R.id.menu_contacts_action_reauthorize, R.id.menu_contacts_action_delete),
                menu(lMain, "Cyril" + lTag, R.id.menu_contacts_action_reauthorize));
        waitUntil(() -> lMain.getString(R.string.contact_reauthorized).equals(ShadowToast.getTextOfLatestToast()));
        // Two requests: one from the server call above and one from the reauthorize item.
        assertEquals(Arrays.asList("AuthorizeUserAsContact", "AuthorizeUserAsContact"), queued(lCyril, lMe));

        // delete Cyril: asked, gone here and on the server
        menu(lMain, "Cyril" + lTag, R.id.menu_contacts_action_delete);
        answer(lMain.getString(R.string.delete_contact_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Bara" + lTag), names(lMain));
        // The server's contact list must become exactly Bara's single entry, built as the
        // one-contact answer wrapped in brackets.
        waitUntil(() -> call(myself(), "GET", "api/Contacts", null).equals("[" + call(myself(), "GET", "api/Contacts/" + lBara[0], null) + "]"));

        // Bara's picture opens her profile, her row her conversation
        row(lMain, "Bara" + lTag).findViewById(R.id.row_contacts_imgv_profile_image).performClick();
        QeUserDetailActivity lDetail = next(QeUserDetailActivity.class);
        assertEquals("Bara" + lTag, ((TextView) lDetail.findViewById(R.id.user_detail_name)).getText().toString());
        // The profile shows the uploaded 40-pixel-wide picture.
        assertEquals(40, shownWidth(lDetail.findViewById(R.id.user_detail_image)));
        ListView lList = lMain.findViewById(R.id.contacts_lv);
        // Bara is the only row left, so position 0 is hers.
        lList.performItemClick(row(lMain, "Bara" + lTag), 0, 0);
        QeConversationActivity lConversation = next(QeConversationActivity.class);
        assertEquals("Bara" + lTag, ((TextView) lConversation.findViewById(R.id.actionbar_conversation_title)).getText().toString());
    }

    @Test
    public void deleteRefusedByServerPutsContactBack() throws Exception {
        String lTag = tag();
        String[] lBara = other("Bara" + lTag);
        String lMe = me("Adam" + lTag);
        call(lBara, "POST", "api/Contacts/" + lMe, null);
        QeMainActivity lMain = (QeMainActivity) launch().get();
        waitUntil(() -> names(lMain).size() == 1);
        // Removed on the server only: the app still lists Bara because no refresh has run.
        call(lBara, "DELETE", "api/Contacts/" + lMe, null);

        menu(lMain, "Bara" + lTag, R.id.menu_contacts_action_delete);
        answer(lMain.getString(R.string.delete_contact_title), AlertDialog.BUTTON_POSITIVE);
        // The contact is polled until it is back in the data context after the server refuses the
        // delete.
        waitUntil(() -> contact(lBara) != null);
        assertEquals(Arrays.asList("Bara" + lTag), names(lMain));
    }

    @Test
    public void turnedMainScreenLeavesNoListenersBehindAndTakesTheGalleryPick() throws Exception {
        me("Adam" + tag());
        ActivityController<? extends Activity> lController = launch();
        QeMainActivity lMain = (QeMainActivity) lController.get();
        // Listener counts on the user, contacts and questions before the turn. Equal counts
        // afterwards show that the destroyed instance removed what it added.
        List<Integer> lCounts = Arrays.asList(QeLocalUser.getInstance().getListeners().size(),
                listeners(QeApplication.getDataContext().getContacts()).size(), listeners(QeApplication.getDataContext().getQuestions()).size());
        lMain.findViewById(R.id.main_imgv_profile_picture).performClick();
        // Item 1 of the picture dialog starts an activity for a result, captured so it can be
        // answered after the turn.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent lPick = shadowOf(lMain).getNextStartedActivityForResult().intent;

        lController.recreate();

        assertEquals(lCounts, Arrays.asList(QeLocalUser.getInstance().getListeners().size(),
                listeners(QeApplication.getDataContext().getContacts()).size(), listeners(QeApplication.getDataContext().getQuestions()).size()));
        Activity lTurned = lController.get();
        // The result goes to the recreated activity, which must go on to start a crop.
        shadowOf(lTurned).receiveResult(lPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("com.android.camera.action.CROP", shadowOf(lTurned).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pokeSendsWhatsNewAndShowsOkStateOrErrorState() throws Exception {
        String lTag = tag();
        // A fixed name with no tag, so its title can be checked for not being cut short.
        String[] lLudmila = other("Ludmila Kral");
        String[] lCyril = other("Cyril" + lTag);
        String lMe = me("Adam" + lTag);
        call(lLudmila, "POST", "api/Contacts/" + lMe, null);
        call(lCyril, "POST", "api/Contacts/" + lMe, null);
        ActivityController<? extends Activity> lController = launch();
        QeMainActivity lMain = (QeMainActivity) lController.get();
        waitUntil(() -> names(lMain).size() == 2);
        // Cyril drops the contact on the server, so the poke to him is meant to fail.
        call(lCyril, "DELETE", "api/Contacts/" + lMe, null);

        QeContactRow lRow = row(lMain, "Ludmila Kral");
        // The first line of the title shows "Ludmila Kral" whole, with 0 characters ellipsized.
        assertEquals(0, ((TextView) lRow.findViewById(R.id.row_contacts_tv_title)).getLayout().getEllipsisCount(0));
        View lOk = lRow.findViewById(R.id.row_contacts_btn_whatsnew);
        lOk.performClick();
        waitUntil(() -> contact(lLudmila).getLastPoke() != null);
        // A successful poke switches to the OK background and disables the button.
        assertEquals(R.drawable.send_heyyou_ok, shadowOf(lOk.getBackground()).getCreatedFromResId());
        assertFalse(lOk.isEnabled());
        assertEquals(Arrays.asList("WhatsNew"), queued(lLudmila, lMe));

        View lError = row(lMain, "Cyril" + lTag).findViewById(R.id.row_contacts_btn_whatsnew);
        lError.performClick();
        waitUntil(() -> contact(lCyril).getLastPoke() != null);
        assertEquals(R.drawable.send_heyyou_error, shadowOf(lError.getBackground()).getCreatedFromResId());
        // A failed poke still records its time, with success false.
        assertFalse(contact(lCyril).isLastPokeSuccess());

        // poked again, the screen closed (its rows detached) before the server answers
        java.util.Date lFirst = contact(lCyril).getLastPoke();
        lError.performClick();
        lController.pause().stop().destroy();
        // The wait proves that the answer still updates the contact after its row is gone.
        waitUntil(() -> contact(lCyril).getLastPoke().after(lFirst));
    }

    /** The device's address book: people {id, name, e-mail}, as ContactsContract answers for them. */
    public static class AddressBook extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query reads it as it stands.
         */
        static String[][] sPeople;

        @Override
        public Cursor query(Uri aUri, String[] aColumns, String aSelection, String[] aArgs, String aOrder) {
            // The contact list returns every person, each marked with no phone number.
            if (aUri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor lCursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] lPerson : sPeople) {
                    lCursor.addRow(new Object[]{lPerson[0], lPerson[1], 0});
                }
                return lCursor;
            }
            // Any other URI gets an e-mail cursor. Rows are added only for the e-mail URI whose
            // first selection argument equals a person's id, so aArgs[0] is read only then.
            MatrixCursor lCursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            for (String[] lPerson : sPeople) {
                if (aUri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && lPerson[0].equals(aArgs[0])) {
                    lCursor.addRow(new Object[]{lPerson[2]});
                }
            }
            return lCursor;
        }

        @Override
        public boolean onCreate() {
            // Reports a successful start; the rest of the provider is read-only stubs.
            return true;
        }

        @Override
        public String getType(Uri aUri) {
            // No MIME type is given for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri aUri, ContentValues aValues) {
            // Inserts are ignored, with no row URI returned.
            return null;
        }

        @Override
        public int delete(Uri aUri, String aSelection, String[] aArgs) {
            // Deletes report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
            // Updates report 0 rows.
            return 0;
        }
    }

    // ---- helpers ----

    /** A part of a name no other test of this JVM uses. */
    private static String tag() {
        // The nanosecond clock in base 36, so only letters and digits, keeping the tag one word
        // inside a name. For example 1234567 ns gives "qglj", so the tag is "qqglj".
        return "q" + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Another user: registered and logged in through the app, then forgotten as a restart of the
     * app does. Returns its id, its Authorization header (to act as that user on the server) and
     * its e-mail.
     */
    private static String[] other(String aName) throws Exception {
        String lEmail = newEmail(aName);
        register(aName, lEmail, PW);
        logIn(lEmail, PW);
        // The name shows once the login has fetched the profile, so the token is complete when
        // read.
        waitUntil(() -> aName.equals(QeLocalUser.getInstance().getName()));
        QeAuthorizationToken lToken = QeLocalUser.getInstance().getAuthorizationToken();
        // The token is read before the restart because the restart forgets the user.
        restartApp();
        // Index 0 is read by contact(), index 1 by call() as the Authorization header, and index 2
        // by the address-book rows.
        return new String[]{lToken.getUserId(), lToken.getCompleteToken(), lEmail};
    }

    /** The user of the app: registered, e-mail confirmed, logged in; returns its id. */
    private static String me(String aName) throws Exception {
        String lEmail = newEmail(aName);
        register(aName, lEmail, PW);
        // Follows the confirmation link from the mail, so the app's user ends verified, which the
        // wait checks.
        followMailLink(lEmail, "mail/confirm");
        logIn(lEmail, PW);
        waitUntil(() -> aName.equals(QeLocalUser.getInstance().getName()) && QeLocalUser.getInstance().isVerified());
        return QeLocalUser.getInstance().getId();
    }

    /** The logged-in user as other() gives it. */
    private static String[] myself() {
        // Only id and header; no e-mail, which call() does not need.
        return new String[]{QeLocalUser.getInstance().getId(), QeLocalUser.getInstance().getAuthorizationToken().getCompleteToken()};
    }

    /** One request to the server as that user; the answer's body. */
    private static String call(String[] aUser, String aMethod, String aPath, byte[] aBody) {
        try {
            // Paths are appended to the base URL as given, without a leading slash.
            HttpURLConnection lConnection = (HttpURLConnection) new URL(Constants.SERVER_BASE_URL + aPath).openConnection();
            lConnection.setRequestMethod(aMethod);
            lConnection.setRequestProperty("Authorization", aUser[1]);
            // A body is written only when one is given. The GET and DELETE requests here send
            // none, nor do the contact POSTs.
            if (aBody != null) {
                lConnection.setDoOutput(true);
                lConnection.getOutputStream().write(aBody);
            }
            // Any status but 200 fails the test, naming the method and path.
            assertEquals(aMethod + " " + aPath, 200, lConnection.getResponseCode());
            return new String(lConnection.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            // An I/O failure becomes unchecked, so callers declare nothing and still fail with the
            // cause.
            throw new IllegalStateException(e);
        }
    }

    /** The categories of the notifications queued on the server for that user from another. */
    private static List<String> queued(String[] aUser, String aFromId) throws Exception {
        // The receiving user's queue, in the server's order; only entries whose userId equals the
        // sender's id are kept.
        JSONArray lQueue = new JSONArray(call(aUser, "GET", "api/Notification/Notifications", null));
        List<String> lResult = new ArrayList<>();
        for (int i = 0; i < lQueue.length(); i++) {
            JSONObject lNotification = lQueue.getJSONObject(i);
            if (lNotification.getString("userId").equals(aFromId)) {
                lResult.add(lNotification.getString("category"));
            }
        }
        return lResult;
    }

    private static byte[] jpeg() throws Exception {
        // A new image is all black; its width of 40 is what shownWidth() is compared with.
        java.awt.image.BufferedImage lImage = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(lImage, "jpg", lOut);
        return lOut.toByteArray();
    }

    private static QeContact contact(String[] aUser) {
        // Null when the data context holds no contact with that id.
        return QeApplication.getDataContext().getContactByID(aUser[0]);
    }

    /** The names the main list shows, top down. */
    private static List<String> names(QeMainActivity aMain) {
        ListView lList = aMain.findViewById(R.id.contacts_lv);
        List<String> lNames = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows scrolled out of view count too.
        for (int i = 0; i < lList.getAdapter().getCount(); i++) {
            lNames.add(((QeContact) lList.getAdapter().getItem(i)).getName());
        }
        return lNames;
    }

    /** The width of the bitmap an image view shows; -1 for none. */
    private static int shownWidth(View aImage) {
        Drawable lDrawable = ((ImageView) aImage).getDrawable();
        // Gives -1 when there is no drawable or it is not a bitmap.
        return lDrawable instanceof BitmapDrawable ? ((BitmapDrawable) lDrawable).getBitmap().getWidth() : -1;
    }

    /** The shown row of the main list for that name. */
    private static QeContactRow row(QeMainActivity aMain, String aName) {
        ListView lList = aMain.findViewById(R.id.contacts_lv);
        // Idling first finishes pending layout. Only laid-out children are searched, so a row off
        // screen ends in the AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lList.getChildCount(); i++) {
            QeContactRow lRow = (QeContactRow) lList.getChildAt(i);
            // Rows that hold no contact are skipped.
            if (lRow.getContact() != null && lRow.getContact().getName().equals(aName)) {
                return lRow;
            }
        }
        throw new AssertionError("no row " + aName);
    }

    /**
     * Long-presses the contact's row in the main list and picks that item of its context menu;
     * returns the items the menu offered.
     */
    private static List<Integer> menu(QeMainActivity aMain, String aName, int aItem) {
        // The long press opens the context menu as a dialog, read from the latest dialog once the
        // looper idles.
        row(aMain, aName).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lItems = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> lOffered = new ArrayList<>();
        int lPick = -1;
        for (int i = 0; i < lItems.getAdapter().getCount(); i++) {
            lOffered.add(((MenuItem) lItems.getAdapter().getItem(i)).getItemId());
            // Remembers the position of the wanted id; lPick stays -1 when the menu does not offer
            // it.
            lPick = lOffered.get(i) == aItem ? i : lPick;
        }
        lItems.performItemClick(null, lPick, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return lOffered;
    }

    /** Answers the dialog shown with that title by its button. */
    private static void answer(String aTitle, int aButton) {
        // Checking the title first makes sure the right dialog is the one being answered.
        assertEquals(aTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(aButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the search box of the activity's action bar. */
    private static void type(Activity aActivity, String aText) {
        EditText lField = aActivity.findViewById(R.id.search_src_text);
        // Setting the text lets the search box's listeners react, and idling runs what they
        // posted.
        lField.setText(aText);
        shadowOf(Looper.getMainLooper()).idle();
    }

}
