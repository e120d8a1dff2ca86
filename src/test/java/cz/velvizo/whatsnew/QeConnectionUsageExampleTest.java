/*
 * Runs the connection demonstration's main method against a user stored by an earlier login and
 * checks its printed transcript. System.out is swapped for a buffer while main runs, so the test
 * can wait for and read what it prints, and afterwards the server is asked whether the logged-out
 * token still holds.
 */
package cz.velvizo.whatsnew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import cz.velvizo.whatsnew.controler.QeConnectionUsageExample;
import cz.velvizo.whatsnew.model.QeLocalUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The connection demonstration, run in the app's host with a stored local user (README):
 * it logs that user in, prints them and logs out on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class QeConnectionUsageExampleTest extends AppTestSupport {

    @Test
    public void mainLogsTheStoredUserInPrintsThemAndLogsOut() throws Exception {
        String lEmail = newEmail("Dora");
        register("Dora", lEmail, "secret1");
        logIn(lEmail, "secret1");
        String lId = QeLocalUser.getInstance().getId();
        // The app is restarted so main finds the user only as stored data, not as a live session.
        restartApp();

        PrintStream lOut = System.out;
        ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lPrinted, true));
        try {
            QeConnectionUsageExample.main(new String[0]);
            // Output arrives asynchronously, so the wait ends only once the logout line has been
            // printed.
            waitUntil(() -> lPrinted.toString().contains("Logout"));
        } finally {
            // Restoring in finally keeps later output visible even when the wait fails.
            System.setOut(lOut);
        }
        System.out.print(lPrinted);

        String lTranscript = lPrinted.toString();
        assertTrue(lTranscript.contains("Login was successful.\n" + lId + " Dora\nLogout was successful."));
        // After the logout the server must report the stored token as invalid.
        assertEquals(false, onServer("tokenValid", QeLocalUser.getInstance().getAuthorizationToken().getToken()));
    }
}
