/*
 * Shows one contact's message history as a list and lets the user reply, take a photo reply,
 * delete single or selected messages or the whole conversation, and open a message's photos.
 * onCreate looks the contact up from the "CONTACT" extra and wires the toolbar, adapter, swipe
 * detector, multi-select mode and a throttled change listener. onStart attaches that listener and
 * reloads the list through updateConversationsView, and onStop detaches it. onResume registers a
 * connectivity receiver that retries unsent messages, and onPause removes it and saves the list's
 * scroll state, which each reload restores. The reply screen gets its questions through a
 * QeObjectStore key and reports back through onActivityResult.
 */
package cz.velvizo.whatsnew;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import cz.velvizo.whatsnew.adapters.QeConversationsAdapter;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableClass;
import cz.velvizo.whatsnew.model.QeQuestion;
import cz.velvizo.whatsnew.rows.QeConversationRowBase;
import cz.velvizo.whatsnew.rows.QeConversationRowImages;
import cz.velvizo.whatsnew.rows.QeConversationSectionHeader;
import cz.velvizo.whatsnew.utils.QeReviewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class QeConversationActivity extends QeBaseActivity {
    /**
     * Page size handed to QeConversationsAdapter.setMessageLimit. onCreate sets it to 15 and it
     * grows by 15 each time scrolling stops at the end. Being static, it is shared by every
     * instance of this activity.
     */
    private static int MESSAGE_SHOW;
    private ListView lvConversations;
    /**
     * Contact whose conversations are shown, looked up by fContactKey in onCreate; the activity
     * finishes at once when the lookup returns null.
     */
    protected QeContact fContact;
    private String fContactKey;
    private ImageButton imgBtnReply;
    private Toolbar toolbar;
    /**
     * Reloads the list when the contact's "conversations" value changes. It is registered only
     * between onStart and onStop, so a hidden screen does not refresh.
     */
    private QeObservableClass.IQeValueChangedListener fConversationChangeListener;
    /**
     * Swipe detector set in onCreate; it gets touches both as the list's touch listener and from
     * dispatchTouchEvent.
     */
    private View.OnTouchListener detector;
    private RoundedImageView imgvProfileImage;

    /**
     * Opens the profile screen with the name as "CONTACT_NAME" and the raw picture bytes as
     * "CONTACT_IMAGE". The image extra is left out when the contact has no picture.
     */
    private void showContactProfile() {
        Intent intent = new Intent(this, QeUserDetailActivity.class);
        if (fContact.getProfileImageData() != null) {
            intent.putExtra("CONTACT_IMAGE", fContact.getProfileImageData());
        }
        intent.putExtra("CONTACT_NAME", fContact.getName());
        startActivity(intent);
    }

    /**
     * Request code shared by goToReplyScreen and openCameraFromReplyScreen; onActivityResult acts
     * only on results carrying it.
     */
    public final static int REQUEST_REPLY = 1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the window is passed to the swipe detector before normal dispatch, with
        // the list given as the view, so a right swipe closes the screen even outside the list.
        detector.onTouch(this.lvConversations, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Non-null exactly while the receiver is registered. onResume creates it only when it is null
     * and onPause nulls it after unregistering, so it is never registered twice.
     */
    private NetworkChangeReceiver mNetworkChangeReceiver;

    /**
     * Pri presunu aplikacie do background-u.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mNetworkChangeReceiver != null)
        {
            unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }

        Log.d("Debug", "saving listview state @ onPause");

        // Saved scroll position of the list; updateConversationsView restores it after reloading
        // the adapter.
        state = lvConversations.onSaveInstanceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.fContact != null && this.fConversationChangeListener != null){
            // Paired with addListener in onStart, so each start/stop cycle leaves exactly one
            // registration.
            this.fContact.removeListener(this.fConversationChangeListener);
        }
        Log.d("Debug", "saving listview state @ onStop");
        state = lvConversations.onSaveInstanceState();
    }

    /**
     * Pri spusteni aplikacie
     */
    @Override
    protected void onStart() {
        super.onStart();

        System.out.println("Start");
        if (this.fContact != null && this.fConversationChangeListener != null) {
            this.fContact.addListener(this.fConversationChangeListener);
        }
        Log.i("DEBUG", "Start");
        // Reload picks up changes made while the screen was stopped, since the listener was
        // detached then.
        updateConversationsView();
        // Runs after the reload, so it sees the current row count.
        checkIfConversationIsEmpty();
    }

    /**
     * With no rows, opens the reply screen and closes this one, so an empty conversation goes
     * straight to composing.
     */
    private void checkIfConversationIsEmpty() {
        if (lvConversations.getCount() == 0){
            goToReplyScreen();
            finish();
        }
    }

    @Override
    protected void customToolbar() {
        super.customToolbar();
    }

    /**
     * Toolbar layout holding the title, the delete-all button and the profile picture.
     */
    View mCustomTitleView;
    QeDataContext qeDataContext = new QeDataContext();
    final AbsListView absListView = lvConversations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // ID used to look the contact up in the application's data context on the next line.
        fContactKey = extras.getString("CONTACT");
        fContact = QeApplication.getDataContext().getContactByID(fContactKey);
        // Each new screen starts with a 15-message limit, whatever limit an earlier instance
        // reached.
        MESSAGE_SHOW = 15;
        QeConversationsAdapter.setMessageLimit(MESSAGE_SHOW);

        // Without a contact nothing else can be set up, so the activity closes before inflating
        // its layout.
        if(fContact == null)
        {
            this.finish();
            return;
        }

        LayoutInflater.from(this);

        /*
         * Conversation view
         */
        setContentView(R.layout.activity_conversation);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the toolbar's up arrow white.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        mCustomTitleView = findViewById(R.id.actionbar_conversation);
        final TextView title = (TextView) findViewById(R.id.actionbar_conversation_title);
        title.setSelected(true);

        ImageButton btnDeleteConversation = (ImageButton) mCustomTitleView.findViewById(R.id.actionbar_conversation_delete);
        // Delete-all button; nothing is deleted until the dialog's positive button is pressed.
        btnDeleteConversation.setOnClickListener(view ->
        {

            new AlertDialog.Builder(QeConversationActivity.this)
                    .setNegativeButton(R.string.conversations_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.conversations_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // All conversations of the contact are deleted with their
                                    // files from the database, then the in-memory collection is
                                    // cleared and listeners are told, and the screen closes whether
                                    // or not the deletion worked; a failure is shown in a toast.
                                    if (fContact != null){
                                        try {
                                            for (QeConversation conversation : fContact.getConversations())
                                                conversation.deleteFiles();
                                            // The whole collection is handed to the DAO in one
                                            // delete call, after each conversation's files are
                                            // removed.
                                            QeApplication.getDataContext().getDatabaseHelper().getDaoConversations().delete(fContact.getConversations());
                                            fContact.getConversations().clear();

                                            fContact.notifyManualChange("conversations");
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            Toast.makeText(QeConversationActivity.this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(QeConversationActivity.this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                    QeConversationActivity.this.finish();
                                }
                            }).setMessage(getString(R.string.conversations_dialog_message)).show();
        });

        title.setText(fContact.getName());
        title.setOnClickListener(view -> {
            showContactProfile();
        });

        imgvProfileImage = (RoundedImageView) mCustomTitleView.findViewById(R.id.actionbar_conversation_image);
        imgvProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactProfile();
            }
        });
        // Without picture data a placeholder drawable is shown.
        if (fContact.getProfileImageData() == null) {
            imgvProfileImage.setImageResource(R.drawable.list_nophoto);

        } else {
            // Decoding is deferred to the first layout pass. The listener removes itself first, so
            // the bitmap is decoded once.
            imgvProfileImage.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            imgvProfileImage.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);

                            imgvProfileImage.setImageBitmap(BitmapFactory.decodeByteArray(fContact.getProfileImageData(), 0, fContact.getProfileImageData().length));
                        }
                    });
        }

        lvConversations = (ListView)findViewById(R.id.conversations_lv);
        lvConversations.setDivider(null);

        // A right swipe closes the screen; a click is only logged before the base handling.
        detector = new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                QeConversationActivity.this.finish();
            }

            public void onClick(){
                Log.i("Click", "Clicking the list");
                super.onClick();
            }
        };
        lvConversations.setOnTouchListener(detector);

        lvConversations.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs when scrolling stops, the adapter holds more items than the limit
                // and canChildScrollUp reports no further scroll. With 40 items and limit 15, the
                // first stop at the end raises it to 30 and the second to 45. After that 40 > 45
                // fails, so it stops growing.
                if(scrollState == SCROLL_STATE_IDLE) {
                    if(QeConversationsAdapter.getContentSize() > MESSAGE_SHOW && !canChildScrollUp()) {
                        MESSAGE_SHOW += 15;
                        QeConversationsAdapter.setMessageLimit(MESSAGE_SHOW);
                        Log.i("DEBUG", "Scroll state changed");
                        updateConversationsView();
                        // Moves the selection to the position equal to the adapter's content size
                        // after the reload.
                        lvConversations.setSelection(QeConversationsAdapter.getContentSize());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Handles long-press multi-select. Checked rows are highlighted, the title shows the
        // count, and the action bar offers deleting the selection.
        AbsListView.MultiChoiceModeListener mcml = new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, final int position,
                                                  long id, boolean checked) {
                // Displays selected items number in actionMode title
                Log.i("Item checked", "Position " + position);
                // When the changed position equals QeApplication.blockedSelection and nothing is
                // checked, the marker is reset to -1 and the item re-checked. It returns without
                // touching row views or the title.
                if (position == QeApplication.blockedSelection && lvConversations.getCheckedItemCount() == 0){
                    QeApplication.blockedSelection = -1;
                    lvConversations.setItemChecked(position, true);
                    Log.i("Item checked", "FIX");
                    return;
                }

                //trocha netradicne, ale tak sa to v ListView robi
                try {
                    // Child views are indexed from the first visible position, so off-screen
                    // positions give null and only the check state changes for them.
                    View child = lvConversations.getChildAt(position - lvConversations.getFirstVisiblePosition());
                    // Section headers cannot stay selected, so their check is undone at once.
                    if (child instanceof QeConversationSectionHeader){
                        lvConversations.setItemChecked(position, false);
                    }
                    else
                    {
                        if (child != null)
                            ((QeConversationRowBase)child).setSelected(checked);
                        // With position 0 checked, that position is left out of the count. Checked
                        // positions 0, 3 and 5 give a title of 2.
                        if (lvConversations.isItemChecked(0)) {
                            mode.setTitle(getString(R.string.menu_conversations_actionbar_selected,
                                    lvConversations.getCheckedItemCount() - 1));
                        }
                        else
                        {
                            mode.setTitle(getString(R.string.menu_conversations_actionbar_selected,
                                    lvConversations.getCheckedItemCount()));
                        }
                    }
                }
                catch(Exception e){
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.i("START", "Starting the selection");
                // Inflate the menu for the CAB
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_conversations_actionbar, menu);
                // The reply bar is hidden while selecting and shown again in onDestroyActionMode.
                findViewById(R.id.conversations_btn_reply_container).setVisibility(View.GONE);

                // Only rows currently laid out are put into editing mode here.
                int visibleChildPosition = lvConversations.getLastVisiblePosition();
                for (int i = lvConversations.getFirstVisiblePosition(); i <= visibleChildPosition; ++i) {
                    Object view = lvConversations.getChildAt(i - lvConversations.getFirstVisiblePosition());
                    if (view instanceof QeConversationRowBase){
                    ((QeConversationRowBase)view).setEditingMode(true);
                    }
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.i("START", "Item clicked");
                switch (item.getItemId()) {
                    case R.id.menu_conversations_actionbar_delete:
                        // Every adapter position is checked against the selection. Each checked
                        // conversation has its files and database row deleted. A failing row is
                        // only logged and the loop goes on.
                        SparseBooleanArray selected = lvConversations
                                .getCheckedItemPositions();
                        // Captures all selected ids with a loop
                        QeConversationsAdapter adapter = (QeConversationsAdapter) lvConversations.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (selected.get(i) && fContact != null) {
                                try {
                                    QeConversation conversation = adapter.getItem(i);
                                    conversation.deleteFiles();
                                    QeApplication.getDataContext().getDatabaseHelper().getDaoConversations().delete(conversation);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (fContact != null){
                            try {
                                // The collection is reloaded from the database, not edited in
                                // place. The notification then reaches the change listener, which
                                // refreshes the list.
                                fContact.getConversations().refreshCollection();
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                            fContact.notifyManualChange("conversations");
                        }
                        // Ending the mode clears the selection and brings the reply bar back
                        // through onDestroyActionMode.
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.i("DESTROY", "Destroing selection");
                findViewById(R.id.conversations_btn_reply_container).setVisibility(View.VISIBLE);
            }
        };

        // Removes itself on the first layout and does nothing else.
        lvConversations.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lvConversations.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The adapter gets its own ArrayList copy, so its list is separate from the contact's
        // collection object.
        ArrayList<QeConversation> initialData = new ArrayList<QeConversation>(this.fContact.getConversations());
        QeConversationsAdapter adapter = new QeConversationsAdapter(this, initialData);
        Log.i("Initial data", "->");
        for (QeConversation cv : initialData){
            Log.i("Initial data", "F1: " + cv.getFile1() + ", F2:" + cv.getFile2() + ", txt:" + cv.getMessage());
        }
        lvConversations.setScrollingCacheEnabled(false);
        lvConversations.setAnimationCacheEnabled(false);
        lvConversations.setAdapter(adapter);


        imgBtnReply = (ImageButton)findViewById(R.id.conversations_btn_reply);
        imgBtnReply.setOnClickListener(v -> {
            goToReplyScreen();
        });


        // Refreshes the list at most once per 500 ms when conversations change
        this.fConversationChangeListener = (observable, valueName) -> {

                // Only the "conversations" value matters; both delete paths notify under this
                // name.
                if (!valueName.equals("conversations")) return;
                Log.i("DEBUG", "Value changed " + valueName);

                // A non-null mPostDelayedHandler marks a pending or cooling-down refresh, and
                // events arriving then are dropped. Events at 0, 200 and 700 ms give one refresh
                // at 500 ms. The field clears at 1000 ms, so an event at 1100 ms refreshes at 1600
                // ms.
                if (mPostDelayedHandler == null){
                    mPostDelayedHandler = new Handler();

                    mPostDelayedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConversationsView();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPostDelayedHandler = null;
                                }
                            }, 500);
                        }
                    }, 500);
                }
        };

        // A long press starts the contextual action mode run by mcml.
        lvConversations.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lvConversations.setMultiChoiceModeListener(mcml);

        ((LinearLayout) findViewById(R.id.front_camera_btn_container)).setOnClickListener(v -> {
            openCameraFromReplyScreen("FrontCamera");
        });
        ((LinearLayout) findViewById(R.id.back_camera_btn_container)).setOnClickListener(v -> {
            openCameraFromReplyScreen("BackCamera");
        });

        // Records this contact's ID through QeReviewHelper.saveInitiatedChats each time the screen
        // is created.
        QeReviewHelper.saveInitiatedChats(getBaseContext(), fContact.getId());
    }

    /**
     * Builds one QeQuestion for this contact, stamped with the current time. The list is pushed
     * into QeObjectStore and only the returned key travels in the Intent. It differs from
     * goToReplyScreen only by the "CAMERA_CODE" extra.
     */
    private void openCameraFromReplyScreen(String openCustomCamera) {
        QeQuestion question = new QeQuestion(fContact, new Date());
        ArrayList<QeQuestion> questions = new ArrayList<>();
        questions.add(question);

        String store = QeObjectStore.getDefault().pushStrong(questions);
        Intent intent = new Intent(QeConversationActivity.this, QeAnswerActivity.class);
        intent.putExtra("QUESTIONS", store);
        intent.putExtra("CAMERA_CODE", openCustomCamera);
        startActivityForResult(intent, REQUEST_REPLY);
    }

    /**
     * Same hand-off as openCameraFromReplyScreen without a camera code. The result returns under
     * REQUEST_REPLY.
     */
    private void goToReplyScreen() {
        QeQuestion question = new QeQuestion(fContact, new Date());
        ArrayList<QeQuestion> questions = new ArrayList<>();
        questions.add(question);
        String store = QeObjectStore.getDefault().pushStrong(questions);
        Intent intent = new Intent(QeConversationActivity.this, QeAnswerActivity.class);
        intent.putExtra("QUESTIONS", store);
        startActivityForResult(intent, REQUEST_REPLY);
    }

    /**
     * Pri navrate do aplikacie z inej aplikacie, prepinanie aplikacie a pod.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Listens for connectivity and Wi-Fi state broadcasts only while the screen is in the
        // foreground; onPause removes the receiver.
        if (mNetworkChangeReceiver == null)
        {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(mNetworkChangeReceiver, intentFilter);
        }

        // Unsent messages are also retried on every resume, not only on network changes.
        checkForUnsentMessages();
    }

    /**
     * Counts a network that is still connecting as online, unlike the receiver's check, which
     * needs a finished connection. When online it hands the contact to sendFromFront on a new
     * QeAnswerActivity instance.
     */
    private void checkForUnsentMessages() {
        if (isOnline()){
            QeAnswerActivity activity = new QeAnswerActivity();
            activity.sendFromFront(fContact);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (v.getId() == R.id.conversations_lv) {
            // Rows of this list are QeConversationRowBase views; the menu info's target view is
            // the long-pressed row.
            QeConversationRowBase row = (QeConversationRowBase) info.targetView;

            MenuInflater inflater =  getMenuInflater();
            inflater.inflate(R.menu.menu_conversations, menu);

            // The comparison is on the exact class, so only QeConversationRowImages rows, not
            // subclasses, keep the detail item.
            if (row.getClass() != QeConversationRowImages.class ){
                menu.removeItem(R.id.menu_conversations_action_detail);
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Check if list can scroll up
     */
    public boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < 14) {
            ListView lv = lvConversations;
            if (lv instanceof AbsListView) {
                ListView absListView = lv;
                return absListView.getChildCount() > 0
                        && (absListView.getLastVisiblePosition() > 0 || absListView
                        .getChildAt(0).getTop() < absListView.getPaddingBottom());
            } else {
                return lv.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(lvConversations, 1);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i("DEBUG", "On context item selected");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        QeConversationRowBase row = (QeConversationRowBase) info.targetView;
        QeConversationsAdapter adapter;

        // The row carries its conversation, so no adapter position lookup is needed.
        final QeConversation conversation = row.getConversation();

        adapter = (QeConversationsAdapter) lvConversations.getAdapter();

        switch (item.getItemId()) {
            case R.id.menu_conversations_action_delete:
                // The row leaves the adapter first so it disappears at once; a failure in the
                // database step reloads the list from the database and is shown in a toast.
                adapter.remove(conversation);
                // The owning contact is taken from the conversation itself, so its collection is
                // reloaded and notified.
                QeContact contact = conversation.getContact();

                try
                {
                    QeApplication.getDataContext().getDatabaseHelper().getDaoConversations().delete(conversation);
                    contact.getConversations().refreshCollection();
                    contact.notifyManualChange("conversations");
                }
                catch (Exception ex)
                {
                    updateConversationsView();
                    Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.menu_conversations_action_detail:
                if (row.getClass() == QeConversationRowImages.class) {
                    QeConversationRowImages rowImages = (QeConversationRowImages)row;
                    // The viewer opens only when the row has at least one image view. The
                    // conversation is passed as a QeObjectStore key, and the local user's photo
                    // option picks the split or turning screen. True is returned even when nothing
                    // opens.
                    if (rowImages.getImgvFirst() != null || rowImages.getImgvSecond() != null) {
                        String objRefId = QeObjectStore.getDefault().pushStrong(conversation);

                        if (QeLocalUser.getInstance().getPhotoViewingOption() == QePhotoViewingOptions.SplitScreen) {
                            Intent intent = new Intent(QeConversationActivity.this, QePhotoSplitActivity.class);
                            intent.putExtra("CONVERSATION", objRefId);
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(QeConversationActivity.this, QePhotoTurningActivity.class);
                            intent.putExtra("CONVERSATION", objRefId);
                            startActivity(intent);
                        }
                    }
                }
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Written in onPause and onStop; null until the first pause, in which case a reload restores
     * nothing.
     */
    Parcelable state;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_MSG_SENT from the reply screen reloads the list.
        if (requestCode == REQUEST_REPLY && resultCode == QeAnswerActivity.RESULT_MSG_SENT) {
            Log.i("DEBUG", "Request reply");
            updateConversationsView();
        }

    }

    /**
     * Setting the same adapter again resets the list's position, so the saved state is restored
     * right after.
     */
    final void updateConversationsView() {
        Log.i("DEBUG", "Update conversations view");
        QeConversationsAdapter adapter = (QeConversationsAdapter) lvConversations.getAdapter();
        try {
            // The collection is reloaded from the database, then the adapter emptied and refilled;
            // on an SQL error the list keeps what it showed.
            fContact.getConversations().refreshCollection();
            adapter.clear();
            adapter.addAll(fContact.getConversations());
            lvConversations.setAdapter(adapter);

            if (state != null)
            {
                lvConversations.onRestoreInstanceState(state);
                Log.d("Debug", "Restoring listview state @ updateConversationView");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No active network gives null, and so false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * The toolbar is set up in onCreate, so the inherited setup is replaced with nothing.
     */
    @Override
    public void setupActionbar() {
        //DO NOT CALL SUPER
    }

    /**
     * Inner class using the activity's system services. On each registered broadcast it retries
     * unsent messages only when the active network is fully connected.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("Debug", "Connection changed");
            if (isNetworkAvailable()){
                checkForUnsentMessages();
            }
        }

        public boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Throttle marker for fConversationChangeListener; non-null while a refresh is pending or in
     * its 500 ms cool-down.
     */
    Handler mPostDelayedHandler = null;

}
