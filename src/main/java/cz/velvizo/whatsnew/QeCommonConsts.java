/*
 * Shared constants: JSON keys for user, notification and profile data, a photo size limit, a
 * default request timeout, activity request codes, intent extra names, broadcast actions and
 * Loggly category tags. Nested classes group the request codes, intent extras, actions and log
 * categories.
 */
package cz.velvizo.whatsnew;

public class QeCommonConsts {

    // Velikost jedné fotky, kterou se seškáluje
    public static final int _MaxPhotoOneSize = 1280;

    // +++++++++++++++++++++++++++++++++++++ JSON
    public static final String _Id = "id";
    public static final String _Name = "name";
    public static final String _Email = "email";
    public static final String _Password = "password";
    public static final String _ContactsSortOption = "contactsSortOption";
    public static final String _AuthorizationToken = "authorizationToken";
    public static final String _Verified = "verified";

    public static final String _LocalUser = "LocalUser";
    public static final String _WhatsNew = "WhatsNew";
    public static final String _WhatsNewAnswer = "WhatsNewAnswer";
    public static final String _OpenAnswer = "OpenAnswer";
    public static final String _AuthorizeUserAsContact = "AuthorizeUserAsContact";
    public static final String _UserAuthorizeContact = "UserAuthorizeContact";
    public static final String _Conversations = "conversations";
    public static final String _UserId = "userId";
    //nastavení
    public static final String _PhotoViewingOption = "photoViewingOption";

    // notifikace
    public static final String _Alert = "alert";
    public static final String _Sound = "sound";
    public static final String _Category = "category";

    // profile image
    public static final String _ProfileImageData = "profileImageData";
    public static final String _ProfileImageName = "profileImageName";

    // Zadané číslo
    public static final String _PhoneNumber = "phoneNumber";

    public static final String _EmailConfirmed = "EmailConfirmed";
    public static final String _ModelState = "ModelState";

    //JSON END
    // +++++++++++++++++++++++++++++++++++++ JSON

    // Výchozí timeout, pokud není specifikován jinak
    public static final int _DefaultRequestTimeout = 600_000;

    public static final String _BackCamera = "BackCamera";
    public static final String _FrontCamera = "FrontCamera";

    public static final int _RowHeight = 50;

    /**
     * Request codes used with startActivityForResult. QeCameraActivity switches on _CAMERA_CAPTURE
     * and _CAMERA_THUMBNAIL_CAPTURE, so these two must stay distinct, or that switch would not
     * compile because of duplicate case labels.
     */
    public class ActivityRequestCodes {

        public static final int _Start = 4;
        public static final int _Login = 5;
        public static final int _Register = 6;
        public static final int _CAMERA_CAPTURE = 1;
        public static final int _CAMERA_THUMBNAIL_CAPTURE = 2;
        public static final int _CROP_PIC = 3;
    }

    public class IntentShare {

        public static final String _Contact = "CONTACT";
        /**
         * Same string as _ContactId below, so both names refer to one intent extra.
         */
        public static final String _ContactID = "CONTACT_ID";
        public static final String _CameraCode = "CAMERA_CODE";
        public static final String _AfterRegistration = "AFTER_REGISTRATION";
        public static final String _ContactImage = "CONTACT_IMAGE";
        public static final String _ContactName = "CONTACT_NAME";
        public static final String _Conversation = "CONVERSATION";
        public static final String _ContactId = "CONTACT_ID";
        public static final String _Date = "DATE";
        public static final String _Questions= "QUESTIONS";
        public static final String _ConversationImgv1 = "CONVERSATION_IMGV1";
        public static final String _ConversationImgv2 = "CONVERSATION_IMGV2";
    }

    public class IntentAction {

        // Jméno broadcastu, kterým se posílají notifikace
        public static final String _BroadcastNotification = "cz.velvizo.whatsnew.QeNotificationReceiver";
        public static final String _Notification = "cz.velvizo.whatsnew.QeNOTIFICATION";
    }

    /**
     * Category tags passed as the first argument to Loggly.i and Loggly.e; _UserId is also the
     * sticky key set by QeBaseActivity when the token is valid.
     */
    public class Loggly {
        public static final String _UploadDataToServer = "UploadDataToServer";
        public static final String _LoadDataFromServer = "LoadDataFromServer";
        public static final String _UserId = "UserId";
        public static final String _Exception = "Exception";
        public static final String _Images = "Images";
        public static final String _Notification = "Notification";
        public static final String _UserAction = "UserAction";
        public static final String _UncaughtException = "UncaughtException";
        public static final String _General = "General";
        public static final String _Camera = "Camera";
    }


}
