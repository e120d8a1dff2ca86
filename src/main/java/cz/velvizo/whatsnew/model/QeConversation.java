/*
 * Maps one row of the Conversations table through ORMLite and keeps its two images and their two
 * thumbnails as JPEG files on external storage instead of in the row. Each image path is built
 * from the storage root, one of the folder constants and a stored file name. file1 names both the
 * full front image and thumbnail 1, and file2 names both images of the second pair. The byte-array
 * getters and setters decode and re-encode through Bitmap on every call. deleteFiles removes the
 * full images, the thumbnails and everything in the temp folder, then blanks the names.
 */
package cz.velvizo.whatsnew.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

@DatabaseTable(tableName = "Conversations")
public class QeConversation implements Comparable<QeConversation>
{	
	/**
	 * Folder suffixes appended to the external storage root; each ends with a slash so a file name
	 * can be concatenated directly. They are public non-final statics, so changing one moves every
	 * later read, write and delete.
	 */
	public static String FILE1_LOCATION = "/HeyYouWhatsUp Images/Front/";
	public static String FILE1_THUMB_LOCATION = "/HeyYouWhatsUp Images/Thumbnail1/";
	public static String FILE2_LOCATION = "/HeyYouWhatsUp Images/Back/";
	public static String FILE2_THUMB_LOCATION = "/HeyYouWhatsUp Images/Thumbnail2/";
	/**
	 * Unlike the other folders, the temp folder is emptied as a whole by deleteTmpFiles rather
	 * than per conversation.
	 */
	public static String TMP_LOCATIONS = "/HeyYouWhatsUp Images/temp/";

	// ------------------------- Fields from the model -------------
	@DatabaseField(columnName = "id", id = true)
	private String fId;

	@DatabaseField(columnName = "date")
	private Date fDate;

	@DatabaseField(columnName = "message", canBeNull = true)
	private String fMessage;	

	/**
	 * Holds a bare file name only; the folder comes from FILE1_LOCATION or FILE1_THUMB_LOCATION. A
	 * null name makes the file1 getters return null without touching storage.
	 */
	@DatabaseField(columnName = "file1", canBeNull = true)
	private String fFile1;

	/**
	 * Bare file name for the back image and thumbnail 2, resolved against FILE2_LOCATION or
	 * FILE2_THUMB_LOCATION.
	 */
	@DatabaseField(columnName = "file2", canBeNull = true)
	private String fFile2;	

	// The four image columns are not persisted: since version 5 the images are files, and
	// QeOpenDatabaseHelper.onUpgrade drops these columns where SQLite can.
	@DatabaseField(columnName = "file1_data", canBeNull = true, dataType = DataType.BYTE_ARRAY, persisted = false)
	private byte[] fFile1Data;
	
	@DatabaseField(columnName = "file2_data", canBeNull = true, dataType = DataType.BYTE_ARRAY, persisted = false)
	private byte[] fFile2Data;
	
	/**
	 * Thumbnail of the first taken image.
	 */
	@DatabaseField(columnName = "thumbnail1_data", canBeNull = true, dataType = DataType.BYTE_ARRAY, persisted = false)
	private byte[] fThumbnail1Data;
	
	/**
	 * Thumbnail of the second taken image.
	 */
	@DatabaseField(columnName = "thumbnail2_data", canBeNull = true, dataType = DataType.BYTE_ARRAY, persisted = false)
	private byte[] fThumbnail2Data;
	
	/**
	 * Flag, whether the message has been showed.
	 */
	@DatabaseField(columnName = "is_showed")
	private boolean fIsShowed;
	
	/**
	 * Flag, whether it is an answer or first message.
	 */
	@DatabaseField(columnName = "is_answer")
	private boolean fIsAnswer  = false;

	/**
	 * Flag, whether it was sended.
	 */
	@DatabaseField(columnName = "is_sended")
	private boolean fIsSended = true;
	
	/**
	 * Contact connected with the conversation.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private QeContact fContact;

	/**
	 * Constructor for the ORM Lite.
	 */
	public QeConversation() {	}

