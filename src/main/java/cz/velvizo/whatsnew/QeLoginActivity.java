/*
 * Login screen. It pre-fills the email and password from the local user, checks the input, and
 * passes the credentials to the data context's logIn, showing a progress view while the request
 * runs. On success it enqueues the registration service and finishes with result 0. Leaving
 * through the up button or back finishes with result 1 instead, so the caller can tell the two
 * apart. A failure restores the button and shows the server's message in a dialog.
 */
package cz.velvizo.whatsnew;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.services.QeRegistrationIntentService;

public class QeLoginActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etPassword;
    private Button btnLogin;
    private Button btnForgotPass;
    private View vLoginForm;
    private View pvLogin;
    private Button btnRegister;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Make menu buttons & title visible
        actionBar.show();
        actionBar.setTitle(R.string.login);

        btnLogin = (Button) findViewById(R.id.login_button);
        etEmail = (EditText)findViewById(R.id.login_email);
        // Returning false leaves the default keyboard action handling in place.
        etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        etEmail.setText(QeLocalUser.getInstance().getEmail());
        etPassword = (EditText)findViewById(R.id.login_password);
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        etPassword.setText(QeLocalUser.getInstance().getPassword());
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLoginTouched();
            }
        });
        btnForgotPass = (Button) findViewById(R.id.login_reset_password);
        btnForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QeLoginActivity.this, QeResetPassword.class);
                startActivity(intent);
            }
        });
        vLoginForm = findViewById(R.id.login_form);
        pvLogin = findViewById(R.id.login_progress);
    }



    private void btnLoginTouched()
    {
        etEmail.setError(null);
        etPassword.setError(null);

        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        if (QeLocalUser.getInstance().getEmail() != null)
        {
            if (!QeLocalUser.getInstance().getEmail().equals(email)) {
                etEmail.setError(getString(R.string.error_username));
                etEmail.requestFocus();
                return;
            }
        }

        if (TextUtils.isEmpty(password))
        {
            etPassword.setError(getString(R.string.error_field_required));
            etPassword.requestFocus();
            return;
        }

        // Kept so the error dialog gets the activity as context; inside the anonymous listener,
        // this would refer to the listener.
        final QeLoginActivity mSelf = this;

        // The button is disabled and its text cleared while the progress view shows, so a second
        // tap cannot start another login.
        btnLogin.setEnabled(false);
        btnLogin.setText("");
        pvLogin.setVisibility(View.VISIBLE);

        QeApplication.getDataContext().logIn(email,password, new IQeRemoteActionListener<String, String>() {
            @Override
            public void onSuccess(String aNotUse)
            {
                btnLogin.setEnabled(true);

                // start registration service
                try
                {
                    // The registration service is enqueued here directly, without the Play
                    // Services check that the data context applies.
                    Intent intent = new Intent(QeApplication.getAppContext(), QeRegistrationIntentService.class);
                    QeRegistrationIntentService.enqueueWork(QeLoginActivity.this.getApplicationContext(), intent);

                    setResult(0);

                    finish();

                } catch (Exception ignored) {
                }
            }



            @Override
            public void onError(String aErrorMessage) {
                pvLogin.setVisibility(View.GONE);
                btnLogin.setText(getResources().getText(R.string.login));
                btnLogin.setEnabled(true);
                AlertDialog.Builder alert = new AlertDialog.Builder(mSelf);
                alert.setMessage(aErrorMessage);
                alert.setPositiveButton(getResources().getString(R.string.btn_ok), null);
                alert.show();
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                setResult(1);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onBackPressed() {
        setResult(1);
        super.onBackPressed();
    }
}
