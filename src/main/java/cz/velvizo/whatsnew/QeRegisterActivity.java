/*
 * Collects a name, email, password and confirmation, checks that the needed fields are filled, and
 * sends them to QeAccountController.registerUser. While the request runs, the button is disabled,
 * its text is cleared and a progress view is shown in its place. Both callbacks restore the button
 * and report the outcome in an alert. After a successful registration, confirming the alert ends
 * the screen with result code 0 and an AFTER_REGISTRATION extra set to true. Leaving by the back
 * key or the home arrow sets result code 1, so the caller can tell the two outcomes apart.
 */
package cz.velvizo.whatsnew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.velvizo.whatsnew.controler.QeAccountController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;

public class QeRegisterActivity extends AppCompatActivity {

	private Button btnRegister;
	private EditText edName;
	private EditText edEmail;
	private EditText edPassword;
	private EditText edCornfirmPassword;
	private View pvRegister;
	private TextView tvTermsOfUse;

	/**
	 * The checks run in a fixed order and stop at the first empty field, which gets the
	 * required-field error and focus. The email check is skipped while its field is hidden, so an
	 * empty hidden email passes.
	 */
	private void btnRegisterTouched() {
		String name = edName.getText().toString();
		String password = edPassword.getText().toString();
		String cornfirmpassword = edCornfirmPassword.getText().toString();
		String email = edEmail.getText().toString();

		if (TextUtils.isEmpty(name)) {
			edName.setError(getString(R.string.error_field_required));
			edName.requestFocus();
			return;
		}
		if (edEmail.getVisibility() == View.VISIBLE
				&& TextUtils.isEmpty(email)) {
			edEmail.setError(getString(R.string.error_field_required));
			edEmail.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			edPassword.setError(getString(R.string.error_field_required));
			edPassword.requestFocus();
			return;
		}

		if (TextUtils.isEmpty(cornfirmpassword)) {
			edCornfirmPassword.setError(getString(R.string.error_field_required));
			edCornfirmPassword.requestFocus();
			return;
		}

		// Disabling the button stops a second tap from sending another request while this one
		// runs.
		btnRegister.setEnabled(false);
		btnRegister.setText("");
		pvRegister.setVisibility(View.VISIBLE);

		QeAccountController.registerUser(name, password, cornfirmpassword, email, new IQeRemoteActionListener<String, String>() {

			@Override
			public void onSuccess(String result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(QeRegisterActivity.this);
                builder.setMessage(R.string.register_succes_message);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Result code 0 plus this extra mark a completed sign-up. The screen
                        // closes only when this OK button is pressed, not when the alert appears.
                        setResult(0, new Intent().putExtra("AFTER_REGISTRATION", true));
                        finish();
                    }
                });
                // A screen left before the answer came shows no dialog.
                if (!isFinishing()) builder.show();

                // The button is restored right away, while the success alert is still on screen.
                pvRegister.setVisibility(View.GONE);
                btnRegister.setText(getResources().getText(R.string.sign_up));
                btnRegister.setEnabled(true);
			}

			@Override
			public void onError(String errorStr) {
				pvRegister.setVisibility(View.GONE);
				btnRegister.setText(getResources().getText(R.string.sign_up));
				btnRegister.setEnabled(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(QeRegisterActivity.this);
                // The message from the controller is shown exactly as it arrives.
                builder.setMessage(errorStr);
                builder.setPositiveButton(getResources().getString(R.string.btn_ok), null);
                if (!isFinishing()) builder.show();
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		actionBar.setTitle(R.string.sign_up);

		btnRegister = (Button) findViewById(R.id.register_button);

		edName = (EditText) findViewById(R.id.register_name);
		// Each editor listener returns false, so the keyboard action is never consumed and the
		// field's default handling still applies.
		edName.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int arg1,
					KeyEvent arg2) {
				return false;
			}
		});

		edEmail = (EditText) findViewById(R.id.register_email);
		edEmail.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int arg1,
					KeyEvent arg2) {
				return false;
			}
		});

		edPassword = (EditText) findViewById(R.id.register_password);
		edPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int id, KeyEvent k) {
				return false;
			}
		});

		edCornfirmPassword = (EditText) findViewById(R.id.register_cornfirm_password);
		edCornfirmPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int id, KeyEvent k) {
				return false;
			}
		});

        tvTermsOfUse = (TextView) findViewById(R.id.termsOfUse);
        // LinkMovementMethod lets the user follow links in the terms text by tapping them.
        tvTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnRegisterTouched();
			}
		});

		pvRegister = findViewById(R.id.register_progress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Result code 1 marks leaving without registering, the same as the back key below.
			setResult(1);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(1);
		super.onBackPressed();
	}

}