	/**
	 * Conversation with the given contact, message and image files.
	 */
	public QeConversation(QeContact aContact, String aId, Date aDate, String aMessage, String aFile1, String aFile2)
	{
		fContact = aContact;
		fId = aId;

		fDate = aDate;
		fMessage = aMessage;

		setfFile1(aFile1);
		setfFile2(aFile2);
		
	}
	
	/**
	 * Sets only the message; id, date, contact and both file names stay null, so compareTo throws
	 * on such an instance.
	 */
	public QeConversation(String string)
	{
		fMessage = string;
	}
	
	// ------------------- Operations ----------------------
	@Override
	public int compareTo(QeConversation arg0) {
		
		// Oldest first; a null date on either side throws NullPointerException.
		return getDate().compareTo(arg0.getDate());
	
	}

	/**
	 * Gets unique identifier of the conversation
	 */
	public String getId()
	{
		return fId;
	}

	/**
	 * Gets time, when the conversation occured
	 */
	public Date getDate()
	{
		return fDate;
	}

	/**
	 * Gets the message
	 */
	public String getMessage()
	{
		return fMessage;
	}

	/**
	 * Gets the file1
	 */
	public String getFile1()
	{
		return fFile1;
	}

	/**
	 * Gets the file2
	 */
	public String getFile2()
	{
		return fFile2;
	}
	/**
	 * Gets data for image
	 * @return Byte array with data
	 */
	public byte[] getFile1Data()
	{
		// Decodes the stored JPEG and re-compresses it at quality 100, so the returned bytes are a
		// fresh encoding, not the file's own bytes. If the file is missing or cannot be decoded,
		// decodeFile returns null, compress then throws, and the catch falls through to the log
		// and the null return.
		try{
			if(getFile1() != null)
			{
				File sdCard = Environment.getExternalStorageDirectory();

				// Example: file1 "a.jpg" gives <storage root>/HeyYouWhatsUp Images/Front/a.jpg.
				String loc = sdCard.getAbsolutePath()+FILE1_LOCATION+getFile1();
				File fileSmall = new File(loc);
				Log.i("getFile1", "Trying to load: " + fileSmall.getAbsolutePath());
				Bitmap bitmap = BitmapFactory.decodeFile(fileSmall.getPath());

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				return byteArray;

			}
		}
		catch (Exception  ex)
		{
			ex.printStackTrace();

		}
		// Reached both on failure and when no file name is set, so this log line also appears for
		// a conversation that simply has no image 1.
		Log.i("Images", "ERROR while loading images 1.");
		return null;
	}

	/**
	 * Sets data for image
	 * @param aData Byte array with data
	*/
		public void setFile1Data(byte[] aData)
		{		
			// Decodes the given bytes and writes them as a quality-100 JPEG named by file1,
			// creating the folder first and overwriting any file of that name. Every failure,
			// including null data or a null file1, is printed and swallowed, so callers get no
			// signal that nothing was written.
			File path = Environment.getExternalStorageDirectory();

			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);

				File fileSmall = new File(path.getAbsolutePath()+FILE1_LOCATION);
				System.out.println(fileSmall.getPath());
				// mkdirs returns false when the folder already exists; the result is ignored, and
				// a folder that cannot be created shows up as an exception when the stream opens.
				fileSmall.mkdirs();
				// Must run after setfFile1, since the target name is read from the file1 field.
				File output = new File(fileSmall, getFile1());
				Log.i("setFile1", "Trying to save: " + output.getAbsolutePath());
				OutputStream fOutput2;
				fOutput2 = new FileOutputStream(output);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutput2);

				fOutput2.flush();
				fOutput2.close();

			} catch (Exception e) {
				e.printStackTrace();

			}		
		}
	/**
	 * Gets data for image
	 * @return Byte array with data
	 */
		public byte[] getFile2Data()
		{
			// Same steps as getFile1Data with FILE2_LOCATION and file2; null means no name, no
			// file or a decode failure.
			try{
				if(getFile2() != null)
				{
					File sdCard = Environment.getExternalStorageDirectory();

					String loc = sdCard.getAbsolutePath()+FILE2_LOCATION+getFile2();
					File fileSmall = new File(loc);
					Log.i("getFile2", "Trying to load: " + fileSmall.getAbsolutePath());
					Bitmap bitmap = BitmapFactory.decodeFile(fileSmall.getPath());

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					return byteArray;
				}
			}
			catch (Exception  ex)
			{
				ex.printStackTrace();

			}
			
			Log.i("Images", "ERROR while loading images 2.");
			return null;
		}

	/**
	 * Sets data for image
	 * @param aData Byte array with data
	*/
		public void setFile2Data(byte[] aData)
		{
			
			// Mirrors setFile1Data for the back image, so file2 must be set first; every error is
			// printed and swallowed.
			File path = Environment.getExternalStorageDirectory();

			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);

				File fileSmall = new File(path.getAbsolutePath()+FILE2_LOCATION);
				System.out.println(fileSmall.getPath());
				fileSmall.mkdirs();
				File output = new File(fileSmall, getFile2());
				Log.i("setFile2", "Trying to save: " + output.getAbsolutePath());
				OutputStream fOutput2;
				fOutput2 = new FileOutputStream(output);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutput2);

				fOutput2.flush();
				fOutput2.close();

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	/**
	 * Gets thumbnail data for image1
	 * @return Byte array with data
	 */
