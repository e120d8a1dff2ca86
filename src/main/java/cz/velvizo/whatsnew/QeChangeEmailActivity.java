/*
 * Screen for changing the account email and resending the verification email. Apply sends the new
 * email and the current password to QeAccountController. On success it stores the email in the
 * local user, marks the user unverified, saves, and logs in again with the new email, opening the
 * login screen if that login fails. Button presses arrive through OnSwipeTouchListener.onClick
 * rather than click listeners, and a right swipe on the layout or either button closes the screen.
 */
package cz.velvizo.whatsnew;

import android.content.Intent;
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

public class QeChangeEmailActivity extends QeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        ActionBar ab = getSupportActionBar();
        // The base activity hides the action bar, so this screen shows it again with its own
        // title.
        ab.show();
        ab.setTitle(R.string.change_email);

        Button mButtonApply = (Button) findViewById(R.id.change_email_apply);
        Button mButtonResendVerification = (Button) findViewById(R.id.change_email_resend_verification);

        EditText mNewEmail = (EditText) findViewById(R.id.change_email_new);
        EditText mPassword = (EditText) findViewById(R.id.change_email_password);
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.change_email);
        // Shared singleton; changes made to it here are persisted with QeLocalUser.saveInstance.
        final QeLocalUser mLocalUser = QeLocalUser.getInstance();

        //Touch listener
        mLayout.setOnTouchListener(new OnSwipeTouchListener(QeChangeEmailActivity.this) {
            public void onSwipeRight() {
                finish();
            }
        });

        //Touch listener
        mButtonApply.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onClick() {
                    // Both fields are read when the button is pressed, and the success handler
                    // stores the email that was sent.
                    final String lNewEmail = mNewEmail.getText().toString();
                    QeAccountController.changeEmail(lNewEmail, mPassword.getText().toString(), new IQeRemoteActionListener<String, String>() {
                        @Override
                        public void onSuccess(String result) {
                            mLocalUser.setEmail(lNewEmail);
                            // The verified flag is cleared together with the email change, and
                            // both are saved in the same call.
                            mLocalUser.setVerified(false);
                            try {
                                QeLocalUser.saveInstance();
                            } catch (OperationApplicationException pEx) {
                                // A failed save is only printed; the in-memory user already holds
                                // the new email, which the login below uses.
                                pEx.printStackTrace();
                            }
                            // Logs in with the new email and stored password. The toast and finish
                            // below run at once without waiting, and only a failed login opens
                            // QeLoginActivity.
                            QeApplication.getDataContext().logIn(mLocalUser.getEmail(), mLocalUser.getPassword(), new IQeRemoteActionListener<String, String>() {
                                @Override
                                public void onSuccess(String result) {
                                }
                                @Override
                                public void onError(String pErrorMessage) {
                                    Intent intent = new Intent(QeChangeEmailActivity.this, QeLoginActivity.class);
                                    startActivity(intent);
                                }
                            });
                            Toast.makeText(QeChangeEmailActivity.this, R.string.CHANGE_EMAIL_SUCCES, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onError(String result) {
                            // The server's error text is shown as it is, in a long toast.
                            Toast.makeText(QeChangeEmailActivity.this, result, Toast.LENGTH_LONG).show();
                        }
                    });

            }


            @Override
            public void onSwipeRight() {
                finish();
            }
        });

        //Touch listener
        mButtonResendVerification.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onClick() {
                QeAccountController.resendVerificationEmail(new IQeRemoteActionListener<String, String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The success text is the resource string followed directly by the local
                        // user's current email.
                        Toast.makeText(QeChangeEmailActivity.this, getString(R.string.resend_verification_email_success) +  mLocalUser.getEmail(), Toast.LENGTH_SHORT).show();

                        try {
                            // Saves the local user's current state; a failure is only printed.
                            QeLocalUser.saveInstance();
                        } catch (OperationApplicationException pEx) {
                            pEx.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        Toast.makeText(QeChangeEmailActivity.this, R.string.resend_verification_email_error, Toast.LENGTH_SHORT).show();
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
