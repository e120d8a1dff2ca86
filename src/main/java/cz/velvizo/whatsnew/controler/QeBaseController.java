package cz.velvizo.whatsnew.controler;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;

/**
 * Base controller
 */
public abstract class QeBaseController {
    /**
     * Log server error to loggly with details
     * @param aActionText Text describing server action, for example Get data about committed files
     * @param aCode Response status code
     * @param aMessage Response message
     * @param aBody Response body
     */
    protected static void logLoadServerError(String aActionText, int aCode, String aMessage, String aBody) {
        // Logs under the "LoadDataFromServer" tag. The message comes from the
        // loggly_server_error_format resource, which receives the action text, code, message and
        // body in that order, so its placeholders must match that order and those types.
        Loggly.w("LoadDataFromServer",
                QeApplication.getAppContext().getResources().getString(R.string.loggly_server_error_format,
                        aActionText, aCode, aMessage, aBody));
    }
}
