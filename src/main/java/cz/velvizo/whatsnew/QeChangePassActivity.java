/*
 * Screen for changing the password. The old, new and confirmation fields go to
 * QeAccountController.changePassword. On success the new password is put into the local user,
 * whose stored credentials the base activity uses for silent logins. Errors show the server's
 * message, and a right swipe closes the screen.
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

public class QeChangePassActivity extends QeBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass);
		
		ActionBar ab = getSupportActionBar();
		ab.show();
		ab.setTitle(R.string.change_pass);
		
		
		Button lButtonApply = (Button) findViewById(R.id.change_pass_apply);
		
		
		EditText lOldPass = (EditText) findViewById(R.id.change_pass_old);
		EditText lNewPass = (EditText) findViewById(R.id.change_pass_new);
		EditText lConfirmPass = (EditText) findViewById(R.id.change_pass_new_confirm);
		LinearLayout lLayout = (LinearLayout) findViewById(R.id.change_pass);
		
		//Touch listener
		lLayout.setOnTouchListener(new OnSwipeTouchListener(QeChangePassActivity.this) {
		    public void onSwipeRight() {
		    	finish();
		    }
		});

		
		//Touch listener
		lButtonApply.setOnTouchListener(new OnSwipeTouchListener(this) {
		    public void onClick() {
		    	// The local user is looked up on each press and captured by the callback below.
		    	final QeLocalUser lUser = QeLocalUser.getInstance();
		    	QeAccountController.changePassword(lOldPass.getText().toString(), lNewPass.getText().toString(), lConfirmPass.getText().toString(),new IQeRemoteActionListener<String, String>() {
					@Override
					public void onSuccess(String result) {
						// Copies the new-password field as it reads when the response arrives.
						lUser.setPassword(lNewPass.getText().toString());
						try {
							QeLocalUser.saveInstance();
						} catch (OperationApplicationException pEx) {
							pEx.printStackTrace();
						}
						Toast.makeText(QeChangePassActivity.this, R.string.change_pass_message_success, Toast.LENGTH_SHORT).show();
						finish();
					}
					
					@Override
					public void onError(String result) {
						// Server text is shown as it is, in a long toast.
						Toast.makeText(QeChangePassActivity.this, result, Toast.LENGTH_LONG).show();
					}
				}
		    	);
		    }
		 


		    @Override
		    public void onSwipeRight() {
		    	finish();
		    }
		});
		
	}
}
