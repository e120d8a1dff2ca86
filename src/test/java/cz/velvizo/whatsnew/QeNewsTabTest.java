/*
 * Logs a fresh account in, opens the settings screen from the main screen's submenu and works
 * through its news tab. Switching to the tab hides the add-contact tab. A tapped entry replaces
 * the list with a full detail view, and a click on that view brings the list back. The last row
 * starts a feedback mail through a chooser. Since the list and the detail view swap visibility,
 * each step checks both.
 */
package cz.velvizo.whatsnew;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news tab of the settings screen, opened from the main screen: the entries of the asset,
 * their detail and the feedback mail.
 */
@RunWith(RobolectricTestRunner.class)
public class QeNewsTabTest extends AppTestSupport {

    @Test
    public void newsTabListsTheAssetShowsAnEntrysDetailAndStartsTheFeedbackMail() throws Exception {
        String lEmail = newEmail("Nora");
        register("Nora", lEmail, "secret1");
        logIn(lEmail, "secret1");
        click(launch().get(), R.id.main_imgv_submenu);
        QeSettingsActivity lSettings = next(QeSettingsActivity.class);

        tap(lSettings.findViewById(R.id.tab_news_switch));
        ListView lNews = (ListView) lSettings.findViewById(R.id.tab_news);
        assertEquals(View.VISIBLE, lNews.getVisibility());
        assertEquals(View.GONE, lSettings.findViewById(R.id.tab_add_contact).getVisibility());
        // three entries of the asset and the feedback row
        assertEquals(4, lNews.getAdapter().getCount());
        // Building the first row straight from the adapter checks its title without depending on
        // layout.
        View lFirst = lNews.getAdapter().getView(0, null, lNews);
        assertEquals("Photos from both cameras", ((TextView) lFirst.findViewById(R.id.twImageTextTitle)).getText().toString());

        // Position 1 is the second entry of the asset.
        lNews.performItemClick(null, 1, 1);
        View lDetail = lSettings.findViewById(R.id.fullLayout);
        assertEquals(View.VISIBLE, lDetail.getVisibility());
        assertEquals(View.GONE, lNews.getVisibility());
        assertEquals("Sort your contacts", ((TextView) lSettings.findViewById(R.id.twFullTitle)).getText().toString());

        lDetail.performClick();
        assertEquals(View.GONE, lDetail.getVisibility());
        assertEquals(View.VISIBLE, lNews.getVisibility());

        // Position 3, after the three entries, is the feedback row.
        lNews.performItemClick(null, 3, 3);
        Intent lChooser = shadowOf(lSettings).getNextStartedActivity();
        // Other activities may have been started earlier, so intents are skipped until a chooser
        // turns up.
        while (lChooser != null && !Intent.ACTION_CHOOSER.equals(lChooser.getAction())) {
            lChooser = shadowOf(lSettings).getNextStartedActivity();
        }
        assertNotNull(lChooser);
        Intent lMail = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, lMail.getAction());
        // The mail's recipient is the scheme-specific part of its mailto data URI.
        assertEquals("feedback@mail.example", lMail.getData().getSchemeSpecificPart());
    }
}
