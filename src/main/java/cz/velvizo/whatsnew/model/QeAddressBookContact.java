/*
 * Holds one address-book contact as an ORMLite row, keeping all its emails and all its phone
 * numbers each in one semicolon-joined string column. The add methods append to these strings, the
 * get methods split them back into arrays, and the has methods search those arrays.
 */
package cz.velvizo.whatsnew.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AddressBookContacts")
public class QeAddressBookContact {
	@DatabaseField(columnName = "id", id = true)
	private String fId;
	@DatabaseField(columnName = "displayName")
	private String fDisplayName;
	@DatabaseField(columnName = "email")
	private String fEmails;
	@DatabaseField(columnName = "phoneNumber")
	private String fPhoneNumbers;
	@DatabaseField(columnName = "registered")
	private boolean fRegistered = false;	
	@DatabaseField(columnName = "subheader")
	private boolean fSubHeader = false;	

	
	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public QeAddressBookContact() {

	}

	public QeAddressBookContact(String id, String displayName, String email, String phoneNumber, boolean registered) {
		fId = id;
		fDisplayName = displayName;
		fEmails = email;
		fPhoneNumbers = phoneNumber;
		fRegistered = registered;
	}
	
	/**
	 * Appends without checking for duplicates and always returns true; for example, "a@x" plus
	 * "b@y" gives "a@x;b@y". A value that itself contains ";" comes back as two entries from
	 * getEmails.
	 */
	public boolean addEmail(String email)
	{
		if (fEmails != null && !(fEmails.equals("")))
			fEmails += ";";
		// A null list starts as "", so no "null" text gets in front of the value.
		else
			fEmails = "";
		fEmails += email;
		return true;
	}
	
	public boolean addPhoneNumber(String phoneNumber){
		if (fPhoneNumbers != null && !(fPhoneNumbers.equals("")))
			fPhoneNumbers += ";";
		else
			fPhoneNumbers = "";

		fPhoneNumbers += phoneNumber;
		return true;
	}
	
	public void clearPhoneNumbers(){
		fPhoneNumbers = "";
	}
	
	public void clearEmails(){
		fEmails = "";
	}

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public void setDisplayName(String displayName) {
		fDisplayName = displayName;
	}

	/**
	 * Exact, case-sensitive match against each split entry; a contact with no emails returns
	 * false.
	 */
	public boolean hasEmail(String email) {
		for (String e : getEmails()) {
			if (e.equals(email)) return true;
		}
		return false;
	}
	
	public boolean hasPhoneNumber(String phoneNumber) {
		for (String e : getPhoneNumbers()) {
			if (e.equals(phoneNumber)) return true;
		}
		return false;
	}

	public String[] getEmails() {
		// Null or an empty string yields no entries, since splitting "" would give one empty entry.
		return fEmails == null || fEmails.equals("") ? new String[0] : fEmails.split(";");
	}
	
	public String[] getPhoneNumbers() {
		return fPhoneNumbers == null || fPhoneNumbers.equals("") ? new String[0] : fPhoneNumbers.split(";");
	}

	public boolean isRegistered() {
		return fRegistered;
	}

	public void setRegistered(boolean fRegistered) {
		this.fRegistered = fRegistered;
	}
	
	public boolean isSubHeader() {
		return fSubHeader;
	}

	/**
	 * Returns this so the call can be chained after the constructor, which leaves the flag false.
	 */
	public QeAddressBookContact setSubHeader(boolean subHeader) {
		this.fSubHeader = subHeader;
		return this;
	}

}
