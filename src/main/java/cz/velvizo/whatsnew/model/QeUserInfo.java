/*
 * Holds one user's profile (id, name, email, verification flag, phone number and profile image)
 * both as ORMLite columns and as the JSON objects the server sends. readJSON builds an instance
 * from one server object, and QeServerUserInfos calls it once per array element. writeJSON fills
 * an object back, turning nulls into empty strings. Each setter passes its property name to
 * onValueChanged from QeObservableClass, while the constructors assign fields without any
 * notification. equals and hashCode look only at the id, so two instances with the same id are
 * equal even if their other fields differ.
 */
package cz.velvizo.whatsnew.model;

import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class QeUserInfo extends QeObservableClass {

    //region Constructor, getters and setters
    public QeUserInfo() {
    }

    /**
     * Assigns every field directly, so building an instance never reaches onValueChanged.
     */
    public QeUserInfo(String id, String name, String email, boolean verified, String phoneNumber, String profileImageName, byte[] profileImageData) {
        this.fIid = id;
        this.fName = name;
        this.fEmail = email;
        this.fVerified = verified;
        this.fPhoneNumber = phoneNumber;
        this.fProfileImageName = profileImageName;
        this.fProfileImageData = profileImageData;
    }

    public String getId() {
        return fIid;
    }

    public String getName() {
        return fName;
    }

    /**
     * Each setter stores the value first and only then reports it, so anything reacting to "name"
     * already reads the new value.
     */
    public void setName(String name) {
        this.fName = name;
        this.onValueChanged("name");
    }

    public String getEmail() {
        return fEmail;
    }

    public void setEmail(String fEmail) {
        this.fEmail = fEmail;
        this.onValueChanged("email");
    }

    public boolean isVerified() {
        return fVerified;
    }

    public void setVerified(boolean fVerified) {
        this.fVerified = fVerified;
        this.onValueChanged("verified");
    }

    public String getPhoneNumber() {
        return fPhoneNumber;
    }

    public void setPhoneNumber(String fPhoneNumber) {
        this.fPhoneNumber = fPhoneNumber;
        this.onValueChanged("phoneNumber");
    }

    public String getProfileImageName() {
        return fProfileImageName;
    }

    public byte[] getProfileImageData() {
        return fProfileImageData;
    }

    public void setProfileImageData(byte[] fProfileImageData) {
        this.fProfileImageData = fProfileImageData;
        this.onValueChanged("profileImageData");
    }

    public void setProfileImageName(String fProfileImageName) {
        this.fProfileImageName = fProfileImageName;
        this.onValueChanged("profileImageName");
    }
    //endregion

    //region Public Methods
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QeUserInfo)) return false;

        QeUserInfo userInfo = (QeUserInfo) o;

        // Compares by id alone, with two null ids counting as equal; this keeps equals in step
        // with hashCode, which returns 0 for a null id.
        return fIid != null ? fIid.equals(userInfo.fIid) : userInfo.fIid == null;

    }

    @Override
    public int hashCode() {
        return fIid != null ? fIid.hashCode() : 0;
    }

    /**
     * "Id", "Email", "PhoneNumber" and "ProfileImageName" must be present, or getString throws
     * JSONException. The name comes from "Name" and falls back to "UserName". A missing
     * "EmailConfirmed" gives false.
     */
    public static QeUserInfo readJSON(JSONObject contact) throws JSONException {
        String id = contact.getString("Id");
        String name = contact.has("Name") ? contact.getString("Name") : contact.getString("UserName");
        // org.json returns the text "null" for a JSON null, so that text is turned back into a
        // Java null. An email that really is "null" would be lost the same way.
        String email = contact.getString("Email").equals("null") ? null : contact.getString("Email");
        boolean verified = contact.has("EmailConfirmed") && contact.getBoolean("EmailConfirmed");
        String phoneNumber = contact.getString("PhoneNumber").equals("null") ? null : contact.getString("PhoneNumber");
        String profileImageName = contact.getString("ProfileImageName").equals("null") ? null : contact.getString("ProfileImageName");

        // Image bytes are optional: an absent or empty "ProfileImageData" leaves the array null,
        // and anything else is Base64-decoded. Malformed Base64 makes decode throw
        // IllegalArgumentException, which the throws clause does not cover.
        byte[] profileImageData = (contact.has("ProfileImageData") && !contact.getString("ProfileImageData").isEmpty()) ? Base64.decode(contact.getString("ProfileImageData"), Base64.DEFAULT) : null;

        QeUserInfo newContact = new QeUserInfo(id, name, email, verified, phoneNumber, profileImageName, profileImageData);

        return newContact;
    }

    /**
     * Nulls are written as "" rather than JSON null. Reading the result back with readJSON
     * therefore yields "" for email, phone and image name, not null. The image is Base64 text with
     * DEFAULT flags, so it may contain line breaks.
     */
    public static void writeJSON(QeUserInfo user, JSONObject userJSON) throws JSONException {
        userJSON.put("Id", user.fIid == null ? "" : user.fIid);
        userJSON.put("Name", user.fName == null ? "" : user.fName);
        userJSON.put("Email", user.fEmail == null ? "" : user.fEmail);
        userJSON.put("EmailConfirmed", user.fVerified);
        userJSON.put("PhoneNumber", user.fPhoneNumber == null ? "" : user.fPhoneNumber);
        userJSON.put("ProfileImageName", user.fProfileImageName == null ? "" : user.fProfileImageName);
        userJSON.put("ProfileImageData", user.fProfileImageData != null ? Base64.encodeToString(user.fProfileImageData, Base64.DEFAULT) : "");
    }

    //endregion

    //region Protected Properties
    @DatabaseField(id = true, columnName = "id")
    protected String fIid;
    //endregion

    //region Private Members
    @DatabaseField(columnName = "name")
    private String fName;

    @DatabaseField(columnName = "email")
    private String fEmail;

    @DatabaseField(columnName = "verified")
    private boolean fVerified;

    @DatabaseField(columnName = "phone_number", canBeNull = true)
    private String fPhoneNumber;

    @DatabaseField(columnName = "profile_image_name", canBeNull = true)
    private String fProfileImageName;

    @DatabaseField(columnName = "profile_image_data", dataType = DataType.BYTE_ARRAY, canBeNull = true)
    byte[] fProfileImageData;
    //endregion

}
