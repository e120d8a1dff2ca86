/*
 * Holds the web API paths as string constants, grouped into ping, account, contacts, notification
 * and files. The paths are relative, with no leading slash, and QeAuthentication passes them to
 * the client without the base URL, as with ACCOUNT_LOGIN. SERVER_BASE_URL only mirrors the value
 * in Constants. Constants containing %s or %d are format templates: they must be filled, with one
 * argument per placeholder in order, before they form a usable path.
 */
package cz.velvizo.whatsnew.controler.webapi;

import cz.velvizo.whatsnew.Constants;

/**
 * Class with all known URLs incoming messaging server
 */
public class QeWhatsnewUrls {
	

	// /////////////////////////////////////////////////////////////////////////
	// Server
	// /////////////////////////////////////////////////////////////////////////

	public static final String SERVER_BASE_URL = Constants.SERVER_BASE_URL;

	// /////////////////////////////////////////////////////////////////////////
	// PING
	// /////////////////////////////////////////////////////////////////////////

	public static final String PING = "api/Ping";

	// /////////////////////////////////////////////////////////////////////////
	// ACCOUNT
	// /////////////////////////////////////////////////////////////////////////
	
	public static final String ACCOUNT = "api/Account";

	public static final String ACCOUNT_LOGIN = "api/Account/Login";

    public static final String ACCOUNT_LOGOUT = "api/Account/Logout";

	public static final String ACCOUNT_EXIST_USERS = "api/Account/ExistUsers";
	
	public static final String ACCOUNT_RESET_PASSWORD = "api/Account/ResetPassword";
	
	public static final String ACCOUNT_RESEND_VERIFICATION_EMAIL = "api/Account/ResendVerificationEmail";

	public static final String ACCOUNT_REGISTER = "api/Account/Register";
	
	/**
	 * Two placeholders, in order: the return URL, then the generate-state value.
	 */
	public static final String ACCOUNT_MANAGE_INFO = "api/Account/ManageInfo?aReturnUrl=%s&aGenerateState=%s";

	public static final String ACCOUNT_CHANGE_EMAIL = "api/Account/ChangeEmail";
	
	public static final String ACCOUNT_CHANGE_PASSWORD = "api/Account/ChangePassword";

	public static final String ACCOUNT_SET_PASSWORD = "api/Account/SetPassword";
	
	public static final String ACCOUNT_REMOVE_LOGIN = "api/Account/RemoveLogin";
	
	public static final String ACCOUNT_CHANGE_NAME = "api/Account/ChangeName";
	
	/**
	 * The single %s lands in a query string, so a value containing & or spaces changes the query
	 * unless it is encoded first.
	 */
	public static final String ACCOUNT_USERS = "api/Account/Users?aPartOfName=%s";

	// /////////////////////////////////////////////////////////////////////////
	// CONTACTS
	// /////////////////////////////////////////////////////////////////////////

	public static final String CONTACTS = "api/Contacts";

	/**
	 * Path template: the contact id replaces %s, so 42 gives api/Contacts/42.
	 */
	public static final String CONTACTS_CONTACT_ID = "api/Contacts/%s";

	public static final String CONTACTS_AUTHORIZE_CONTACT_ID = "api/Contacts/Authorize?aContactId=%s";
	
	public static final String CONTACTS_REAUTHORIZE_CONTACT_ID = "api/Contacts/ReAuthorize?aContactId=%s";

	// /////////////////////////////////////////////////////////////////////////
	// NOTIFICATION
	// /////////////////////////////////////////////////////////////////////////

	public static final String NOTIFICATION = "api/Notification";

	public static final String NOTIFICATION_WHATSNEW = "api/Notification/WhatsNew?aContactId=%s";
	
	/**
	 * Four placeholders, in order: contact id, message, first file and second file, all as query
	 * values.
	 */
	public static final String NOTIFICATION_WHATSNEW_ANSWER = "api/Notification/WhatsNewAnswer?aContactId=%s&aMessage=%s&aFile1=%s&aFile2=%s";

	public static final String NOTIFICATION_NOTIFICATIONS = "api/Notification/Notifications";

	/**
	 * Same path as NOTIFICATION_NOTIFICATIONS plus the aId query value.
	 */
	public static final String NOTIFICATION_NOTIFICATIONS_DELETE = "api/Notification/Notifications?aId=%s";

	// /////////////////////////////////////////////////////////////////////////
	// FILES
	// /////////////////////////////////////////////////////////////////////////

	public static final String EX_FILES = "api/Files?aFileName=%s";

	public static final String FILES_UPLOAD_PROFILE_IMAGE = "api/Files/UploadProfileImage";

	public static final String FILES_DOWNLOAD_PROFILE_IMAGE_IMAGE_NAME = "api/Files/DownloadProfileImage?aImageName=%s";

	public static final String FILES_UPLOAD_SHARED_IMAGE = "api/Files/UploadSharedFile";

	public static final String FILES_DOWNLOAD_SHARED_IMAGE_IMAGE_NAME = "api/Files/DownloadSharedFile?aFileName=%s";

	/**
	 * Mixes %s for the file name with %d for the width, so the width argument must be an integer
	 * type; formatting a String into %d makes String.format throw.
	 */
	public static final String FILES_DOWNLOAD_SHARED_PREVIEW_IMAGE_IMAGE_NAME = "api/Files/DownloadSharedPreviewFile?aFileName=%s&aWidth=%d";

}
