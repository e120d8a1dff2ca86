/*
 * Opens the app's SQLite database through ORMLite, creating the four model tables on first use and
 * migrating older schemas in onUpgrade. The step for versions up to 4 copies image blobs out of
 * the conversations table into JPEG files on external storage before dropping those columns. That
 * copy runs from photoMove through getDataFromDatabase to createImageOnSdCard. DAOs for contacts,
 * conversations and address-book contacts are built on first request and cached. Schema and file
 * errors are caught rather than rethrown; only the DAO getters pass SQLException on.
 */
package cz.velvizo.whatsnew.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.velvizo.whatsnew.model.QeAddressBookContact;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;

public class QeOpenDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private Connection conn;
	private static final String _DATABASE_NAME = "Wutchudoin";
	private static final int _DATABASE_VERSION = 11;

	private Dao<QeContact, String> fDaoContacts;
	private Dao<QeConversation, String> fDaoConversations;
	private Dao<QeAddressBookContact, String> fDaoAddressBookContact;

	public QeOpenDatabaseHelper(Context context) {
		super(context, _DATABASE_NAME, null, _DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// A failure stops the remaining createTable calls. SQL errors are only printed and other
		// errors are dropped, so onCreate still returns normally.
		try {
			TableUtils.createTable(connectionSource, QeContact.class);
			TableUtils.createTable(connectionSource, QeConversation.class);
			TableUtils.createTable(connectionSource, QeQuestion.class);
			TableUtils.createTable(connectionSource, QeAddressBookContact.class);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try  {
			// Steps are cumulative by oldVersion. A database stored at version 3, for example,
			// runs the version 3, 4 and 11 steps in that order, so each later step can rely on
			// what the earlier ones did.
			if (oldVersion <= 1) {
				database.execSQL("ALTER TABLE contacts ADD COLUMN last_interaction DATE NOT NULL DEFAULT '2000-01-01 00:00:00'");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion <= 2) {
				database.execSQL("ALTER TABLE conversations ADD COLUMN is_answer TINYINT UNSIGNED NOT NULL DEFAULT '0'");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion <= 3) {
				database.execSQL("ALTER TABLE conversations ADD COLUMN thumbnail1_data BLOB NULL");
				database.execSQL("ALTER TABLE conversations ADD COLUMN thumbnail2_data BLOB NULL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion <= 4) {
				// photoMove must run before the DROP COLUMN statements, because it reads
				// file1_data, file2_data and both thumbnail blobs from each row.
				photoMove(database);
				database.execSQL("ALTER TABLE conversations DROP COLUMN file1_data");
				database.execSQL("ALTER TABLE conversations DROP COLUMN file2_data");
				database.execSQL("ALTER TABLE conversations DROP COLUMN thumbnail1_data");
				database.execSQL("ALTER TABLE conversations DROP COLUMN thumbnail2_data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The database version is 11 and onUpgrade runs only for an older stored version, so
			// this condition holds on every upgrade.
			if (oldVersion <= 11) {
				database.execSQL("ALTER TABLE conversations ADD COLUMN is_sended SMALLINT DEFAULT 1");

			}
		}
		catch (Exception e) {
			// Each step has its own catch, so a failing step (DROP COLUMN needs SQLite 3.35) leaves
			// the later steps to run; the version is recorded as upgraded either way.
			e.printStackTrace();
		}
	}

	
	
	/**
	 * ORMLite creates the DAO on the first call and it is kept in fDaoContacts, so later calls
	 * return the same instance; the other two getters follow the same pattern.
	 */
	public Dao<QeContact, String> getDaoContacts() throws SQLException {
		if (fDaoContacts == null) {
			fDaoContacts = getDao(QeContact.class);
		}
		return fDaoContacts;
	}
	

	public Dao<QeConversation, String> getDaoConversations() throws SQLException {
		if (fDaoConversations == null) {
			fDaoConversations = getDao(QeConversation.class);
		}
		return fDaoConversations;
	}
	
	public Dao<QeAddressBookContact, String> getDaoAddressBookContact() throws SQLException {
		if (fDaoAddressBookContact == null) {
			fDaoAddressBookContact = getDao(QeAddressBookContact.class);
		}
		return fDaoAddressBookContact;
	}
	
	/**
	 * Exports both image slots of every conversations row to files. Rows with file1_data write
	 * types 1 and 2, and rows with file2_data write types 3 and 4.
	 */
	public void photoMove(SQLiteDatabase aDatabase)
	{
		getDataFromDatabase(aDatabase, "conversations", "file1_data");
		getDataFromDatabase(aDatabase, "conversations", "file2_data");
	}
	
	/**
	 * Scans all rows of the table. For each row whose columnName blob is non-null, it writes the
	 * full image and its thumbnail under the name stored in the matching file1 or file2 column.
	 * Any exception ends the scan with a printed stack trace.
	 */
	public void getDataFromDatabase(SQLiteDatabase aDatabase, String tableName, String columnName) {
		String sqlQuery = "SELECT * FROM " + tableName;
		try {
			Cursor query = aDatabase.rawQuery(sqlQuery, null);
			if (query.moveToFirst()) {
				do {

					// A SQL NULL blob comes back as null, so rows without an image in this slot
					// are skipped.
					if (query.getBlob(query.getColumnIndex(columnName)) != null) {
						if (columnName == "file1_data") {
							createImageOnSdCard(
									query.getBlob(query.getColumnIndex(columnName)),
									query.getString(query.getColumnIndex("file1")),
									1);
							createImageOnSdCard(
									query.getBlob(query.getColumnIndex("thumbnail1_data")),
									query.getString(query.getColumnIndex("file1")),
									2);
						}

						else if (columnName == "file2_data") {
							createImageOnSdCard(
									query.getBlob(query.getColumnIndex(columnName)),
									query.getString(query.getColumnIndex("file2")),
									3);
							createImageOnSdCard(
									query.getBlob(query.getColumnIndex("thumbnail2_data")),
									query.getString(query.getColumnIndex("file2")),
									4);
						}
					}
				} while (query.moveToNext());
			}
			query.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes the bytes to a Bitmap and re-encodes it as a JPEG at quality 100. The file goes into
	 * the external-storage directory that typ selects, named by timeStamp. Returns true only when
	 * the write finishes.
	 */
	public boolean createImageOnSdCard(byte[] imageAsBytes, String timeStamp, int typ) {
	    // Obtenemos el directorio SDCard
	    File sdCard = Environment.getExternalStorageDirectory();
	    File dir = null;
	    
	    try {

	        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);  //here imageAsBytes is the byte[]
	        // typ 1 to 4 maps to the FILE1, FILE1_THUMB, FILE2 and FILE2_THUMB locations of
	        // QeConversation. Any other value leaves dir null, so the log line throws. Null or
	        // undecodable bytes also end in the catch, and in every such case the method returns
	        // false.
	        switch (typ)
	        {
	        case 1:
	        	dir = new File(sdCard.getAbsolutePath() +  QeConversation.FILE1_LOCATION);	
	        	break;
	        case 2:
		        dir = new File(sdCard.getAbsolutePath() +  QeConversation.FILE1_THUMB_LOCATION);	        	
	        	break;
	        case 3:
	        	dir = new File(sdCard.getAbsolutePath() +  QeConversation.FILE2_LOCATION);	        	
	        	break;
	        case 4:
	        	dir = new File(sdCard.getAbsolutePath() +  QeConversation.FILE2_THUMB_LOCATION);	        	
	        	break;
	        default:
	        }
	    	Log.i("CreateImage", "Creating image on SDCard: " + dir.getAbsolutePath() + "/" + timeStamp );
            System.out.println(dir.getPath());
	        
	        // Creacion del directorio
	        dir.mkdirs();
	        // Creación del fichero donde guardamos la imagen
	        File file = new File(dir, timeStamp);
	        // Obtenemos el flujo de salida para escribir en el fichero
	        FileOutputStream output = new FileOutputStream(file);
	        
	      //Escribimos el fichero
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
	        output.flush();
	        //cerramos el flujo
	        output.close();
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return false;
	}
	
	/**
	 * VACUUM rebuilds the database file to reclaim unused space; any error is printed and the call
	 * returns normally.
	 */
	public void optimalizeDatabase(){
		try { 
            getReadableDatabase().execSQL(new StringBuilder("VACUUM").toString()); 
			System.out.println("Executed vacuum "); 
		} catch (Exception e) { 
		System.out.println(".SQLiteVacuum exception " + e.getMessage() + " " + e.getClass().getName()); 
		e.printStackTrace(); 
		} 
	}
}