public byte[] getThumbnail1Data()
{
	// Thumbnail 1 shares file1's name but lives in FILE1_THUMB_LOCATION, so a full image and its
	// thumbnail must be saved under the same name. This getter logs no load attempt, and its error
	// message does not say which image failed.
	try{
		if(getFile1() != null)
		{
			File sdCard = Environment.getExternalStorageDirectory();
			
			String loc = sdCard.getAbsolutePath()+FILE1_THUMB_LOCATION+getFile1();
			File fileSmall = new File(loc);
			Bitmap bitmap = BitmapFactory.decodeFile(fileSmall.getPath());
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			return byteArray;
			
		}
	}
	catch (Exception  ex)
	{
		ex.printStackTrace();
	}
	
	Log.i("Images", "ERROR while loading images.");
	return null;

}

/**
 * Sets thumbnail data for image1
 * @param aData Byte array with data
 */
public void setThumbnail1Data(byte[] aData) {

	// Writes the thumbnail under file1's name in the thumbnail folder; like the full-image setter
	// it needs file1 set and swallows every failure.
	File path = Environment.getExternalStorageDirectory();


	try {
		Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);

		File fileSmall = new File(path.getAbsolutePath()+FILE1_THUMB_LOCATION);
		System.out.println(fileSmall.getPath());
		fileSmall.mkdirs();
		File output = new File(fileSmall, getFile1());
		OutputStream fOutput2;
		fOutput2 = new FileOutputStream(output);

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutput2);

		fOutput2.flush();
		fOutput2.close();

	} catch (Exception e) {
		e.printStackTrace();

	}
}


/**
 * Gets thumbnail data for image2
 * @return Byte array with data
 */
public byte[] getThumbnail2Data()
{
	// Reads thumbnail 2 from FILE2_THUMB_LOCATION under file2's name; null on no name, no file or
	// a decode error.
	try{
		if(getFile2() != null)
		{
			File sdCard = Environment.getExternalStorageDirectory();
			
			String loc = sdCard.getAbsolutePath()+FILE2_THUMB_LOCATION+getFile2();
			File fileSmall = new File(loc);
			Bitmap bitmap = BitmapFactory.decodeFile(fileSmall.getPath());
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			return byteArray;
		}
	}
	catch (Exception  ex)
	{
		ex.printStackTrace();

	}
	
	Log.i("Images", "ERROR while loading images.");
	return null;

}

/**
 * Sets thumbnail data for image2
 * @param aData Byte array with data
 */
public void setThumbnail2Data(byte[] aData) {

	// Same as setThumbnail1Data for the second thumbnail, keyed by file2.
	File path = Environment.getExternalStorageDirectory();


	try {
		Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length);

		File fileSmall = new File(path.getAbsolutePath()+FILE2_THUMB_LOCATION);
		System.out.println(fileSmall.getPath());
		fileSmall.mkdirs();
		File output = new File(fileSmall, getFile2());
		OutputStream fOutput2;
		fOutput2 = new FileOutputStream(output);

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutput2);

		fOutput2.flush();
		fOutput2.close();

	} catch (Exception e) {
		e.printStackTrace();

	}
}

