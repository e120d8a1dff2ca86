/*
 * Runs the main screen, which shows a contact list, a counter of unread questions and a profile
 * header with name, picture and an email-verified banner. The contact list and question counter
 * come from QeApplication's data context, and the header comes from the QeLocalUser singleton.
 * onCreate binds the views and registers listeners on those shared objects so the screen updates
 * when they change, and onDestroy removes the same listener instances and the notification
 * receiver. onResume runs a once-a-week database optimization guarded by a shared-preference flag.
 * When the activity is opened from a notification intent, onResume also forwards the notification
 * as a broadcast or fetches pending notifications from the server. A picked or captured profile
 * picture comes back through onActivityResult, is uploaded, and is then stored on the local user.
 */
package cz.velvizo.whatsnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.adapters.QeContactsAdapter;
import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeContacts;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableClass;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;
import cz.velvizo.whatsnew.model.QeQuestion;
import cz.velvizo.whatsnew.receivers.QeNotificationReceiver;
import cz.velvizo.whatsnew.rows.QeContactRow;
import cz.velvizo.whatsnew.utils.QeCameraUtils;
import cz.velvizo.whatsnew.utils.QeReviewHelper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QeMainActivity extends QeBaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Request code sent with the storage and contacts permission request in onCreate;
     * onRequestPermissionsResult has no branch for it, so the answer to that request triggers
     * nothing here.
     */
    public static final int REQUEST_PERMISSION_WRITEEXTERNAL = 124;
    public static final int REQUEST_PERMISSION_READCONTACTS = 124;
    /**
     * Request code for the camera permission; when the result grants it,
     * onRequestPermissionsResult starts the camera directly.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * One calendar reused by onResume; it is reset to the current time on every call before the
     * day of week is read.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Preference key of the weekly optimization flag: true means optimization already ran in the
     * current cycle, and a Sunday resume sets it back to false.
     */
    public static String OPTIMIZE_DATABASE = "optimize_database";

    private ListView lvContacts;
    private QeContactsAdapter fContactsAdapter;
    private RelativeLayout rlQuestions, rlEmailNotVerified, rlTipView;
    private TextView tvQuestionsCount, tvLogin;
    private ProgressBar pbUploadProfile;
    private QeQuestionsDialog fQuestionsDialog;
    private QeLocalUser fLocalUser;
    private SearchView svMain;
    private RoundedImageView imgvProfileImage;

    /**
     * Camera helper used by the picture dialog, onActivityResult and onRequestPermissionsResult;
     * the dialog replaces it with a fresh instance on each choice, and later callbacks always use
     * whichever instance is current.
     */
    private QeCameraUtils fCaptureImageUtils = new QeCameraUtils(this);
    private Context ctx;
    private SharedPreferences sharedPref;
    /**
     * Key in the private preferences file; it defaults to true when absent, so the tutorial is
     * shown on the first qualifying start only.
     */
    private final String SHOW_TUTORIAL_KEY = "ShowTutorial";
    /**
     * Listener instances are kept in fields because onDestroy must pass the exact same objects to
     * removeListener that onCreate registered.
     */
    private QeObservableClass.IQeValueChangedListener fProfileListener, fSortListener;
    private QeObservableDatabaseList.IQeObservableDatabaseListener<QeContact> fContactsListener;
    private QeObservableDatabaseList.IQeObservableDatabaseListener<QeQuestion> fQuestionsListener;

    /**
     * Shows the number of questions in the data context; with zero it shows a bold "+" instead,
     * e.g. 3 questions gives "3" in normal weight. Called once at creation and again on every
     * question add or remove.
     */
    private void setQuestionsCount() {
        int qCount = QeApplication.getDataContext().getQuestions().size();

        if (qCount == 0) {
            tvQuestionsCount.setText("+");
            tvQuestionsCount.setTypeface(tvQuestionsCount.getTypeface(), Typeface.BOLD);
        } else {

            tvQuestionsCount.setText(String.valueOf(qCount));
            tvQuestionsCount.setTypeface(tvQuestionsCount.getTypeface(), Typeface.NORMAL);
        }
    }

    /**
     * Binds the name and picture and sets both click listeners; the profile listener calls it
     * again on name or image changes, and each call replaces the previous click listeners.
     */
    private void setProfileControls() {
        tvLogin.setText(fLocalUser.getName());

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QeMainActivity.this, QeSettingsActivity.class);
                intent.putExtra("go_to_tab", "settings");
                startActivity(intent);
            }
        });

        // Null image data shows the placeholder drawable; otherwise the stored bytes, written as
        // PNG in onActivityResult, are decoded for display.
        if(fLocalUser.getProfileImageData() == null) {
            imgvProfileImage.setImageResource(R.drawable.list_nophoto_active);
        } else {
            imgvProfileImage.setImageBitmap(BitmapFactory.decodeByteArray(fLocalUser.getProfileImageData(), 0, fLocalUser.getProfileImageData().length));
        }
        imgvProfileImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The item order must match the switch indices below: 0 is camera, 1 is gallery, 2
                // is cancel.
                final CharSequence[] items = { getString(R.string.choose_picture_camera), getString(R.string.choose_picture_gallery), getString(R.string.choose_picture_cancel) };

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getString(R.string.choose_picture_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new helper is created before any branch, so a later onActivityResult
                        // or permission result works against the instance tied to this choice.
                        fCaptureImageUtils = new QeCameraUtils(QeMainActivity.this);
                     switch (which) {
                            case 0:

                                // Without the camera permission the dialog is left open and the
                                // camera starts only from onRequestPermissionsResult once the user
                                // grants it.
                                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED)  {
                                    // Requesting the camera permission. The result will be received in onRequestPermissionsResult().
                                    ActivityCompat.requestPermissions((Activity) ctx,

                                            new String[] { Manifest.permission.CAMERA },

                                            MY_PERMISSIONS_REQUEST_CAMERA);
                                }   else {
                                    dialog.dismiss();
                                    fCaptureImageUtils.startBasicCameraActivity();
                                }

                                break;

                            case 1:
                                dialog.dismiss();
                                // The gallery result arrives in onActivityResult, where every
                                // request code other than _Start is passed to the camera helper's
                                // processResult.
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                startActivityForResult(intent, QeSettingsActivity.SELECT_PHOTO);
                                break;

                            case 2:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private void setVerifiedControls() {
        // The not-verified banner is visible only while the local user reports isVerified false;
        // the profile listener calls this again when "verified" changes.
        if (fLocalUser.isVerified()) {
            rlEmailNotVerified.setVisibility(View.GONE);
        } else {
            rlEmailNotVerified.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is the menu item's action view; text changes reach onQueryTextChange
        // because this activity is set as the listener below.
        svMain = (SearchView) menu.findItem(R.id.main_search).getActionView();
        svMain.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        svMain.setSubmitButtonEnabled(true);       
        svMain.setOnQueryTextListener(this);
        svMain.setQueryHint(getString(R.string.menu_contact_search));

        EditText searchEditText = (EditText) svMain.findViewById(R.id.search_src_text);
        
        // Reflection sets TextView's private cursor drawable field so the search cursor uses
        // cursor_color; any failure, such as the field not existing, is ignored and the default
        // cursor remains.
        try {            
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.cursor_color);
        } catch (Exception e){}
      
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * A single receiver instance serves both notification actions registered below; onDestroy
     * unregisters it.
     */
    QeNotificationReceiver receiver = new QeNotificationReceiver();
    /**
     * To handle receiver after click on Notification
     */
    private void registerNotificatioNReciver(){
        // Two filters, each with priority 100, register the same receiver; the second action is
        // the one onResume broadcasts when forwarding a tapped notification.
        IntentFilter iF = new IntentFilter();
        iF.addAction("cz.velvizo.whatsnew.QeNotificationReceiver");
        iF.setPriority(100);
        this.registerReceiver(receiver, iF);
        iF = new IntentFilter();
        iF.addAction("cz.velvizo.whatsnew.QeNOTIFICATION");
        iF.setPriority(100);
        this.registerReceiver(receiver, iF);
    }
    @Override
    protected void onDestroy() {
        // Removal mirrors the registrations made in onCreate; without it the singleton user and
        // the data-context lists would keep calling into this destroyed activity's views.
        super.onDestroy();
        this.unregisterReceiver(receiver);
        fLocalUser.removeListener(fProfileListener);
        fLocalUser.removeListener(fSortListener);
        QeApplication.getDataContext().getContacts().removeListener(fContactsListener);
        QeApplication.getDataContext().getQuestions().removeListener(fQuestionsListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A private preferences file named after the package; it holds the tutorial flag and the
        // optimization flag.
        sharedPref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        Log.i("NOTIFICATION","MainActivity created");
        // Kept so dialog and permission code inside anonymous listeners can reach the activity,
        // where "this" would refer to the listener.
        ctx = this;
        registerNotificatioNReciver();

        ActionBar ab = getSupportActionBar();
        ab.show();
        
        // get custom view and configure actionbar 
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        // The custom layout replaces the title, and zero insets on the parent Toolbar remove its
        // default padding so the custom view starts at the edge.
        ab.setCustomView(R.layout.actionbar_main);
        ((Toolbar) ab.getCustomView().getParent()).setContentInsetsAbsolute(0,0);

        fLocalUser = QeLocalUser.getInstance();
        // Dispatches on the property name: a name or image change rebuilds the header, and a
        // "verified" change toggles the banner.
        fLocalUser.addListener(fProfileListener = (obj, propname) -> {
            if (propname == "name" || propname == "profileImageData") {
                setProfileControls();
            } else if (propname == "verified") {
                setVerifiedControls();
            }
        });

        lvContacts = (ListView) findViewById(R.id.contacts_lv);
        rlQuestions = (RelativeLayout) findViewById(R.id.main_rl_questions);
        tvQuestionsCount = (TextView) findViewById(R.id.main_tv_questions_count);
        tvLogin = (TextView) findViewById(R.id.main_tv_login);
        imgvProfileImage = (RoundedImageView) findViewById(R.id.main_imgv_profile_picture);
        pbUploadProfile = (ProgressBar) findViewById(R.id.main_pb_profile_picture);
        rlEmailNotVerified = (RelativeLayout) findViewById(R.id.main_rl_email_not_verified);
        rlTipView=(RelativeLayout)findViewById(R.id.main_rl_tip_view);

        rlTipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
        
        // init contact adapter and data source
        ArrayList<QeContact> contacts = new ArrayList<>();
        // The adapter receives a copy of the contacts, so search filtering can clear and refill it
        // without changing the data-context list.
        contacts.addAll(QeApplication.getDataContext().getContacts());
        fContactsAdapter = new QeContactsAdapter(this, contacts);
        lvContacts.setAdapter(fContactsAdapter);

        // register handler to refresh contacts when dataSource changed
        QeApplication.getDataContext().getContacts().addListener(fContactsListener = new QeObservableDatabaseList.IQeObservableDatabaseListener<QeContact>() {
            @Override
            public void onItemsAdded(Object sender, Collection<? extends QeContact> items) {
                // Contacts added to the data context are appended to the adapter whatever search
                // text is active.
                fContactsAdapter.addAll(items);
            }

            @Override
            public void onItemsRemoved(Object sender, Collection<? extends QeContact> items) {
                // Each removed contact is taken out of the adapter one at a time.
                for(QeContact contact : items) {
                    fContactsAdapter.remove(contact);
                }
            }
        });
       
        // register context menu for contacts
        registerForContextMenu(lvContacts);
        
        // register listener to sort contacts when dataSource orderBy changed
        fLocalUser.addListener(fSortListener = new QeObservableClass.IQeValueChangedListener() {       
            @Override
            public void onValueChanged(QeObservableClass sender, String propName) {
                // Only a change of "contactsSortOption" re-sorts the adapter; other property
                // changes on the user are ignored by this listener.
                if (propName == "contactsSortOption") {
                    fContactsAdapter.sortByPreferences();
                }
            }
        });

        // Initial fill of the counter, header and banner; after this, only the listeners update
        // them.
        setQuestionsCount();
        setProfileControls();
        setVerifiedControls();

        // show detailed view of unread questions on click
        rlQuestions.setOnClickListener(view -> {
            // The dialog opens only when at least one question exists and no dialog is already
            // showing; otherwise the tap opens the reply-contacts screen. For example, with zero
            // questions the "+" badge leads straight to QeSelectReplyContactsActivity.
            if(QeApplication.getDataContext().getQuestions().size() > 0  && (fQuestionsDialog == null || !fQuestionsDialog.isShowing())) {
                fQuestionsDialog = new QeQuestionsDialog(this);
                // The dialog is pinned to the top of the screen with a transparent window
                // background.
                Window window = fQuestionsDialog.getWindow();
                window.setGravity(Gravity.TOP);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                // A failure to show the dialog is only printed, so the tap then has no visible
                // effect.
                try {
                    fQuestionsDialog.show();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                startActivity(new Intent(this, QeSelectReplyContactsActivity.class));
            }
        });

        // register handler to reload number of questions when dataSource changes
        QeApplication.getDataContext().getQuestions().addListener(fQuestionsListener = new QeObservableDatabaseList.IQeObservableDatabaseListener<QeQuestion>() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemsAdded(Object sender, Collection items) {
                // The counter is refreshed before deciding whether to pop the dialog, so the badge
                // matches the list.
                setQuestionsCount();
                // The dialog opens automatically only if this activity is the current one and no
                // dialog is showing; it reuses the click handler so both paths share the same
                // rules.
                if (QeApplication.getDataContext().getQuestions().size() > 0 && QeApplication.getCurrentActivity() == QeMainActivity.this
                        && (fQuestionsDialog == null || !fQuestionsDialog.isShowing())) {
                    rlQuestions.performClick();
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemsRemoved(Object sender, Collection items) {
                setQuestionsCount();
            }
        });

        ((ImageView)findViewById(R.id.main_imgv_submenu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlTipView.setVisibility(View.GONE);

                Intent intent = new Intent(QeMainActivity.this, QeSettingsActivity.class);
                QeMainActivity.this.startActivity(intent);
            }
        });

        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row view is a QeContactRow; only contacts with isUserAuthorized open a
                // conversation, and taps on other contacts do nothing. The contact id travels in
                // the "CONTACT" extra.
                QeContact contact = ((QeContactRow)view).getContact();
                if(contact.isUserAuthorized()) {
                    String contactId = contact.getId();
                    Intent intent = new Intent(QeMainActivity.this, QeConversationActivity.class);
                    intent.putExtra("CONTACT", contactId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    QeMainActivity.this.startActivity(intent);
                }
            }
        });
        
        lvContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so the context menu registered
                // for the list still opens.
                return false;
            }
        });

        // Both permissions are requested together when either one is missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS},
                    REQUEST_PERMISSION_WRITEEXTERNAL);
        }

        // Popup for user review
        QeReviewHelper.showUserReviewDialog(ctx, false);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // The tutorial is shown once, and only to a user with a non-empty email and password; the
        // flag is written false right after starting it, so later starts skip it.
        QeLocalUser user = QeLocalUser.getInstance();
        // show tutorial for registered user
        if (sharedPref.getBoolean(SHOW_TUTORIAL_KEY, true) && user.getEmail() != null && !user.getEmail().isEmpty() && user.getPassword() != null && !user.getPassword().isEmpty()) {
            Intent intent = new Intent(this, QeTutorialActivity.class);
            startActivity(intent);
            sharedPref.edit().putBoolean(SHOW_TUTORIAL_KEY, false).apply();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Weekly optimization cycle. The Monday and weekday checks read a missing flag as false,
        // and the Sunday check reads it as true. Example: on Monday with the flag false, the flag
        // is set true, the database is optimized and a toast is shown; Tuesday to Saturday then
        // skip. Sunday sets the flag false, so the next Monday runs again. A first launch on a
        // Wednesday with no stored flag also runs once.
        cal.setTime(new Date());

        boolean isMonday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        boolean isSunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        System.out.println("hodnota je: " + sharedPref.getBoolean(OPTIMIZE_DATABASE, true));
        if(isMonday){
            if(!sharedPref.getBoolean(OPTIMIZE_DATABASE, false)){
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean(OPTIMIZE_DATABASE, true);
                // commit writes synchronously, so the flag is stored before the optimization call
                // starts.
                ed.commit();

                QeApplication.getDataContext().getDatabaseHelper().optimalizeDatabase();
                Toast.makeText(ctx, R.string.optimize_database, Toast.LENGTH_LONG).show();
            }
        }
        else if(isSunday){

            if(sharedPref.getBoolean(OPTIMIZE_DATABASE, true)){
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean(OPTIMIZE_DATABASE, false);
                ed.commit();
            }
        }
        else if(!sharedPref.getBoolean(OPTIMIZE_DATABASE, false)){
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putBoolean(OPTIMIZE_DATABASE, true);
            ed.commit();
            QeApplication.getDataContext().getDatabaseHelper().optimalizeDatabase();
            Toast.makeText(ctx, R.string.optimize_database, Toast.LENGTH_LONG).show();
        }
        // Only intents whose action starts with the QeNOTIFICATION prefix are handled; the
        // "category" extra chooses the route.
        if( this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().startsWith("cz.velvizo.whatsnew.QeNOTIFICATION")){
            Log.i("NOTIFICATION","Transmiting data");
            Bundle bundle =  this.getIntent().getExtras();
            // For a contact-authorization notification, the extras are forwarded unchanged as a
            // broadcast. Clearing the intent's action stops the same intent from being forwarded
            // again on the next resume.
            if(bundle.getString("category").equals("AuthorizeUserAsContact")) {
                Log.i("NOTIFICATION","Authorize");
                Intent authorize = new Intent();
                authorize.setAction("cz.velvizo.whatsnew.QeNOTIFICATION");
                authorize.putExtras(bundle);
                this.getIntent().setAction("");
                this.sendBroadcast(authorize);
                return;
            }else if(bundle.getString("category").equals("WhatsNewAnswer")){
                Log.i("NOTIFICATION","To open Answer");
                Intent authorize = new Intent();
                authorize.setAction("cz.velvizo.whatsnew.QeNOTIFICATION");
                // For an answer notification, the category is rewritten to "OpenAnswer" before
                // forwarding, and the action is cleared for the same reason as above.
                bundle.putString("category", "OpenAnswer");
                authorize.putExtras(bundle);
                this.getIntent().setAction("");
                this.sendBroadcast(authorize);
                return;
            }else{
                // For any other category, the open is logged with the notification id, all shown
                // notifications are cancelled, and the pending list is fetched from the server.
                Bundle intentBundle =  this.getIntent().getExtras();
                final String mId = intentBundle.getString("id");
                // Logging opening notification
                Loggly.i("Notification", getResources().getString(R.string.loggly_receive_notification_format,
                        "MainActivity", mId, intentBundle.getString("category"), intentBundle.getString("userId")));
                ((NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                QeNotificationController.getNotifications(new IQeRemoteActionListener<JSONArray, String>() {

                    @Override
                    public void onSuccess(JSONArray result) {
                        try {
                            Log.i("NOTIFICATION","Fetching notifications " + result.toString());
                            // If the tapped id is in the fetched list, the original intent extras
                            // are broadcast once, and every other entry is then broadcast
                            // separately. Example: ids [a, b, c] with b tapped gives one broadcast
                            // of the intent extras, then a and c each through
                            // sendNotificationAsBroadCast.
                            boolean notificationIsOrderet = false;
                            for(int i =0 ; i < result.length();i++){
                                JSONObject obj = result.getJSONObject(i);
                                if(obj.getString("id").equals(mId)){
                                    Log.i("NOTIFICATION","Founded notification");
                                    notificationIsOrderet = true;
                                    break;
                                }
                            }
                            if(notificationIsOrderet){
                                Log.i("NOTIFICATION","Sending broadcast");
                                Intent openNotification = new Intent();
                                openNotification.setAction("cz.velvizo.whatsnew.QeNOTIFICATION");
                                openNotification.putExtras( QeMainActivity.this.getIntent().getExtras());
                                QeMainActivity.this.sendBroadcast(openNotification);
                            }
                            Log.i("NOTIFICATION","Finding notifications from server");
                            for(int i =0 ; i < result.length();i++){
                                JSONObject obj = result.getJSONObject(i);
                                if(!obj.getString("id").equals(mId)){
                                    Log.i("NOTIFICATION","Sending notification as broadcast");
                                    sendNotificationAsBroadCast(obj);
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON error on any entry ends both loops at that point, so later
                            // entries are not broadcast.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        // Fetch errors are only logged; nothing is shown to the user.
                        Log.i("NOTIFICATION","onError");
                    }
                });
            }
        }
        super.onResume();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself; filtering happens on
        // each text change instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Empty text restores the full contact list. Otherwise a contact is kept when its name
        // contains the text, ignoring case; for example "an" keeps "Jana" and "ANNA". Returning
        // true marks the change as handled.
        if (text.isEmpty()) {
            fContactsAdapter.clear();
            fContactsAdapter.addAll(QeApplication.getDataContext().getContacts());
        } else {
            QeContacts contacts = QeApplication.getDataContext().getContacts();
            ArrayList<QeContact> filteredContacts = new ArrayList<>();
            for(int i = 0; i < contacts.size(); i++) {
                QeContact contact = contacts.get(i);
                if(contact.getName().toLowerCase().contains(text.toLowerCase())) {
                    filteredContacts.add(contact);
                }
            }
            fContactsAdapter.clear();
            fContactsAdapter.addAll(filteredContacts);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // targetView is the row that was long-pressed; the menu is built only for the contacts
        // list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (v.getId() == R.id.contacts_lv) {
            // get selected contact
            QeContactRow row = (QeContactRow)info.targetView;
            getMenuInflater().inflate(R.menu.menu_contacts, menu);
            
            // Remove menu authorize action if contact is already authorized
            if (row.getContact().isContactAuthorized()) {
                // Removes the authorize action when the contact is already authorized, and the
                // reauthorize action when the user is authorized, so a contact with both flags
                // shows neither of them.
                menu.removeItem(R.id.menu_contacts_action_authorize);
            }

            // Remove menu reauthorize action if user is already authorized
            if (row.getContact().isUserAuthorized()) {
                menu.removeItem(R.id.menu_contacts_action_reauthorize);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        QeContactRow row = (QeContactRow)info.targetView;
        final QeContact contact = row.getContact();
        
        switch (item.getItemId()) {
        case R.id.menu_contacts_action_authorize:
                // send request to authorize contact
                QeContactController.authorizeContact(contact.getId(), new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String userId) {
                        // Only the model flag is updated on success, so the next context menu for
                        // this contact hides the authorize action.
                        contact.setContactAuthorized(true);
                        Toast.makeText(QeMainActivity.this, R.string.contact_authorized, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(QeMainActivity.this, R.string.error_contacts_authorize, Toast.LENGTH_SHORT).show();
                    }
                });
            return true;

        case R.id.menu_contacts_action_delete:
                // ask user if contact should be deleted
                AlertDialog.Builder builder = new AlertDialog.Builder(this);            
                builder.setTitle(R.string.delete_contact_title);   
                // The confirmation message inserts the contact's name into the delete_user_msg
                // format.
                String message = String.format(getString(R.string.delete_user_msg), contact.getName());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ListView listview = (ListView) findViewById(R.id.contacts_lv);
                        // The delete is optimistic: the contact leaves the data context and the
                        // adapter before the server call. If the server fails, the contact is
                        // added back to the data context, and the contacts listener's onItemsAdded
                        // puts it back in the adapter.
                        QeApplication.getDataContext().getContacts().remove(contact);

                        fContactsAdapter.remove(contact);

                        // send request to delete contact
                        QeContactController.deleteContact(contact.getId(), new IQeRemoteActionListener<String, String>() {
                            @Override
                            public void onSuccess(String userId) {}

                            @Override
                            public void onError(String error) {
                                QeApplication.getDataContext().getContacts().add(contact);
                            }
                        });                    
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });            
                builder.show();
                return true;

        case R.id.menu_contacts_action_reauthorize:
                // send request to authorize me into the contact's contacts  
                QeContactController.reAuthorizeContact(contact.getId(), new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String userId) {
                        // The success and error toasts are the only visible result of
                        // reauthorization; no local state changes.
                        Toast.makeText(QeMainActivity.this, R.string.contact_reauthorized, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(QeMainActivity.this, R.string.error_contacts_authorization_request_sent, Toast.LENGTH_SHORT).show();
                    }
                });
            return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Debug", "On activity result REQ:" + requestCode + ", RES:" + resultCode);
        // A _Start result shows the tip banner only when its extras carry AFTER_REGISTRATION set
        // to true.
        if (requestCode == QeCommonConsts.ActivityRequestCodes._Start) {
            if(data != null && data.getExtras() != null && data.getExtras().getBoolean("AFTER_REGISTRATION")){
                rlTipView.setVisibility(View.VISIBLE);
            }
        } else{
            // Any other request code goes to the camera helper; a null bitmap, such as a cancelled
            // pick, leaves the screen unchanged.
            final Bitmap mBitmap = fCaptureImageUtils.processResult(requestCode, resultCode, data);
            if(mBitmap != null) {
                Log.i("Debug", "Bitmap not null");
                // The progress bar stays visible during the upload and is hidden again in both
                // callbacks.
                pbUploadProfile.setVisibility(View.VISIBLE);
                QeFilesController.uploadProfileImage(mBitmap, new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String fileName) {
                        Log.i("Debug", "onSucess");
                        // Only after the server accepts the upload are the bitmap shown, encoded
                        // as PNG (the quality value has no effect for this lossless format) and
                        // stored on the local user together with the server's file name.
                        imgvProfileImage.setImageBitmap(mBitmap);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        QeLocalUser user = QeLocalUser.getInstance();
                        user.setProfileImageData(byteArray);
                        user.setProfileImageName(fileName);
                        try {
                            // A save failure is only printed; the in-memory user still holds the
                            // new picture.
                            QeLocalUser.saveInstance();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        pbUploadProfile.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        Log.i("Debug", "onError");
                        pbUploadProfile.setVisibility(View.GONE);
                        Toast.makeText(QeMainActivity.this, getResources().getText(R.string.settings_upload_profile_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // Only the camera code is handled. A grant starts the camera with the helper
                // created when the option was chosen, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fCaptureImageUtils.startBasicCameraActivity();
                }

            }

        }
    }
}
