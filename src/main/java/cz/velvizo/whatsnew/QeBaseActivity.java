/*
 * Base activity that every screen extends. On creation it hides the action bar. If the stored
 * authorization token is valid, it tags later log entries with the user id. Otherwise it tries a
 * silent login with the stored email and password, and opens the start screen when that is not
 * possible or fails. On resume it records that it is in the foreground and may refresh: it cancels
 * shown notifications, fetches pending ones from the server and rebroadcasts each, then updates
 * push registration and web data. The current-activity pointer kept by QeApplication is the shared
 * state that decides whether that refresh runs.
 */
package cz.velvizo.whatsnew;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeLocalUser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class QeBaseActivity extends AppCompatActivity {


    /**
     * Set true in onResume and false in onPause, so it tells whether this activity sits between
     * those two calls; read through isActive.
     */
    private boolean fIsActive;

    private void getNotificationsFromServer() {
        /*
        Zruš všechny notifikace
         */
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted before the server list is loaded and
        // rebroadcast.
        nMgr.cancelAll();

        // Načti z back endu ty, co jsou pro tebe
        QeNotificationController.getNotifications(new IQeRemoteActionListener<JSONArray, String>() {
            @Override
            public void onSuccess(JSONArray pResult) {
                try {

                    Loggly.i(QeCommonConsts.Loggly._LoadDataFromServer, "Was loaded " + pResult.length() + " notifications");
                    
                    // Each element must be a JSON object. A non-object element throws
                    // JSONException, which is caught below and ends the loop, so the remaining
                    // elements are not broadcast.
                    for (int lIndex = 0; lIndex < pResult.length(); lIndex++) {
                        JSONObject lObject = pResult.getJSONObject(lIndex);
                        // Pošli je jako broadcast
                        sendNotificationAsBroadCast(lObject);
                    }
                } catch (JSONException pEx) {
                    Loggly.e(QeCommonConsts.Loggly._Exception, pEx.getMessage());
                }
            }

            // Server errors are ignored, and the notifications cancelled above stay cancelled.
            @Override
            public void onError(String pResult) {

            }
        });
    }

    /**
     * Flattens one notification object into string extras and sends it with the notification
     * broadcast action.
     */
    protected void sendNotificationAsBroadCast(JSONObject pObject) {
        try {
            Log.i("NOTIFICATION", "Sending notification as broadcast really");
            Bundle lBundle = new Bundle();

            Iterator<?> lKeys = pObject.keys();
            while (lKeys.hasNext()) {
                String lKey = (String) lKeys.next();
                // getString turns non-string values into text, so {"id": 5} becomes the extra "id"
                // with the value "5".
                lBundle.putString(lKey, pObject.getString(lKey));
            }

            Intent lBroadcast = new Intent();
            lBroadcast.setAction(QeCommonConsts.IntentAction._BroadcastNotification);
            lBroadcast.putExtras(lBundle);
            this.sendBroadcast(lBroadcast);
        } catch (JSONException pEx) {
            Log.e("BaseActivity", pEx.getMessage());
            Loggly.e(QeCommonConsts.Loggly._Exception, pEx.getMessage());
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling reaches views inflated by
        // this activity and its subclasses.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QeLocalUser lUser = QeLocalUser.getInstance();

        setupActionbar();
        // A present and valid token counts as logged in, and the user id is then attached to every
        // later Loggly entry as sticky info.
        if (lUser.getAuthorizationToken() != null && lUser.getAuthorizationToken().isValid()) {
            Loggly.setStickyInfo(QeCommonConsts.Loggly._UserId, lUser.getId());
        }
        else{
            // A silent login is attempted only when both stored credentials are non-empty;
            // otherwise the start activity opens directly with the _Start request code.
            if ( lUser.getEmail() != null && !lUser.getEmail().isEmpty() && lUser.getPassword() != null && !lUser.getPassword().isEmpty()) {
                //login
                    QeApplication.getDataContext().logIn(lUser.getEmail(), lUser.getPassword(),
                            new IQeRemoteActionListener<String, String>() {
                                @Override
                                public void onSuccess(String result) {
                                }

                                @Override
                                public void onError(String pErrorMessage) {

                                    // Není přihlášen - Spustíme StartActivitu.
                                    Intent lIntent = new Intent(QeBaseActivity.this, QeStartActivity.class);
                                    // Only a failed silent login opens the start screen; a
                                    // successful one leaves the current screen as it is.
                                    startActivityForResult(lIntent, QeCommonConsts.ActivityRequestCodes._Start);
                                }
                            });
            } else {
                Intent lIntent = new Intent(QeBaseActivity.this, QeStartActivity.class);
                startActivityForResult(lIntent, QeCommonConsts.ActivityRequestCodes._Start);
            }
        }
    }

    /**
     * Runs from onCreate before subclasses call setContentView. customToolbar is called first so a
     * subclass can install its own toolbar before getSupportActionBar is read. The bar ends up
     * hidden, and screens that need it call show() themselves.
     */
    public void setupActionbar() {
        customToolbar();
        ActionBar ab = getSupportActionBar();
        ab.hide();
        ab.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ab.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in setupActionbar simply closes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook that subclasses override to set a custom toolbar before the action bar is
     * configured.
     */
    protected void customToolbar() {
    }

    @Override
    protected void onPause(){
        super.onPause();
        fIsActive = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        fIsActive = true;

        // Data se načítají jen když žádná aktivita ještě nebyla zaznamenána, nebo se vrací tato aktivita
        if(QeApplication.getCurrentActivity() == null || (QeApplication.getCurrentActivity() != null && QeApplication.getCurrentActivity() == this) ) {
            Loggly.i(QeCommonConsts.Loggly._General, "Application go to foreground");

            getNotificationsFromServer();
            //registrace gcm, aktualizace dat z webu
            QeApplication.getDataContext().updateGCMRegistration();
            QeApplication.getDataContext().updateDataFromWeb();
        }
        // Recorded after the check, so the next resume of any activity compares against this
        // instance.
        QeApplication.setCurrentActivity(this);


    }

    public boolean isActive(){
            return fIsActive;
    }

    //zkracena metoda na toast
    protected void showToast(int message){
        // Short toast; this overload takes a string resource id, the one below a literal text.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    protected void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
