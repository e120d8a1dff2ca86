/*
 * Screen for renaming the account. Apply sends the name field to QeAccountController.changeName;
 * on success the name is copied into the local user and saved, a toast is shown and the screen
 * closes. On error only a toast appears, and a right swipe on the layout or the button closes the
 * screen.
 */
package cz.velvizo.whatsnew;

import android.content.OperationApplicationException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeLocalUser;

public class QeChangeNameActivity extends QeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);

        ActionBar ab = getSupportActionBar();
        // Shown again because the base activity hides it, then titled for this screen.
        ab.show();
        ab.setTitle(R.string.change_name);

        Button mButtonApply = (Button) findViewById(R.id.change_name_apply);

        EditText mNewName = (EditText) findViewById(R.id.change_name_new);
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.change_name);

        //Touch listener
        mLayout.setOnTouchListener(new OnSwipeTouchListener(QeChangeNameActivity.this) {
            public void onSwipeRight() {
                finish();
            }
        });

        //Touch listener
        mButtonApply.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onClick() {
                final String lNewName = mNewName.getText().toString();
                QeAccountController.changeName(lNewName, new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The local user changes only after the server accepts the name, and takes
                        // the name that was sent.
                        QeLocalUser.getInstance().setName(lNewName);
                        try {
                            QeLocalUser.saveInstance();
                        } catch (OperationApplicationException pEx) {
                            // A failed save is only printed; the success toast and finish still
                            // run.
                            pEx.printStackTrace();
                        }
                        Toast.makeText(QeChangeNameActivity.this, R.string.change_name_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(String result) {
                        // A fixed error string is shown, not the server's message.
                        Toast.makeText(QeChangeNameActivity.this, R.string.change_name_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSwipeRight() {
                finish();
            }
        });

    }
}
