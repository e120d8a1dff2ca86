/*
 * Base activity for photo previews. It looks up a conversation in the shared object store using
 * the key from the CONVERSATION intent extra and titles the action bar with the conversation's
 * time and date.
 */
package cz.velvizo.whatsnew;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import cz.velvizo.whatsnew.model.QeConversation;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

public class QePhotoPreviewBaseActivity extends QeBaseActivity {

    protected String fConversationKey;


    /**
     * Only weakly referenced, so the conversation is kept alive by the object store rather than by
     * the activity.
     */
    protected WeakReference<QeConversation> fConversation;

    @Override
    protected void onPause() {
        super.onPause();
        // Pushes the conversation back to the store under its key with pushStrong when the
        // activity pauses.
        QeObjectStore.getDefault().pushStrong(this.fConversationKey,this.fConversation.get());
    }


    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();

        // get results
        String key = extras.getString("CONVERSATION");
        this.fConversationKey = key;
        // resurrect conversation
        this.fConversation = new WeakReference<>((QeConversation) QeObjectStore.getDefault().get(this.fConversationKey));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // get results
        String key = extras.getString("CONVERSATION");
        this.fConversationKey = key;
        // resurrect conversation
        this.fConversation = new WeakReference<>((QeConversation) QeObjectStore.getDefault().get(this.fConversationKey));

        DateFormat DF = android.text.format.DateFormat.getDateFormat(this);
        DateFormat DT = android.text.format.DateFormat.getTimeFormat(this);

        // setting up action bar
        final ActionBar actionBar = getSupportActionBar();
        // Make menu buttons & title visible
        actionBar.show();

        if (this.fConversation.get() != null)
        {
            // Shows the time, then one space, then the date, both formatted with the device's
            // locale formats.
            actionBar.setTitle(DT.format(this.fConversation.get().getDate()) + "" + " " + DF.format(this.fConversation.get().getDate()));
        }
    }
}
