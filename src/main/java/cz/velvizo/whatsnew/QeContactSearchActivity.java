/*
 * Lets a user search remote accounts by text typed into an action-bar SearchView and lists the
 * matches that are not already local contacts. onCreate loads the layout, shows the action bar and
 * makes a right swipe on the container views or the message text close the activity.
 * onCreateOptionsMenu builds and styles the SearchView and registers the activity as its query
 * listener. Each text change goes through onQueryTextChange to QeAccountController.getUsers, whose
 * callback fills the list. The svMain field is set only in onCreateOptionsMenu and is read inside
 * that callback to drop stale answers.
 */
package cz.velvizo.whatsnew;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.velvizo.whatsnew.adapters.QeFoundContactsAdapter;
import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeServerUserInfos;
import cz.velvizo.whatsnew.model.QeUserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

//Activity for searching contacts - serving as a code container for the Search object
public class QeContactSearchActivity extends QeBaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Log tag used only when a remote search reports an error.
     */
    private static final String TAG = "ContactSearchActivity";
    private ListView lvFoundContacts;
    private TextView tvInformation;
    private ProgressBar pbMain;
    /**
     * Stays null until onCreateOptionsMenu assigns it, and the search callback reads its current
     * query.
     */
    private SearchView svMain;

    //region On... event handlers - overridden methods, raised by system events

    //Voids and methods overriding void super methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        final LinearLayout llContactSearch = (LinearLayout) findViewById(R.id.ll_contact_search);
        final RelativeLayout rlContainingLayout = (RelativeLayout) findViewById(R.id.relative_search);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.settings_search_by_name_1);
        }

        // Must run before any query arrives, because onQueryTextChange uses the list, progress bar
        // and message view that it looks up.
        initializeControls();

        // A right swipe on either container layout finishes the activity, returning to the
        // previous screen.
        llContactSearch.setOnTouchListener(new OnSwipeTouchListener(QeContactSearchActivity.this) {
            public void onSwipeRight() {
                finish();
            }
        });

        rlContainingLayout.setOnTouchListener(new OnSwipeTouchListener(QeContactSearchActivity.this) {
            public void onSwipeRight() {
                finish();
            }
        });
    }

    //Boolean functions overriding boolean super functions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_search, menu);

        final SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem itemContactSearch = menu.findItem(R.id.menu_item_contact_search);
        svMain = (SearchView) itemContactSearch.getActionView();
        // Links the view to this activity's searchable configuration through the system
        // SearchManager.
        svMain.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        // No submit button is shown, because searching is driven by text changes, and a submit
        // only shows a hint toast.
        svMain.setSubmitButtonEnabled(false);
        svMain.setOnQueryTextListener(this);
        // Integer.MAX_VALUE removes the width cap so the field can fill the action bar.
        svMain.setMaxWidth(Integer.MAX_VALUE);
        // Keeps the field expanded instead of collapsed to an icon, so the user can type at once.
        svMain.setIconifiedByDefault(false);
        svMain.setQueryHint(this.getString(R.string.menu_contact_search));
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) svMain.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(this.getResources().getColor(R.color.hint_color));
        searchAutoComplete.setTextColor(this.getResources().getColor(R.color.white));
        searchAutoComplete.setBackground(getResources().getDrawable(R.color.white_transparent));

        svMain.setFocusable(true);
        svMain.requestFocus();

        //Sets the cursor drawable through reflection; failures are ignored.
        EditText searchTextView = (EditText) svMain.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            try {
                // Reads a private TextView field by reflection, so if it is missing or
                // inaccessible the exception is swallowed and the default cursor stays.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, R.drawable.cursor_color);
            } catch (Exception exc) {
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Queries of zero or one character, such as "a", only produce the minimum-length toast.
        // Returning true marks the submit as handled, so the SearchView does not fire its own
        // search intent.
        if (s.toString().length() <= 1){
            Toast.makeText(QeContactSearchActivity.this, R.string.contact_search_minimal_characters_count, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Text of zero or one character sends no request. It clears the list and shows the
        // instructions. For example, "a" clears the list and "ab" starts a search.
        if (s.length() <= 1) {
            tvInformation.setText(R.string.contacts_search_instructions);
            tvInformation.setVisibility(View.VISIBLE);
            lvFoundContacts.setAdapter(null);
        } else if (QeLocalUser.getInstance().isVerified()) {
            // Always true here, since the first branch already took lengths of one or less.
            if (s.length() > 1) {
                // The progress bar is hidden again by either answer.
                pbMain.setVisibility(View.VISIBLE);
                // The text s is captured by the callback so the answer can be matched against the
                // field's current text.
                QeAccountController.getUsers(s, new IQeRemoteActionListener<QeServerUserInfos, String>() {
                    @Override
                    public void onSuccess(QeServerUserInfos accounts) {
                        pbMain.setVisibility(View.GONE);
                        // An answer for text the field no longer holds is dropped.
                        if (!s.equals(svMain.getQuery().toString())) return;
                        // Preset here but made visible only when the filtered list turns out
                        // empty.
                        tvInformation.setText(R.string.contacts_search_no_user_found);
                        // For each local contact, any returned account stored under that contact's
                        // id is removed, so only people not yet in the contacts remain. When no
                        // accounts were returned, the inner loop does not run.
                        for (QeContact contact : QeApplication.getDataContext().getContacts()) {
                            for (int i = 0; i < accounts.size(); i++) {
                                QeUserInfo accountInfo = accounts.get(contact.getId());
                                if (accountInfo != null) {
                                    accounts.remove(contact.getId());
                                    break;
                                }
                            }
                        }
                        // The remaining accounts are copied, sorted by name, into a new list owned
                        // by the adapter.
                        ArrayList<QeUserInfo> accountList = new ArrayList<>(accounts.getContactsSortedByName());
                        QeFoundContactsAdapter contactAdapter = new QeFoundContactsAdapter(QeContactSearchActivity.this, accountList);
                        lvFoundContacts.setAdapter(contactAdapter);
                        // An empty result shows the "no user found" text, while a non-empty one
                        // hides the message.
                        if (accountList.size() == 0) {
                            tvInformation.setVisibility(View.VISIBLE);
                        } else {
                            tvInformation.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(String exMess) {
                        // On failure the progress bar is hidden, and the list keeps whatever it
                        // showed before.
                        pbMain.setVisibility(View.GONE);
                        Log.e(TAG, "There was an error while searching for matching contacts: " + exMess);
                        Toast.makeText(QeContactSearchActivity.this, "Error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            //Local user is not verified
            Toast.makeText(QeContactSearchActivity.this, R.string.contact_search_verification_email, Toast.LENGTH_SHORT).show();
        }
        // Returning true marks every text change as handled by this listener.
        return true;
    }

    //endregion

    //Voids and methods that don't override any super methods
    private void initializeControls() {
        lvFoundContacts = (ListView) findViewById(R.id.add_contact_found);
        pbMain = (ProgressBar) findViewById(R.id.contact_search_pb_main);
        tvInformation = (TextView) findViewById(R.id.contact_search_tv_information);

        // A right swipe that starts on the message text also finishes the activity.
        tvInformation.setOnTouchListener(new OnSwipeTouchListener(QeContactSearchActivity.this) {
            public void onSwipeRight() {
                finish();
            }
        });
    }
}
