/*
 * Runs a console walk-through of the shared web API client. The constructor configures the
 * client's session with an SSL context built from a raw certificate resource and with a host name
 * verifier. doIt installs a QeAuthentication as the session authenticator and logs in with the
 * stored local user's credentials. When login succeeds, the current user is fetched, printed and
 * then logged out whether or not the fetch worked. fAuth is only assigned in doIt, so the
 * callbacks depend on doIt having run first.
 */
package cz.velvizo.whatsnew.controler;

import cz.velvizo.webapi.QeSession;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeAuthentication;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;
import cz.velvizo.whatsnew.model.QeAuthorizationToken;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeUserInfo;

/**
 * Demonstration of connection
 */
public class QeConnectionUsageExample implements IQeRemoteActionListener<QeAuthorizationToken, String> {
    /**
     * Set by doIt; the login callbacks below log out through it.
     */
    private QeAuthentication fAuth;
    /**
     * Shared by both getUser outcomes. It only prints whether logout worked.
     */
    private IQeRemoteActionListener<String, String> logoutActionListener = new IQeRemoteActionListener<String, String>() {
        @Override
        public void onSuccess(String message) {
            System.out.println("Logout was successful.");
        }

        @Override
        public void onError(String message) {
            System.out.println("Logout failed.");
        }
    };
    /**
     * This is the same singleton the controllers use, so the session settings made here also apply
     * to their requests.
     */
    private QeWebApiClient fClient = QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL);

    public QeConnectionUsageExample() {
        QeSession session = fClient.getSession();
        // The SSL context is built from the bundled raw certificate resource before any request is
        // made.
        session.initSSLContext(QeApplication.getAppContext().getResources().openRawResource(R.raw.korypccert));
        session.initHostNameVerifier("workstation.example");
    }

    /**
     * Logs the stored local user in through the shared client; onSuccess then prints the user and
     * logs out.
     */
    public void doIt() {
        QeLocalUser lUser = QeLocalUser.getInstance();
        fAuth = new QeAuthentication(fClient, lUser);
        // The authenticator is registered before logIn so the session can use it for the login
        // exchange and the requests that follow.
        fClient.getSession().setSessionAuthenticator(fAuth);
        fAuth.logIn(lUser.getEmail(), lUser.getPassword(), this);
    }

    public static void main(String[] args) {
        QeConnectionUsageExample example = new QeConnectionUsageExample();
        example.doIt();
    }

    @Override
    public void onSuccess(QeAuthorizationToken result) {
        System.out.println("Login was successful.");
        QeAccountController.getUser(new IQeRemoteActionListener<QeUserInfo, String>() {
            @Override
            public void onSuccess(QeUserInfo user) {

                System.out.println(user.getId() + " " + user.getName());
                // The user is logged out after the details are printed, and the error branch below
                // also logs out, so a login session ends on both paths.
                fAuth.logOut(logoutActionListener);
            }

            @Override
            public void onError(String message) {
                System.out.println(message);
                fAuth.logOut(logoutActionListener);
            }
        });


    }

    @Override
    public void onError(String message) {
        // Login failure only prints a message. No logout is attempted, since no session was
        // established.
        System.out.println("Login failed.");
    }
}
