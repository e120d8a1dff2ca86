/*
 * Start screen shown while nobody is logged in: it offers log in and sign up. A successful log in
 * finishes back to the caller, with AFTER_REGISTRATION=true when a sign up came first; a sign up
 * goes on to the log in screen. It does not extend QeBaseActivity, which would open it again.
 */
package cz.velvizo.whatsnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class QeStartActivity extends AppCompatActivity {

    private boolean fAfterRegistration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSupportActionBar().hide();

        findViewById(R.id.start_login).setOnClickListener(v -> startLogin());
        findViewById(R.id.start_register).setOnClickListener(v ->
                startActivityForResult(new Intent(this, QeRegisterActivity.class), QeCommonConsts.ActivityRequestCodes._Register));
    }

    private void startLogin() {
        startActivityForResult(new Intent(this, QeLoginActivity.class), QeCommonConsts.ActivityRequestCodes._Login);
    }

    /**
     * Log in and sign up answer 0 for success and 1 for cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 0) {
            return;
        }
        if (requestCode == QeCommonConsts.ActivityRequestCodes._Login) {
            setResult(0, new Intent().putExtra(QeCommonConsts.IntentShare._AfterRegistration, fAfterRegistration));
            finish();
        } else if (requestCode == QeCommonConsts.ActivityRequestCodes._Register
                && data != null && data.getBooleanExtra(QeCommonConsts.IntentShare._AfterRegistration, false)) {
            fAfterRegistration = true;
            startLogin();
        }
    }

    /**
     * Nobody is logged in underneath, so back leaves the app.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
