/*
 * Holds the signed-in user's profile, password and authorization token as one process-wide
 * instance, stored as a single JSON string under the LocalUser key in the default shared
 * preferences. getInstance loads it lazily and saveInstance writes it back, so changes made
 * through the setters persist only once saveInstance is called. The contacts sort and photo
 * viewing settings bypass the JSON and are read from and written to shared preferences directly on
 * each call. Every setter except setId reports its change through onValueChanged with a property
 * name.
 */
package cz.velvizo.whatsnew.model;

import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.QeContactsSort;
import cz.velvizo.whatsnew.QePhotoViewingOptions;
import cz.velvizo.whatsnew.R;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class QeLocalUser extends QeUserInfo
{
	/**
	 * Preference keys for the two settings; they sit beside the LocalUser key, not inside its
	 * JSON.
	 */
	static private final String TAG_CONTACTS_SORT = "contacts_sort";
	static private final String TAG_PHOTO_VIEWING = "photo_viewing";
	
	private String fPassword;

	private QeAuthorizationToken fAuthorizationToken;

	/**
	 * The cached instance shared by getInstance and saveInstance; it stays null until getInstance
	 * first runs.
	 */
	private static QeLocalUser fLocalUser;
	
	public QeLocalUser() { }

	/**
	 * Copies every field of a deserialized QeUserInfo into this subclass, because the base
	 * readJSON can only produce a QeUserInfo.
	 */
	private QeLocalUser(QeUserInfo aUserInfo, String aPassword, QeAuthorizationToken aAuthorizationToken)
	{
		super(aUserInfo.getId(), aUserInfo.getName(), aUserInfo.getEmail(),
			aUserInfo.isVerified(), aUserInfo.getPhoneNumber(),
			aUserInfo.getProfileImageName(), aUserInfo.getProfileImageData());
		
		fPassword = aPassword;
		fAuthorizationToken = aAuthorizationToken;
	}

	/**
	 * Password is required, and a missing key throws JSONException; AuthorizationToken is
	 * optional, and a missing key leaves the token null. A ParseException from the token is
	 * rethrown as JSONException, so callers handle one exception type.
	 */
	public static QeLocalUser readJSON(JSONObject aJsonObject) throws JSONException
	{
		QeUserInfo serialized = QeUserInfo.readJSON(aJsonObject);
		String password = aJsonObject.getString("Password");
		QeAuthorizationToken authorizationToken = null;
		try {
			JSONObject jsonAuthorizationToken = aJsonObject.has("AuthorizationToken") ? aJsonObject.getJSONObject("AuthorizationToken") : null;		
			authorizationToken = jsonAuthorizationToken != null ? QeAuthorizationToken.readJSON(jsonAuthorizationToken) : null;
		} catch (ParseException e) {
			throw new JSONException("Nebyla možná deserializace AuthorizationToken");
		}
			
		return new QeLocalUser(serialized, password, authorizationToken);
	}

	/**
	 * A null password is written as an empty string, so after a round trip readJSON returns ""
	 * rather than null. The token key is always written, even when the token is null, and its
	 * content is left to QeAuthorizationToken.writeJSON.
	 */
	public static void writeJSON(QeLocalUser aValue, JSONObject aJsonObject) throws JSONException, ParseException
	{
		QeUserInfo.writeJSON(aValue, aJsonObject);
		
		// Heslo
		aJsonObject.put("Password", aValue.fPassword == null ? "" : aValue.fPassword);
		
		// Autorizační token
		JSONObject jsonAuthorizationToken = new JSONObject();
		QeAuthorizationToken authorizationToken = aValue.getAuthorizationToken();
		QeAuthorizationToken.writeJSON(authorizationToken, jsonAuthorizationToken);
		aJsonObject.put("AuthorizationToken", jsonAuthorizationToken);
	}

	/**
	 * Lazy load, not synchronized. When stored JSON fails to parse, the error is swallowed and
	 * an empty user is used, as when nothing was stored.
	 */
	public static QeLocalUser getInstance()
	{
		if (fLocalUser == null)
		{
			Context context = QeApplication.getAppContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String serialized = prefs.getString("LocalUser", null);
			if(serialized == null)
			{
				fLocalUser = new QeLocalUser();
			}
			else
				try
				{
					JSONObject deserialized = new JSONObject(serialized);
					fLocalUser = QeLocalUser.readJSON(deserialized);
				}
				catch(Exception e) {
					fLocalUser = new QeLocalUser();
				}
		}
		return fLocalUser;
	}

	/**
	 * Throws OperationApplicationException when getInstance has not run yet. Serialization errors
	 * are swallowed, so a failed save leaves the earlier stored JSON in place without notice.
	 * commit writes synchronously, unlike the apply used by the setting setters.
	 */
	public static void saveInstance() throws OperationApplicationException {
		if (fLocalUser == null)
			throw new OperationApplicationException("Nebyla vytvořena instance lokálního uživatele");
		Context context = QeApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			JSONObject serialized = new JSONObject();
			QeLocalUser.writeJSON(fLocalUser, serialized);
			prefs.edit().putString("LocalUser", serialized.toString()).commit();
		} catch (Exception e) {

		}
	}

	@Override
	public String getId()
	{
		String id = super.getId();
		// A null or empty stored id falls back to the user id held by the token, so the id can
		// come from the token alone.
		if ((id == null || id.isEmpty()) && fAuthorizationToken != null) {
			id = fAuthorizationToken.getUserId();
		}

		return id;
	}

	public void setId(String value)
	{
		// Writes the base class field directly and, unlike the other setters, fires no change
		// notification.
		this.fIid = value;
	}

	public String getPassword() {
		return fPassword;
	}

	public void setPassword(String aValue)
	{
		fPassword = aValue;
		onValueChanged("password");
	}

	public QeAuthorizationToken getAuthorizationToken() {
		return fAuthorizationToken;
	}

	public void setAuthorizationToken(QeAuthorizationToken aValue)
	{
		fAuthorizationToken = aValue;
		onValueChanged("authorizationToken");
	}

	public QeContactsSort getContactsSort()
	{
		Context context = QeApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 marks an absent key and selects LastInteraction; only 0 and 1 map to values, and any
		// other stored int throws UnsupportedOperationException with a localized message.
		int value = prefs.getInt(TAG_CONTACTS_SORT, -1);
		if (value != -1) {
		  	switch(value)
    		{
    			case 0: return QeContactsSort.Alphabet;
    			case 1: return QeContactsSort.LastInteraction;
    		}
		    throw new UnsupportedOperationException(context.getResources().getString(R.string.datacontext_contacts_sort_error));
		}
		else {
			return QeContactsSort.LastInteraction;
		}
	}

	public void setContactsSort(QeContactsSort aValue)
	{
		Context context = QeApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes in the background; the read side understands only 0 and 1, so getValue must
		// return one of those or the next getContactsSort call throws.
		prefs.edit().putInt(TAG_CONTACTS_SORT, aValue.getValue()).apply();

		onValueChanged("contactsSortOption");
	}
	 
	public QePhotoViewingOptions getPhotoViewingOption()
	{
		Context context = QeApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same scheme as the contacts sort: absent gives TurningPage, 0 gives SplitScreen, 1 gives
		// TurningPage, and anything else throws.
		int value = prefs.getInt(TAG_PHOTO_VIEWING, -1);
		if (value != -1) {
			switch(value)
			{
				case 0: return QePhotoViewingOptions.SplitScreen;
				case 1: return QePhotoViewingOptions.TurningPage;
			}
		    throw new UnsupportedOperationException(context.getResources().getString(R.string.datacontext_photo_viewing_error));
		}
		else {
			return QePhotoViewingOptions.TurningPage;
		}
	}

	public void setPhotoViewingOption(QePhotoViewingOptions value)
	{
		Context context = QeApplication.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Listeners hear "photoViewingOption" after the write has been queued by apply.
		prefs.edit().putInt(TAG_PHOTO_VIEWING, value.getValue()).apply();

		onValueChanged("photoViewingOption");
	}
}
