/*
 * Drives the app's account jobs through its real activities under Robolectric against the server
 * replacement, and each test starts from a fresh process state set up by AppTestSupport.
 * Activities are chained by hand: next() builds the activity the app last started, the test types
 * and clicks, waitUntil runs the main looper until a condition holds, and backTo hands a finished
 * child's result to its parent as the system would. Server-side facts are checked through onServer
 * helpers, followed mail links, or plain HTTP requests from http() that carry a bearer token and
 * bypass the app's own client. A restartApp call in the middle of a test forgets in-memory state,
 * so the assertions after it read only what was stored.
 */
package cz.velvizo.whatsnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeAuthorizationToken;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.services.QeRegistrationIntentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs through the app's screens, against the server replacement: log in from the
 * start screen, sign up with the mailed confirmation, the log in screen and the silent re-login,
 * password reset, the account part of the settings, and the server logout. Another user acts on
 * the server through plain HTTP with its own token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QeAccountJobsTest extends AppTestSupport {

    /**
     * The password every test user registers with; "secret2" and "secret3" in the tests are
     * deliberately different from it.
     */
    private static final String PW = "secret1";

    @Test
    public void logInFromStartScreenShowsNameOnMainAndTheTutorialOnce() throws Exception {
        String lEmail = newEmail("Eva");
        register("Eva", lEmail, PW);
        // The launcher activity is expected to open the start screen for this user; next() fails
        // the test if it never does.
        ActivityController<? extends Activity> lMain = launch();
        QeStartActivity lStart = next(QeStartActivity.class);
        // Main is paused and stopped, as the system does when another screen covers it, so that
        // restart and resume later replay the return to it.
        lMain.pause().stop();

        click(lStart, R.id.start_login);
        logInOnScreen(next(QeLoginActivity.class), lStart, lEmail, PW);
        // Main is restarted before it gets the start screen's result and resumed after, matching
        // the system order in which a result arrives before onResume.
        lMain.restart();
        backTo(lStart, lMain.get());
        lMain.resume();
        waitUntil(() -> "Eva".equals(text(lMain.get(), R.id.main_tv_login)));

        // The tutorial is expected right after this first login; each page's text must match the
        // string array in order, and the last click of next must finish the screen.
        QeTutorialActivity lTutorial = next(QeTutorialActivity.class);
        for (String lPage : lTutorial.getResources().getStringArray(R.array.tutorial_pages)) {
            assertEquals(lPage, text(lTutorial, R.id.tutorial_text));
            click(lTutorial, R.id.tutorial_next);
        }
        assertTrue(lTutorial.isFinishing());

        // After a restart a second launch must not start the tutorial again; started() drains
        // every start since the last look, so the launch's own starts are included.
        restartApp();
        launch();
        assertFalse(started().contains(QeTutorialActivity.class.getName()));
    }

    @Test
    public void signUpShowsServerMessagesAndTheMailedLinkConfirmsTheEmail() throws Exception {
        String lTaken = newEmail("Taken");
        register("Taken", lTaken, PW);
        String lEmail = newEmail("Ada");
        ActivityController<? extends Activity> lMain = launch();
        QeStartActivity lStart = next(QeStartActivity.class);
        lMain.pause().stop();

        click(lStart, R.id.start_register);
        QeRegisterActivity lRegister = next(QeRegisterActivity.class);
        type(lRegister, R.id.register_name, "Ada");
        type(lRegister, R.id.register_email, lTaken);
        type(lRegister, R.id.register_password, PW);
        // The confirmation differs from the password on purpose, so a single refusal carries two
        // server messages.
        type(lRegister, R.id.register_cornfirm_password, "secret2");
        // dialogAfter waits for a new latest alert dialog; message() also checks that its text is
        // dark.
        String lRefused = message(dialogAfter(() -> click(lRegister, R.id.register_button)));
        // Each server message ends with a newline, so both are looked for, each with its own line
        // end.
        assertTrue(lRefused, lRefused.contains("Email '" + lTaken + "' is already taken.\n")
                && lRefused.contains("The password and confirmation password do not match.\n"));

        // Only the address and the confirmation are fixed; name and password stay as typed.
        type(lRegister, R.id.register_email, lEmail);
        type(lRegister, R.id.register_cornfirm_password, PW);
        AlertDialog lDone = dialogAfter(() -> click(lRegister, R.id.register_button));
        assertEquals(lRegister.getString(R.string.register_succes_message), message(lDone));
        // Confirming the dialog is expected to finish the register screen; idle runs what the
        // click posted, and backTo asserts the screen is finishing.
        lDone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        backTo(lRegister, lStart);
        // Given the register screen's result, the start screen opens the log in screen that next()
        // picks up.
        logInOnScreen(next(QeLoginActivity.class), lStart, lEmail, PW);
        lMain.restart();
        backTo(lStart, lMain.get());
        lMain.resume();
        waitUntil(() -> "Ada".equals(text(lMain.get(), R.id.main_tv_login)));
        // A newly signed-up address is not confirmed yet, so the banner and the tip view are
        // shown.
        View lNotVerified = lMain.get().findViewById(R.id.main_rl_email_not_verified);
        assertEquals(View.VISIBLE, lNotVerified.getVisibility());
        assertEquals(View.VISIBLE, lMain.get().findViewById(R.id.main_rl_tip_view).getVisibility());

        // Opening the mailed confirm link on the server marks the address as confirmed.
        assertTrue(followMailLink(lEmail, "mail/confirm").contains("is confirmed"));
        // A full stop and return makes main read the profile again, after which the banner must
        // disappear.
        lMain.pause().stop().restart().resume();
        waitUntil(() -> lNotVerified.getVisibility() == View.GONE);
        // After a restart the stored user must be verified, so the flag was saved and not only
        // held in memory.
        restartApp();
        assertTrue(QeLocalUser.getInstance().isVerified());
    }

    @Test
    public void signUpLeftBeforeTheAnswerShowsNoDialog() throws Exception {
        launch();
        click(next(QeStartActivity.class), R.id.start_register);
        QeRegisterActivity lRegister = next(QeRegisterActivity.class);
        type(lRegister, R.id.register_name, "Bea");
        type(lRegister, R.id.register_email, newEmail("Bea"));
        type(lRegister, R.id.register_password, PW);
        type(lRegister, R.id.register_cornfirm_password, PW);
        // The dialog shown before the click is kept, to prove afterwards that no new one appeared.
        AlertDialog lBefore = ShadowAlertDialog.getLatestAlertDialog();
        // The click is not followed by idling, so the request is still unanswered when the back
        // press leaves the screen.
        lRegister.findViewById(R.id.register_button).performClick();
        lRegister.onBackPressed();
        // The button being enabled again is what the test waits for before checking that no dialog
        // was shown.
        waitUntil(() -> lRegister.findViewById(R.id.register_button).isEnabled());
        assertSame(lBefore, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logInScreenRefusesEmptyAndWrongPasswordThenStoresUserAndLoadsData() throws Exception {
        String lEmail = newEmail("Bob");
        register("Bob", lEmail, PW);
        String lFriend = newEmail("Kim");
        register("Kim", lFriend, PW);
        // Kim adds Bob on the server before Bob logs in, so exactly one contact must load for him.
        addContactOnServer(lFriend, lEmail);
        launch();
        QeStartActivity lStart = next(QeStartActivity.class);
        click(lStart, R.id.start_login);
        QeLoginActivity lLogin = next(QeLoginActivity.class);

        type(lLogin, R.id.login_email, lEmail);
        // An empty password is caught on the screen itself: the field shows the required-field
        // error.
        type(lLogin, R.id.login_password, "");
        click(lLogin, R.id.login_button);
        assertEquals(lLogin.getString(R.string.error_field_required),
                String.valueOf(((EditText) lLogin.findViewById(R.id.login_password)).getError()));
        type(lLogin, R.id.login_password, "wrong1");
        // A wrong password goes to the server, whose refusal text appears in a dialog, and the
        // screen stays open.
        assertEquals("The user name or password is incorrect.", message(dialogAfter(() -> click(lLogin, R.id.login_button))));
        assertFalse(lLogin.isFinishing());

        logInOnScreen(lLogin, lStart, lEmail, PW);
        waitUntil(() -> "Bob".equals(QeLocalUser.getInstance().getName())
                && QeApplication.getDataContext().getContacts().size() == 1);
        assertEquals("Kim", QeApplication.getDataContext().getContacts().get(0).getName());
        // The registration service must be among the jobs pending in the system job scheduler
        // after login.
        List<String> lJobs = new ArrayList<>();
        for (JobInfo lJob : ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            lJobs.add(lJob.getService().getClassName());
        }
        assertTrue(lJobs.contains(QeRegistrationIntentService.class.getName()));
        // After a restart, e-mail and password come from storage and the stored token must still
        // be valid on the server.
        restartApp();
        QeLocalUser lStored = QeLocalUser.getInstance();
        assertEquals(lEmail, lStored.getEmail());
        assertEquals(PW, lStored.getPassword());
        assertTrue((Boolean) onServer("tokenValid", lStored.getAuthorizationToken().getToken()));
    }

    @Test
    public void expiredTokenLogsInAgainSilentlyAndWrongStoredPasswordOpensStartScreen() throws Exception {
        String lEmail = newEmail("Cid");
        register("Cid", lEmail, PW);
        logIn(lEmail, PW);
        // The token is saved with an expiry at the start of the epoch, so the app sees it as
        // expired when it starts.
        String lOld = expireToken();
        restartApp();
        launch();
        // Launching with an expired token makes the app log in again with the stored password; the
        // test waits for a valid new token.
        waitUntil(() -> QeLocalUser.getInstance().getAuthorizationToken().isValid());
        assertNotEquals(lOld, token());
        assertTrue((Boolean) onServer("tokenValid", token()));
        // The login was silent: the start screen was not opened.
        assertFalse(started().contains(QeStartActivity.class.getName()));

        // The password is reset elsewhere, so the stored one no longer logs in.
        http("POST", "api/Account/ResetPassword", null, "{\"Email\":\"" + lEmail + "\"}");
        // Following the reset link changes the password on the server, so the stored one no longer
        // works.
        followMailLink(lEmail, "mail/reset");
        expireToken();
        restartApp();
        launch();
        // With an expired token and a refused password, the app falls back to the start screen.
        waitUntil(() -> started().contains(QeStartActivity.class.getName()));
    }

    @Test
    public void resetPasswordFromLogInScreenMailsALinkWhosePasswordLogsIn() throws Exception {
        String lEmail = newEmail("Cyril");
        register("Cyril", lEmail, PW);
        launch();
        QeStartActivity lStart = next(QeStartActivity.class);
        click(lStart, R.id.start_login);
        QeLoginActivity lLogin = next(QeLoginActivity.class);
        click(lLogin, R.id.login_reset_password);
        QeResetPassword lReset = next(QeResetPassword.class);

        // A leading "x" makes an address that has no user, so the server refuses and names it in a
        // toast.
        type(lReset, R.id.reset_pass_email, "x" + lEmail);
        click(lReset, R.id.reset_pass_apply);
        waitUntil(() -> ("No user is registered with the e-mail x" + lEmail + ".\n").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(lReset.isFinishing());
        type(lReset, R.id.reset_pass_email, lEmail);
        click(lReset, R.id.reset_pass_apply);
        // A known address finishes the reset screen and shows the success toast from resources.
        waitUntil(lReset::isFinishing);
        assertEquals(lReset.getString(R.string.reset_pass_success), ShadowToast.getTextOfLatestToast());

        String lPage = followMailLink(lEmail, "mail/reset");
        // The new password is the page text after its 14-character label: "New password: abc123"
        // gives "abc123" after trimming.
        String lNew = lPage.substring(lPage.indexOf("New password: ") + 14).trim();
        // The log in screen is still open behind the finished reset screen, so the same instance
        // logs in with the new password.
        logInOnScreen(lLogin, lStart, lEmail, lNew);
        assertEquals(lNew, QeLocalUser.getInstance().getPassword());
    }

    @Test
    public void settingsChangeNameAndPassword() throws Exception {
        String lEmail = loggedIn("Dora");
        QeSettingsActivity lSettings = settings();

        // Settings rows are tapped rather than clicked, since tap() sends real touch events and
        // then waits out the double-tap time.
        tap(lSettings.findViewById(R.id.settings_name));
        QeChangeNameActivity lName = next(QeChangeNameActivity.class);
        type(lName, R.id.change_name_new, "Dora Nova");
        tap(lName.findViewById(R.id.change_name_apply));
        waitUntil(lName::isFinishing);
        assertEquals("Dora Nova", text(lSettings, R.id.settings_name));
        // The new name must be both on screen and in the server's account record, read with the
        // user's token.
        assertEquals("Dora Nova", new JSONObject(new String(http("GET", "api/Account", token(), null), "UTF-8")).getString("Name"));

        tap(lSettings.findViewById(R.id.settings_change_pass));
        QeChangePassActivity lPass = next(QeChangePassActivity.class);
        // A wrong old password gets the server's "Incorrect password." toast; afterwards only the
        // old-password field is retyped.
        type(lPass, R.id.change_pass_old, "wrong1");
        type(lPass, R.id.change_pass_new, "secret2");
        type(lPass, R.id.change_pass_new_confirm, "secret2");
        tap(lPass.findViewById(R.id.change_pass_apply));
        waitUntil(() -> "Incorrect password.\n".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        type(lPass, R.id.change_pass_old, PW);
        tap(lPass.findViewById(R.id.change_pass_apply));
        waitUntil(lPass::isFinishing);
        // The stored password is updated, the server refuses the old one (serverToken gives null
        // for a non-200 answer) and accepts the new one.
        assertEquals("secret2", QeLocalUser.getInstance().getPassword());
        assertNull(serverToken(lEmail, PW));
        assertNotNull(serverToken(lEmail, "secret2"));
        restartApp();
        assertEquals("secret2", QeLocalUser.getInstance().getPassword());
    }

    @Test
    public void settingsChangeEmailLogsInWithItAndResendsTheVerification() throws Exception {
        loggedIn("Emil");
        QeSettingsActivity lSettings = settings();
        String lNew = newEmail("Emil2");
        // The token from before the change is kept, to detect the new login that the e-mail change
        // brings.
        String lOld = token();

        tap(lSettings.findViewById(R.id.settings_email));
        QeChangeEmailActivity lChange = next(QeChangeEmailActivity.class);
        type(lChange, R.id.change_email_new, lNew);
        type(lChange, R.id.change_email_password, PW);
        tap(lChange.findViewById(R.id.change_email_apply));
        // The change is done once the screen finishes and the app holds a different token from
        // logging in with the new address.
        waitUntil(() -> lChange.isFinishing() && !lOld.equals(token()));
        assertEquals(lNew, text(lSettings, R.id.settings_email));
        assertFalse(QeLocalUser.getInstance().isVerified());
        assertTrue((Boolean) onServer("tokenValid", token()));

        // The last mail to the new address is recorded, so a resent verification must be a
        // different mail.
        String lMail = (String) onServer("lastMail", lNew);
        tap(lSettings.findViewById(R.id.settings_email));
        QeChangeEmailActivity lResend = next(QeChangeEmailActivity.class);
        tap(lResend.findViewById(R.id.change_email_resend_verification));
        // The success toast is the resource text followed directly by the address.
        waitUntil(() -> (lResend.getString(R.string.resend_verification_email_success) + lNew).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotEquals(lMail, onServer("lastMail", lNew));
        restartApp();
        assertEquals(lNew, QeLocalUser.getInstance().getEmail());
    }

    @Test
    public void profilePictureFromGalleryIsUploadedShownStoredAndServedBack() throws Exception {
        loggedIn("Fay");
        QeSettingsActivity lSettings = settings();
        tap(lSettings.findViewById(R.id.settings_profile_picture_change));
        // In the picture source dialog, item 1 is the gallery (the started intent must be
        // ACTION_PICK) and item 0 the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult lPick = shadowOf(lSettings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, lPick.intent.getAction());
        // the screen is made anew (the device turned) while the gallery is open
        lSettings = Robolectric.buildActivity(QeSettingsActivity.class, lSettings.getIntent()).setup().get();

        // The gallery answers with the picked image, then the crop step with the file the app asked
        // for, which Robolectric's media store reads as a blank 100 x 100 bitmap.
        shadowOf(lSettings).receiveResult(lPick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // After the picked image, the app asks for a crop; its result has no data, so the app
        // reads the file it named in the request.
        ShadowActivity.IntentForResult lCrop = shadowOf(lSettings).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", lCrop.intent.getAction());
        shadowOf(lSettings).receiveResult(lCrop.intent, Activity.RESULT_OK, null);

        // The upload is done once the local user records an image name.
        waitUntil(() -> QeLocalUser.getInstance().getProfileImageName() != null);
        Bitmap lShown = ((RoundedDrawable) ((ImageView) lSettings.findViewById(R.id.settings_profile_picture)).getDrawable()).getSourceBitmap();
        restartApp();
        QeLocalUser lUser = QeLocalUser.getInstance();
        // The image data stored with the user must decode to the same pixels as the bitmap shown.
        assertTrue(lShown.sameAs(BitmapFactory.decodeByteArray(lUser.getProfileImageData(), 0, lUser.getProfileImageData().length)));
        // The server serves the uploaded image back at the same width and names it in the account
        // record.
        byte[] lServed = http("GET", "api/Files/DownloadProfileImage?aImageName=" + lUser.getProfileImageName(), token(), null);
        assertEquals(lShown.getWidth(), BitmapFactory.decodeByteArray(lServed, 0, lServed.length).getWidth());
        assertEquals(lUser.getProfileImageName(), new JSONObject(new String(http("GET", "api/Account", token(), null), "UTF-8")).getString("ProfileImageName"));
    }

    @Test
    public void profilePictureFromCameraThatCannotWriteAFileIsItsThumbnail() throws Exception {
        loggedIn("Hal");
        QeSettingsActivity lSettings = settings();
        // A camera activity is registered for ACTION_IMAGE_CAPTURE and the permission granted, so
        // the app can offer the camera.
        ResolveInfo lCamera = new ResolveInfo();
        lCamera.activityInfo = new ActivityInfo();
        lCamera.activityInfo.packageName = "com.example.camera";
        lCamera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(lSettings.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), lCamera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // No file can be made for the picture: a file holds the folder's name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FullImage").createNewFile());

        tap(lSettings.findViewById(R.id.settings_profile_picture_change));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult lCapture = shadowOf(lSettings).getNextStartedActivityForResult();
        // Since no file could be made, the capture request must carry no output extra.
        assertFalse(lCapture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // Such a camera answers with a small bitmap in the "data" extra.
        shadowOf(lSettings).receiveResult(lCapture.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));

        waitUntil(() -> QeLocalUser.getInstance().getProfileImageName() != null);
        // The 160 x 120 thumbnail is shown at its own width.
        assertEquals(160, ((RoundedDrawable) ((ImageView) lSettings.findViewById(R.id.settings_profile_picture)).getDrawable()).getSourceBitmap().getWidth());
    }

    @Test
    public void photoViewingAndSortChoicesSurviveRestartAndVersionShowsDatabaseSize() throws Exception {
        loggedIn("Gus");
        QeSettingsActivity lSettings = settings();
        // Sort order and photo viewing are radio buttons, so plain clicks are enough.
        click(lSettings, R.id.settings_order_by_alphabet);
        click(lSettings, R.id.photo_viewing_splitscreen);

        restartApp();
        QeSettingsActivity lAgain = settings();
        assertTrue(((RadioButton) lAgain.findViewById(R.id.settings_order_by_alphabet)).isChecked());
        assertTrue(((RadioButton) lAgain.findViewById(R.id.photo_viewing_splitscreen)).isChecked());
        assertEquals(QeContactsSort.Alphabet, QeLocalUser.getInstance().getContactsSort());
        assertEquals(QePhotoViewingOptions.SplitScreen, QeLocalUser.getInstance().getPhotoViewingOption());

        click(lAgain, R.id.versionTextView);
        // The expected size is the database file's length divided by 1000 with integer division:
        // 40960 bytes give 40 kB.
        long lKb = lAgain.getDatabasePath("Wutchudoin").length() / 1000;
        assertTrue(lKb > 0);
        assertEquals("Actual Database size is " + lKb + " kB", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void logoutClearsTheAppDataBeforeTheProcessEnds() throws Exception {
        loggedIn("Hana");
        QeSettingsActivity lSettings = settings();
        // The app's data folder is the parent of its cache folder; prefs and database must exist
        // before logout.
        File lData = new File(lSettings.getCacheDir().getParent());
        assertTrue(new File(lData, "shared_prefs").exists() && new File(lData, "databases/Wutchudoin").exists());

        tap(lSettings.findViewById(R.id.settings_logout));
        AlertDialog lAsk = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation ends the process with System.exit(0): a security manager (still there
        // in Java 17) turns that exit into an exception, so the JVM running the tests lives on.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed, which also lets the finally block remove
            // this manager again.
            @Override
            public void checkPermission(java.security.Permission aPermission) {
            }

            @Override
            public void checkExit(int aStatus) {
                // The exit status travels in the exception message, so the test can check it was
                // 0.
                throw new SecurityException("exit " + aStatus);
            }
        });
        String lExit = null;
        try {
            // The exit may come during the click or during the idle that follows; either way it is
            // caught here.
            lAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (SecurityException e) {
            lExit = e.getMessage();
        } finally {
            // The manager is always removed, so the JVM can end normally after the tests.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", lExit);
        // Prefs and databases must be gone, and the files folder must exist and be empty, since a
        // missing folder lists as null.
        assertFalse(new File(lData, "shared_prefs").exists() || new File(lData, "databases").exists());
        assertArrayEquals(new String[0], new File(lData, "files").list());
    }

    /** A listener that writes "success" or "error " and the message into aResult[0]. */
    private static IQeRemoteActionListener<String, String> recording(final String[] aResult) {
        // Unlike AppTestSupport's listener, an error is recorded rather than thrown, so the test
        // can assert on it.
        return new IQeRemoteActionListener<String, String>() {
            @Override
            public void onSuccess(String aValue) {
                aResult[0] = "success";
            }

            @Override
            public void onError(String aError) {
                aResult[0] = "error " + aError;
            }
        };
    }

    @Test
    public void serverLogoutReachesTheListenerAndEndsTheToken() throws Exception {
        loggedIn("Ivo");
        String lToken = token();
        final String[] lResult = {null};
        // Logging out through the data context must report success, and the server must no longer
        // accept the old token.
        QeApplication.getDataContext().logOut(recording(lResult));
        waitUntil(() -> lResult[0] != null);
        assertEquals("success", lResult[0]);
        assertFalse((Boolean) onServer("tokenValid", lToken));
    }

    @Test
    public void setPasswordSendsItsJsonSoTheNewPasswordLogsIn() throws Exception {
        String lEmail = loggedIn("Jan");
        final String[] lResult = {null};
        // The new password and its confirmation are equal, so the call must succeed and the server
        // then accept the new password at login.
        QeAccountController.setPassword("secret3", "secret3", recording(lResult));
        waitUntil(() -> lResult[0] != null);
        assertEquals("success", lResult[0]);
        assertNotNull(serverToken(lEmail, "secret3"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static String loggedIn(String aName) {
        // Registers and logs in through the app's own calls and returns the new address for server
        // checks.
        String lEmail = newEmail(aName);
        register(aName, lEmail, PW);
        logIn(lEmail, PW);
        return lEmail;
    }

    /** Starts the app logged in and opens the settings tab from the name on the main screen. */
    private static QeSettingsActivity settings() throws Exception {
        ActivityController<? extends Activity> lMain = launch();
        // The name must be loaded before it is clicked, since clicking it on main opens the
        // settings.
        waitUntil(() -> QeLocalUser.getInstance().getName() != null);
        click(lMain.get(), R.id.main_tv_login);
        QeSettingsActivity lSettings = next(QeSettingsActivity.class);
        assertEquals(View.VISIBLE, lSettings.findViewById(R.id.tab_settings).getVisibility());
        return lSettings;
    }

    private static void logInOnScreen(QeLoginActivity aLogin, QeStartActivity aStart, String aEmail, String aPassword) {
        type(aLogin, R.id.login_email, aEmail);
        type(aLogin, R.id.login_password, aPassword);
        click(aLogin, R.id.login_button);
        // The log in screen must finish on success; its result then goes to the start screen.
        waitUntil(aLogin::isFinishing);
        backTo(aLogin, aStart);
    }

    private static String token() {
        return QeLocalUser.getInstance().getAuthorizationToken().getToken();
    }

    /** Stores the local user's token as expired and returns it. */
    private static String expireToken() throws Exception {
        QeAuthorizationToken lToken = QeLocalUser.getInstance().getAuthorizationToken();
        QeLocalUser.getInstance().setAuthorizationToken(new QeAuthorizationToken(lToken.getUserId(), lToken.getTokenType(), lToken.getToken(), new Date(0)));
        QeLocalUser.saveInstance();
        return lToken.getToken();
    }

    private static void type(Activity aActivity, int aId, String aText) {
        ((EditText) aActivity.findViewById(aId)).setText(aText);
    }

    private static String text(Activity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished child's result to the activity that started it, as the system does. */
    private static void backTo(Activity aChild, Activity aParent) {
        // A child that is not finishing would have no result to hand back, so the test fails
        // there.
        assertTrue(aChild.isFinishing());
        // The child's starting intent identifies the request whose result the parent receives.
        shadowOf(aParent).receiveResult(aChild.getIntent(), shadowOf(aChild).getResultCode(), shadowOf(aChild).getResultIntent());
        idle();
    }

    /** The class names of the activities started since the last look. */
    private static List<String> started() {
        List<String> lNames = new ArrayList<>();
        Intent lIntent;
        // The started queue is drained, so a later call sees only starts after this one; an intent
        // without a component is listed by its text.
        while ((lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            lNames.add(lIntent.getComponent() == null ? String.valueOf(lIntent) : lIntent.getComponent().getClassName());
        }
        return lNames;
    }

    private static AlertDialog dialogAfter(Runnable aAction) {
        // Dialogs are compared by identity: the wait ends when a different latest dialog appears,
        // or fails after waitUntil's time limit.
        AlertDialog lBefore = ShadowAlertDialog.getLatestAlertDialog();
        aAction.run();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != lBefore);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog aDialog) {
        // Message text must have a luminance below 0.3, so it reads dark on the light panel.
        assertTrue("dark text on the light panel", Color.luminance(((TextView) aDialog.findViewById(android.R.id.message)).getCurrentTextColor()) < 0.3f);
        return String.valueOf(shadowOf(aDialog).getMessage());
    }

    /** A plain request to the server replacement; the body of a 200 answer, else null. */
    private static byte[] http(String aMethod, String aPath, String aToken, String aBody) throws Exception {
        HttpURLConnection lConnection = (HttpURLConnection) new URL(Constants.SERVER_BASE_URL + aPath).openConnection();
        lConnection.setRequestMethod(aMethod);
        if (aToken != null) {
            lConnection.setRequestProperty("Authorization", "bearer " + aToken);
        }
        if (aBody != null) {
            lConnection.setDoOutput(true);
            lConnection.getOutputStream().write(aBody.getBytes("UTF-8"));
        }
        // Any answer other than 200, refusals included, gives null, which callers use as their
        // failure signal.
        if (lConnection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream lIn = lConnection.getInputStream()) {
            ByteArrayOutputStream lOut = new ByteArrayOutputStream();
            lIn.transferTo(lOut);
            return lOut.toByteArray();
        }
    }

    private static String serverToken(String aEmail, String aPassword) throws Exception {
        // The login is a form-encoded password grant; the access token of a 200 answer is
        // returned, else null.
        byte[] lAnswer = http("POST", "api/Account/Login", null, "grant_type=password&username=" + aEmail + "&password=" + aPassword);
        return lAnswer == null ? null : new JSONObject(new String(lAnswer, "UTF-8")).getString("access_token");
    }

    /** The other user adds the one with that e-mail as a contact, as the other's app would. */
    private static void addContactOnServer(String aOther, String aEmail) throws Exception {
        String lToken = serverToken(aOther, PW);
        // ExistUsers takes a list of addresses and answers an array; the first entry's Id is the
        // user the other one adds.
        JSONArray lFound = new JSONArray(new String(http("POST", "api/Account/ExistUsers", lToken, "[{\"Email\":\"" + aEmail + "\"}]"), "UTF-8"));
        // The add request has an empty body; a non-null answer means the server accepted it with
        // 200.
        assertTrue(http("POST", "api/Contacts/" + lFound.getJSONObject(0).getString("Id"), lToken, "") != null);
    }
}
