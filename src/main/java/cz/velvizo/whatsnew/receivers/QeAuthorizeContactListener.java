/*
 * Callback for authorizing a contact: whether the server call succeeds or fails, it reloads the
 * contact list from the web so local state matches the server.
 */
package cz.velvizo.whatsnew.receivers;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;

class QeAuthorizeContactListener implements IQeRemoteActionListener<String, String> {

    private final QeNotificationReceiver receiver;

    //region Constructor, getters and Setters
    QeAuthorizeContactListener(QeNotificationReceiver receiver) {
        this.receiver = receiver;
    }
    //endregion

    //region IQeRemoteActionListener Methods

    @Override
    public void onSuccess(String result) {
        // A refresh also runs on error, so a failed authorization still leaves the list showing
        // the server's view.
        QeApplication.getDataContext().updateContactsFromWeb();
    }

    @Override
    public void onError(String errorMessage) {
        QeApplication.getDataContext().updateContactsFromWeb();
    }
    //endregion
}
