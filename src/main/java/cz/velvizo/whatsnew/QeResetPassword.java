/*
 * Lets the user request a password reset by email. The apply button sends the typed address to
 * QeAccountController.resetPassword. On success a toast appears and the screen closes; on error a
 * toast shows the returned message and the screen stays open for another try. The login button and
 * the home arrow simply finish the screen.
 */
package cz.velvizo.whatsnew;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;

public class QeResetPassword extends AppCompatActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		actionBar.setTitle(R.string.reset_pass);
		
		final EditText mEmail = (EditText) findViewById(R.id.reset_pass_email);

		Button btn_apply = (Button) findViewById(R.id.reset_pass_apply);
		btn_apply.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Each tap sends a new request, because the button stays enabled while a request
				// runs.
				QeAccountController.resetPassword(mEmail.getText().toString(), new IQeRemoteActionListener<String, String>() {

                    @Override
                    public void onSuccess(String value) {
                        Toast.makeText(QeResetPassword.this, R.string.reset_pass_success, Toast.LENGTH_SHORT).show();
                        QeResetPassword.this.finish();
                    }

                    @Override
                    public void onError(String error) {
						Toast.makeText(QeResetPassword.this, error, Toast.LENGTH_SHORT).show();

                    }
                });

			}
		});

		Button btnLogin = (Button) findViewById(R.id.reset_pass_login_button);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			QeResetPassword.this.finish();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