/**
 * Is conversation showed?
 */
public boolean isIsShowed() {
	return fIsShowed;
}

/**
 * Sets conversation to showed
 */
public void setShowed(boolean aIsShowed) {
	fIsShowed = aIsShowed;
}

/**
 * Is conversation answer?
 */
public boolean isAnswer() {
	return fIsAnswer;
}

/**
 * Sets conversation as answer or first message
 */
public void setIsAnswer(boolean aIsAnswer) {
	fIsAnswer = aIsAnswer;
}
/**
 * Order matters: the three delete helpers build their paths from file1 and file2, so they must run
 * before the names are blanked. Each helper catches its own exceptions, so one failed step does
 * not stop the next.
 */
public void deleteFiles()
{
	// delete real images
	
	this.deleteRealImages();
	
	// delete thumbnail images
	
	this.deleteThumbImages();
	
	// delete temporary files
	
	this.deleteTmpFiles();
	
	// now, files are deleted
	setfFile1("");
	setfFile2("");
	
	// With null data each setter below throws at aData.length before any file is touched, and its
	// catch only prints the exception, so these calls write nothing.
	setThumbnail1Data(null);
	setThumbnail2Data(null);
	setFile1Data(null);
	setFile2Data(null);
	
}

/**
 * Deletes both full-size images without checking that they exist; File.delete returns false for a
 * missing file. The delete results are ignored and the method returns false on every path, so
 * callers cannot learn whether anything was removed.
 */
public boolean deleteRealImages()
{
	try{
		
		File sdCard = Environment.getExternalStorageDirectory();		
		
		String loc1 = sdCard.getAbsolutePath() + FILE1_LOCATION + getFile1();
		File file1 = new File(loc1);
		
		String loc2 = sdCard.getAbsolutePath() + FILE2_LOCATION + getFile2();
		File file2 = new File(loc2);
		
		file1.delete();
		file2.delete();
		
	}
	catch (Exception  ex)
	{
		ex.printStackTrace();

	}
	
	return false;
	
}

/**
 * Deletes every entry directly inside the temp folder, which all conversations share, not only
 * this one's files. File.delete removes only empty subfolders, so nested content is left, and a
 * missing folder skips the loop.
 */
public boolean deleteTmpFiles()
{
	
	try{
		
		File sdCard = Environment.getExternalStorageDirectory();		
		File dir = new File(sdCard.getAbsolutePath() + TMP_LOCATIONS);
		
		if (dir.isDirectory()) {
		    String[] children = dir.list();
		    for (int i = 0; i < children.length; i++) {
		        new File(dir, children[i]).delete();
		    }
		}
		
	}
	catch (Exception  ex)
	{
		ex.printStackTrace();

	}
	
	return false;
	
}

/**
 * Same as deleteRealImages for the two thumbnail folders, with an existence check before each
 * delete; also returns false on every path.
 */
public boolean deleteThumbImages()
{
	try{
		
		File sdCard = Environment.getExternalStorageDirectory();		
		
		String loc1 = sdCard.getAbsolutePath() + FILE1_THUMB_LOCATION + getFile1();
		File file1 = new File(loc1);
		
		String loc2 = sdCard.getAbsolutePath() + FILE2_THUMB_LOCATION + getFile2();
		File file2 = new File(loc2);
		
		if(file1.exists())
			file1.delete();
		
		if(file2.exists())
			file2.delete();
		
		
	}
	catch (Exception  ex)
	{
		ex.printStackTrace();

	}
	
	return false;
	
}

public QeContact getContact() {
	return fContact;
}

/**
 * Defaults to true from the field initializer, so a conversation counts as sent unless this flag
 * is cleared.
 */
public boolean isfIsSended() {
	return fIsSended;
}

public void setfIsSended(boolean fIsSended) {
	this.fIsSended = fIsSended;
}

/**
 * Changes only the stored name; files already on disk under the old name are not renamed, so set
 * the name before writing image data.
 */
public void setfFile1(String fFile1) {
	this.fFile1 = fFile1;
}

public void setfFile2(String fFile2) {
	this.fFile2 = fFile2;
}


}
