/*
 * Represents a contact stored in the Contacts table, adding to the inherited user fields
 * authorization and block flags in both directions, poke state and the last interaction time. Each
 * setter stores the value and then calls onValueChanged with the property name. ORMLite fills the
 * conversations collection from rows that refer to this contact. readJSON builds one from a JSON
 * object, using QeUserInfo.readJSON for the shared fields.
 */
package cz.velvizo.whatsnew.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Contacts")
public class QeContact extends QeUserInfo {

	@DatabaseField(columnName = "contact_authorized")
	private boolean fContactAuthorized;
	@DatabaseField(columnName = "contact_blocked")
	private boolean fContactBlocked;
	@DatabaseField(columnName = "user_authorized")
	private boolean fUserAuthorized;
	@DatabaseField(columnName = "user_blocked")
	private boolean fUserBlocked;
	@DatabaseField(canBeNull = true, columnName = "last_poke", dataType = DataType.DATE)
	private Date fLastPoke;
	/**
	 * The version 1 upgrade adds this column as NOT NULL with a fixed default, so rows from older
	 * databases carry that default until updateLastInteraction runs.
	 */
	@DatabaseField(columnName = "last_interaction", dataType = DataType.DATE)
	private Date fLastInteraction;	
	@DatabaseField(canBeNull = true, columnName = "last_poke_success")
	private boolean fLastPokeSuccess;

	/**
	 * ORMLite fills this from conversations rows whose foreign key points at this contact;
	 * QeContacts.remove deletes those rows through it.
	 */
	@ForeignCollectionField
	ForeignCollection<QeConversation> fConversations;

	public QeContact() {
	}

	public QeContact(QeUserInfo userInfo) {
		this(userInfo, false, false, false, false);
	}

	public QeContact(QeUserInfo userInfo, boolean contactAuthorized, boolean contactBlocked, boolean userAuthorized, boolean userBlocked) {
		this(userInfo.getId(),userInfo.getName(), userInfo.getEmail(), userInfo.isVerified(), userInfo.getPhoneNumber(), userInfo.getProfileImageName(), userInfo.getProfileImageData(),
				contactAuthorized, contactBlocked, userAuthorized, userBlocked);
	}

	public QeContact(String id, String name, String email,  boolean verified, 
			String phoneNumber, String profileImageName, byte[] profileImageData, boolean contactAuthorized,
			boolean contactBlocked, boolean userAuthorized, boolean userBlocked) {
		super(id, name, email, verified, phoneNumber, profileImageName, profileImageData);
		fContactAuthorized = contactAuthorized;
		fContactBlocked = contactBlocked;
		fUserAuthorized = userAuthorized;
		fUserBlocked = userBlocked;
	}

	public boolean isContactAuthorized() {
		return fContactAuthorized;
	}

	/**
	 * The field is set before onValueChanged runs, so that call already sees the new value; the
	 * other setters keep the same order.
	 */
	public void setContactAuthorized(boolean contactAuthorized) {
		fContactAuthorized = contactAuthorized;
		onValueChanged("contactAuthorized");
	}

	public boolean isContactBlocked() {
		return fContactBlocked;
	}

	public void setContactBlocked(boolean contactBlocked) {
		fContactBlocked = contactBlocked;
		onValueChanged("contactBlocked");
	}

	public boolean isUserAuthorized() {
		return fUserAuthorized;
	}

	public void setUserAuthorized(boolean userAuthorized) {
		fUserAuthorized = userAuthorized;
		onValueChanged("userAuthorized");
	}

	public boolean isUserBlocked() {
		return fUserBlocked;
	}

	public void setUserBlocked(boolean userBlocked) {
		fUserBlocked = userBlocked;
		onValueChanged("userBlocked");
	}

	public Date getLastPoke() {
		return fLastPoke;
	}

	public void setLastPoke(Date date) {
		fLastPoke = date;
		onValueChanged("lastPoke");
	}

	public boolean isLastPokeSuccess() {
		return fLastPokeSuccess;
	}

	/**
	 * A successful poke also stamps the last interaction with the current time, so two
	 * notifications follow: lastInteraction, then lastPokeSuccess.
	 */
	public void setLastPokeSuccess(boolean success) {
		fLastPokeSuccess = success;
		if (success)
			updateLastInteraction();
		onValueChanged("lastPokeSuccess");
	}
	
	public ForeignCollection<QeConversation> getConversations() {
		return fConversations;
	}
	
	public void updateLastInteraction()
	{	
		fLastInteraction = new Date();
		onValueChanged("lastInteraction");
	}

	public Date getLastInteraction() {
		return fLastInteraction;
	}

	/**
	 * All four flag keys must be present with a boolean value or the text true or false, or
	 * getBoolean throws JSONException. The poke and interaction fields stay unset.
	 */
	public static QeContact readJSON(JSONObject json) throws JSONException {
		
		// Essential
		QeUserInfo userInfo = QeUserInfo.readJSON(json);
		boolean contactAuthorized = json.getBoolean("ContactAuthorized");
		boolean contactBlocked = json.getBoolean("ContactBlocked");
		boolean userAuthorized = json.getBoolean("UserAuthorized");
		boolean userBlocked = json.getBoolean("UserBlocked");
		
		return new QeContact(userInfo, contactAuthorized, contactBlocked, userAuthorized, userBlocked);
	}
}
