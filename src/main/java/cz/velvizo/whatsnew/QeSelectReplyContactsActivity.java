/*
 * Lets the user choose which contacts receive a reply to a set of questions. The questions arrive
 * as a QeObjectStore key in the QUESTIONS extra and are used only to preselect contacts. The
 * chosen users are pushed back into the store under a new key and handed to QeAnswerActivity; a
 * sent-message result from there closes this screen too. Contacts load only for a verified local
 * user, and swiping right on the main views finishes the screen. The activity stays registered on
 * the shared question list from onCreate to onDestroy but does not act on its events.
 */
package cz.velvizo.whatsnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.velvizo.whatsnew.adapters.QeReplyContactsAdapter;
import cz.velvizo.whatsnew.model.QeContacts;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;
import java.util.Collection;

public class QeSelectReplyContactsActivity extends QeBaseActivity implements QeObservableDatabaseList.IQeObservableDatabaseListener
{
    private static final String TAG = "QeSelectReplyContactsActivity";

    private Button btnNext;
    private static final int REQUEST_REPLY = 1245;

    private ProgressBar pbMain;
    private RecyclerView rvFoundContacts;
    private TextView tvInformation;

    public static final String BUNDLE_SELECTED_USER = "QeSelectReplyContacts_SELECTED_USER";

    private QeReplyContactsAdapter replyContactsAdapter;
    private ArrayList<QeQuestion> fQuestions = new ArrayList<>();
    private String fQeustionsKey;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_to_contacts);
        setActionBarTitle();
        initializeControls();

        // Without this extra, fQuestions stays the empty list from its initializer, so no contacts
        // are preselected.
        if (getIntent().hasExtra("QUESTIONS"))
        {
            fQeustionsKey = getIntent().getExtras().getString("QUESTIONS");
            // The unchecked cast relies on the sender having pushed an ArrayList of questions
            // under this key, as the questions dialog does.
            fQuestions = (ArrayList<QeQuestion>)QeObjectStore.getDefault().pop(fQeustionsKey);
        }

        addSwipeRightToFinishActivityBehavior(findViewById(R.id.relative_search));
        addSwipeRightToFinishActivityBehavior(findViewById(R.id.rv_contacts));
        QeApplication.getDataContext().getQuestions().addListener(this);
        loadContacts();
    }

    private void initializeControls()
    {
        pbMain = (ProgressBar) findViewById(R.id.contact_search_pb_main);
        tvInformation = (TextView) findViewById(R.id.contact_search_tv_information);
        // The adapter starts empty; loadContacts fills it once the user's verification has been
        // checked.
        replyContactsAdapter = new QeReplyContactsAdapter();
        rvFoundContacts = (RecyclerView) findViewById(R.id.rv_contacts);

        rvFoundContacts.setLayoutManager(new LinearLayoutManager(this));
        rvFoundContacts.setAdapter(replyContactsAdapter);

        btnNext = (Button) findViewById(R.id.conversations_btn_reply);
        btnNext.setOnClickListener(view -> onNextSubmit());

        addSwipeRightToFinishActivityBehavior(tvInformation);
    }

    private void setActionBarTitle()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.select_reply_contacts);
        }
    }

    private void onNextSubmit()
    {
        ArrayList data = new ArrayList<>();
        data.addAll(replyContactsAdapter.getSelectedUsers());
        // This local key refers to the selected users, not questions. It shadows the field, which
        // still holds the incoming key.
        String fQeustionsKey = QeObjectStore.getDefault().pushStrong(data);

        // Registers this activity again, after dropping the registration onCreate made, so the
        // list holds it once and onDestroy's removal frees it.
        QeApplication.getDataContext().getQuestions().removeListener(this);
        QeApplication.getDataContext().getQuestions().addListener(this);

        Intent intent = new Intent(this, QeAnswerActivity.class);
        intent.putExtra("QUESTIONS", fQeustionsKey);
        startActivityForResult(intent, REQUEST_REPLY);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        QeApplication.getDataContext().getQuestions().removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_MSG_SENT from the answer screen closes this screen too; any other result keeps it
        // open.
        if (requestCode == REQUEST_REPLY && resultCode == QeAnswerActivity.RESULT_MSG_SENT)
            finish();
    }

    // Swipe to finish activity
    private void addSwipeRightToFinishActivityBehavior(View view) {
        // Swipe detection comes from OnSwipeTouchListener. A right swipe closes the screen without
        // setting a result.
        view.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                QeSelectReplyContactsActivity.this.finish();
            }
        });
    }

    private void loadContacts()
    {
        // An unverified user gets only a toast and an empty list, and the questions passed in go
        // unused.
        if (!isUserVerified())
        {
            showToast(R.string.contact_search_verification_email);
            return;
        }

        QeContacts contacts = QeApplication.getDataContext().getContacts();
        replyContactsAdapter.addNewContacts(contacts);
        replyContactsAdapter.setSelectedContacts(fQuestions);
    }

    private boolean isUserVerified()
    {
        return QeLocalUser.getInstance().isVerified();
    }

    /**
     * Events from the question list are ignored here, so the selection is not refreshed when
     * questions change.
     */
    @Override public void onItemsAdded(Object sender, Collection data)
    {

    }

    @Override public void onItemsRemoved(Object sender, Collection data)
    {

    }
}
