/*
 * Checks the app's local database through its own helper. A first launch must create the four
 * tables, and contacts, conversations, questions and address-book entries must survive restartApp.
 * Files built by oldDatabase at versions 4 and 5 must be upgraded to version 11, and the main
 * screen must vacuum the database once a week. One test changes the default time zone, and
 * restoreZone puts it back after each test.
 */
package cz.velvizo.whatsnew;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeQuestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's local database: made on the first start, kept across restarts, brought up from older
 * versions, and compacted by the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QeDatabaseTest extends AppTestSupport {

    /**
     * Captured when the test instance is built, before any test changes the zone.
     */
    private final TimeZone fZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(fZone);
    }

    /**
     * Opens the database through the app's data context, so queries hit the same file the app
     * uses.
     */
    private static SQLiteDatabase database() {
        return QeApplication.getDataContext().getDatabaseHelper().getWritableDatabase();
    }

    private static long number(String aSql) {
        try (Cursor lCursor = database().rawQuery(aSql, null)) {
            lCursor.moveToFirst();
            return lCursor.getLong(0);
        }
    }

    @Test
    public void firstStartMakesTheTablesAndTheListsKeepTheirRowsAcrossARestart() throws Exception {
        launch();
        // Counting only these four names in sqlite_master ignores any other tables in the file.
        assertEquals(4, number("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('Contacts', 'Conversations', 'Questions', 'AddressBookContacts')"));

        QeDataContext lData = QeApplication.getDataContext();
        QeContact lContact = new QeContact("c1", "Carl", "carl@mail.example", true, null, null, null, true, false, true, false);
        lData.getContacts().add(lContact);
        lContact.getConversations().add(new QeConversation(lContact, "v1", new Date(), "Hello", null, null));
        lData.getQuestions().add(new QeQuestion(lContact, new Date()));
        lData.getAddressBookContacts().add(new QeAddressBookContact("a1", "Ann", "ann@mail.example", "", false));

        // After the restart each value is read back from the database, not from the objects added
        // above.
        restartApp();
        lData = QeApplication.getDataContext();
        QeContact lStored = lData.getContactByID("c1");
        assertEquals("Carl", lStored.getName());
        assertEquals("Hello", lStored.getConversations().iterator().next().getMessage());
        assertEquals("c1", lData.getQuestions().get(0).getContact().getId());
        assertEquals("a1", lData.getAddressBookContacts().get(0).getId());
    }

    private static void oldDatabase(int aVersion, Object... aConversation) throws Exception {
        // versions 4 to 10 had today's tables with the conversations' image columns and without is_sended
        SQLiteDatabase lOld = SQLiteDatabase.openOrCreateDatabase(QeApplication.getAppContext().getDatabasePath("Wutchudoin"), null);
        AndroidConnectionSource lSource = new AndroidConnectionSource(lOld);
        for (Class<?> lTable : new Class<?>[]{QeContact.class, QeConversation.class, QeQuestion.class, QeAddressBookContact.class}) {
            for (String lSql : TableUtils.getCreateTableStatements(lSource, lTable)) {
                // Today's create statements are reused, with the is_sended column swapped for the
                // four old photo blob columns.
                lOld.execSQL(lSql.replace("`is_sended` SMALLINT ", "`file1_data` BLOB , `file2_data` BLOB , `thumbnail1_data` BLOB , `thumbnail2_data` BLOB "));
            }
        }
        lOld.execSQL("INSERT INTO Contacts (id, name) VALUES (?, ?)", new Object[]{"c1", "Carl"});
        // aConversation fills id, message, contact id, file name and the two photo blobs, in that
        // order.
        lOld.execSQL("INSERT INTO Conversations (id, message, fContact_id, file1, file1_data, thumbnail1_data) VALUES (?, ?, ?, ?, ?, ?)", aConversation);
        // The stored version is what makes the app treat the file as old and run its upgrade.
        lOld.setVersion(aVersion);
        lOld.close();
    }

    @Test
    public void aVersion4DatabaseIsUpgradedWithItsRowsAndPhotos() throws Exception {
        // version 4 kept the photos in the table; the upgrade moves them to files
        java.awt.image.BufferedImage lImage = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A 40x30 JPEG written with ImageIO serves as both the stored photo and its thumbnail.
        java.io.ByteArrayOutputStream lJpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(lImage, "jpg", lJpeg);
        oldDatabase(4, "v1", "Hello", "c1", "p1.jpg", lJpeg.toByteArray(), lJpeg.toByteArray());

        launch();
        // 11 is the version a current launch leaves behind, whatever version it starts from.
        assertEquals(11, database().getVersion());
        QeConversation lConversation = QeApplication.getDataContext().getContactByID("c1").getConversations().iterator().next();
        assertEquals("Hello", lConversation.getMessage());
        // Rows from before is_sended existed come out marked as sent.
        assertTrue(lConversation.isfIsSended());
        java.io.File lStorage = android.os.Environment.getExternalStorageDirectory();
        assertTrue(new java.io.File(lStorage, QeConversation.FILE1_LOCATION + "p1.jpg").length() > 0);
        assertTrue(new java.io.File(lStorage, QeConversation.FILE1_THUMB_LOCATION + "p1.jpg").length() > 0);
        try (Cursor lTable = database().rawQuery("SELECT * FROM Conversations", null)) {
            // No column name ending in _data remains, so the upgrade dropped the blob columns
            // after moving their bytes to files.
            assertEquals(0, Arrays.stream(lTable.getColumnNames()).filter(lName -> lName.endsWith("_data")).count());
        }
    }

    @Test
    public void aVersion5DatabaseIsUpgradedWithItsRows() throws Exception {
        // A version 5 row without photos; only the rows and the new flag are checked.
        oldDatabase(5, "v1", "Hello", "c1", null, null, null);

        launch();
        assertEquals(11, database().getVersion());
        QeContact lContact = QeApplication.getDataContext().getContactByID("c1");
        assertEquals("Carl", lContact.getName());
        QeConversation lConversation = lContact.getConversations().iterator().next();
        assertEquals("Hello", lConversation.getMessage());
        assertTrue(lConversation.isfIsSended());
    }

    @Test
    public void mainScreenCompactsTheDatabaseOnceAWeekWithAToast() throws Exception {
        // The day rules read the real clock; choose a zone where today is not Sunday, the day that
        // only resets them.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14"));
        // GMT-12 is 26 hours behind GMT+14, so when it is Sunday in the first zone, it is Saturday
        // or Friday in the second.
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12"));
        }
        // a changed auto_vacuum mode reaches the file only through a VACUUM
        assertEquals(1, number("PRAGMA auto_vacuum"));
        database().execSQL("PRAGMA auto_vacuum = 0");

        launch();
        // Reading 0 now shows that a VACUUM ran during the launch.
        assertEquals(0, number("PRAGMA auto_vacuum"));
        assertEquals(QeApplication.getAppContext().getString(R.string.optimize_database), ShadowToast.getTextOfLatestToast());

        // the rest of the week the main screen leaves it alone
        ShadowToast.reset();
        // The restart keeps the database and falls in the same week, so the second launch must
        // show no toast.
        restartApp();
        launch();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
