package cz.velvizo.whatsnew;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start in its host: the launcher activity with the real QeApplication, against the
 * server replacement. Run alone (README) it also saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QeAppStartTest extends AppTestSupport {

    @Test
    public void nobodyLoggedInOpensStartScreenWithLogInAndRegister() throws Exception {
        assertTrue(launch().get() instanceof QeMainActivity);

        QeStartActivity lStart = next(QeStartActivity.class);
        assertEquals(lStart.getString(R.string.login), ((Button) lStart.findViewById(R.id.start_login)).getText().toString());
        assertEquals(lStart.getString(R.string.sign_up), ((Button) lStart.findViewById(R.id.start_register)).getText().toString());

        System.out.println("Screen saved: " + screenshot(lStart, "start"));
    }
}
