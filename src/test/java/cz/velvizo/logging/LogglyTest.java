package cz.velvizo.logging;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.velvizo.whatsnew.AppTestSupport;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.rows.QeContactRow;

import static org.junit.Assert.assertTrue;

/**
 * The remote log: a contact row told of a change while it has no contact logs the error with the
 * sticky user id and uploads it at once to the log collector set up by QeApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class LogglyTest extends AppTestSupport {

    @Test
    public void errorWithStickyInfoReachesTheLogCollector() {
        onServer("logs");
        String lUser = "user-" + System.nanoTime();
        Loggly.setStickyInfo("UserId", lUser);
        QeContactRow lRow = QeContactRow.inflate(new FrameLayout(RuntimeEnvironment.getApplication()));

        lRow.onValueChanged(new QeContact(), "name");

        waitUntil(() -> ((String) onServer("logs")).contains(lUser));
        String lLogs = (String) onServer("logs");
        assertTrue(lLogs.contains("ERROR General: QeContactRow got a change notification without a contact."));
    }
}
