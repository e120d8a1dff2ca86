/*
 * Talks to the server's file endpoints under api/Files to fetch shared images, scaled previews and
 * profile images, delete a shared file, and upload a Bitmap as a shared or profile image. Each
 * public method builds a relative URL and a request against the client instance that
 * QeWebApiClient.getInstance returns for SERVER_BASE_URL, then calls execute(). An anonymous
 * response listener passes the result back to the caller's listener. Every method returns void, so
 * success data and error text reach the caller only through that listener, and failures are also
 * recorded through the inherited logLoadServerError. Both upload entry points share one path that
 * turns the Bitmap into JPEG bytes before sending.
 */
package cz.velvizo.whatsnew.controler;

import android.graphics.Bitmap;
import android.util.Log;

import cz.velvizo.webapi.QeContentType;
import cz.velvizo.webapi.QeWebApiClient;
import cz.velvizo.webapi.Request.QeRequest;
import cz.velvizo.webapi.Request.QeRequestInputStream;
import cz.velvizo.webapi.Request.QeRequestMethod;
import cz.velvizo.webapi.Request.QeRequestResponseListener;
import cz.velvizo.whatsnew.QeCommonConsts;
import cz.velvizo.whatsnew.controler.eventListeners.IQeDonwloadShareImageListener;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.controler.webapi.QeRequestUploadFile;
import cz.velvizo.whatsnew.controler.webapi.QeWhatsnewUrls;
import cz.velvizo.whatsnew.model.QeConversation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Controller for working with files from server
 *
 */
public class QeFilesController extends QeBaseController
{
    /**
     * Used as the tag for error log entries; the informational "MessageFront" entries use a
     * separate tag.
     */
    private static final String LOG_TAG = "ImageDownloader";
    /**
     * Downloads file from cloud
     *
     * @param aSharedImageName - file name to download
     */
    public static void downloadSharedImage(String aSharedImageName, final QeConversation aConversation, final IQeDonwloadShareImageListener<byte[], String> aResultListener)
    {
        // Download image
        QeRequestInputStream lDownloadSharedFileReq;

        // The file name is inserted into the query string exactly as given, so "a.jpg" yields
        // api/Files/DownloadSharedFile?aFileName=a.jpg, resolved against SERVER_BASE_URL.
        String lUrl = String.format("api/Files/DownloadSharedFile?aFileName=%s", aSharedImageName);

        Log.i("MessageFront", "Downloading Image " + aSharedImageName);
        // The _DefaultRequestTimeout passed last is a ten minute timeout in milliseconds, shared by every
        // request in this controller.
        lDownloadSharedFileReq =
                new QeRequestInputStream(QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL), lUrl, QeRequestMethod.GET, null,
                        new QeRequestResponseListener<byte[], InputStream>()
                        {
                            @Override
                            public void onRequestResponse(int aResponseCode, String aResponseMessage, byte[] aResponse, Map<String, List<String>> aHeaders)
                            {

                                // Reads aResponse.length, so the success path expects a byte array
                                // here.
                                Log.i("MessageFront", "Downloading Image sucess " + aResponse.length + " " +aSharedImageName);
                                // The conversation given by the caller is returned with the bytes,
                                // so the listener gets both together.
                                aResultListener.onSuccess(aResponse, aConversation);
                            }

                            @Override
                            public void onErrorResponse(int aResponseCode, String aResponseMessage, InputStream aErrorResponse)
                            {
                                // The error body arrives as an InputStream and is not read, so
                                // only the status code and message are logged and passed on.
                                Log.i("MessageFront", "Downloading Image failed " + aResponseCode + ": " + aResponseMessage);
                                Log.e(LOG_TAG, aResponseCode + ": " + aResponseMessage);
                                // Null is passed as the error body because the stream above is
                                // never turned into text.
                                logLoadServerError("Download file", aResponseCode, aResponseMessage, null);
                                // The caller receives the HTTP status message rather than any body
                                // the server sent.
                                aResultListener.onError(aResponseMessage);
                            }
                        }, QeCommonConsts._DefaultRequestTimeout);
        lDownloadSharedFileReq.execute();
    }

    /**
     * Requests a copy of the shared image scaled by the server to a given width. For example,
     * width 320 and name "a.jpg" give DownloadSharedPreviewFile?aFileName=a.jpg&aWidth=320, since
     * %d formats the int.
     */
    public static void downloadSharedImagePreview(String aSharedImageName, int aImageWidth, final QeConversation aConversation, final IQeDonwloadShareImageListener<byte[], String> aResultListener)
    {// Download image
        QeRequestInputStream lDownloadSharedFileReq;

        String lUrl = String.format("api/Files/DownloadSharedPreviewFile?aFileName=%s&aWidth=%d", aSharedImageName, aImageWidth);

        lDownloadSharedFileReq =
                new QeRequestInputStream(QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL), lUrl, QeRequestMethod.GET, null,
                        new QeRequestResponseListener<byte[], InputStream>()
                        {
                            @Override
                            public void onRequestResponse(int aResponseCode, String aResponseMessage, byte[] aResponse, Map<String, List<String>> aHeaders)
                            {
                                // Unlike the full download, success here is not logged and the
                                // bytes go straight to the listener with the conversation.
                                aResultListener.onSuccess(aResponse, aConversation);
                            }

                            @Override
                            public void onErrorResponse(int aResponseCode, String aResponseMessage, InputStream aErrorResponse)
                            {
                                Log.e(LOG_TAG, aResponseCode + ": " + aResponseMessage);
                                // The context label names the preview download so its failures can
                                // be told apart in the server error log.
                                logLoadServerError("Download preview file", aResponseCode, aResponseMessage, null);
                                aResultListener.onError(aResponseMessage);
                            }
                        }, QeCommonConsts._DefaultRequestTimeout);
        lDownloadSharedFileReq.execute();
    }

    /**
     * Downloads profile image
     *
     * @param aProfileImageName - file name to download
     */
    public static void downloadProfileImage(String aProfileImageName, final IQeRemoteActionListener<byte[], String> aResultListener)
    {
        // Profile images use the aImageName query parameter and a listener that takes no
        // conversation.
        String lUrl = String.format("api/Files/DownloadProfileImage?aImageName=%s", aProfileImageName);
        QeRequestInputStream lDownloadProfileImageReq =
                new QeRequestInputStream(QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL), lUrl, QeRequestMethod.GET, null,
                        new QeRequestResponseListener<byte[], InputStream>()
                        {
                            @Override
                            public void onRequestResponse(int aResponseCode, String aResponseMessage, byte[] aResponse, Map<String, List<String>> aHeaders)
                            {
                                aResultListener.onSuccess(aResponse);
                            }

                            @Override
                            public void onErrorResponse(int aResponseCode, String aResponseMessage, InputStream aErrorResponse)
                            {
                                Log.e(LOG_TAG, aResponseCode + ": " + aResponseMessage);
                                logLoadServerError("Download file", aResponseCode, aResponseMessage, null);
                                aResultListener.onError(aResponseMessage);
                            }
                        }, QeCommonConsts._DefaultRequestTimeout);
        lDownloadProfileImageReq.execute();
    }

    /**
     * Deletes file from cloud
     *
     * @param aSharedImageName - file name to delete from cloud
     */
    public static void deleteSharedImage(String aSharedImageName, final IQeRemoteActionListener<byte[], String> aResultListener)
    {
        // Deletion is a DELETE on the api/Files resource itself, with the file to remove named in
        // the query string.
        String lUrl = String.format("api/Files?aFileName=%s", aSharedImageName);
        // Delete image
        QeRequestInputStream lDeleteSharedFileReq =
                new QeRequestInputStream(QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL), lUrl, QeRequestMethod.DELETE, null,
                        new QeRequestResponseListener<byte[], InputStream>()
                        {
                            @Override
                            public void onRequestResponse(int aResponseCode, String aResponseMessage, byte[] aResponse, Map<String, List<String>> aHeaders)
                            {
                                // Whatever bytes the server returns for the delete are forwarded
                                // unchanged.
                                aResultListener.onSuccess(aResponse);
                            }

                            @Override
                            public void onErrorResponse(int aResponseCode, String aResponseMessage, InputStream aErrorResponse)
                            {
                                Log.e(LOG_TAG, aResponseCode + ": " + aResponseMessage);
                                // The error is logged with the label "Download file", the same one
                                // used by the shared and profile image downloads.
                                logLoadServerError("Download file", aResponseCode, aResponseMessage, null);
                                aResultListener.onError(aResponseMessage);
                            }
                        }, QeCommonConsts._DefaultRequestTimeout);
        lDeleteSharedFileReq.execute();
    }

    /**
     * Uploads image to cloud
     *
     * @param aSharedImage - Bitmap image to upload
     */
    public static void uploadSharedImage(Bitmap aSharedImage, final IQeRemoteActionListener<String, String> aResultListener)
    {
        String lUrl = "api/Files/UploadSharedFile";
        // The shared and profile uploads differ only in endpoint and both go through uploadImage.
        uploadImage(lUrl, aSharedImage, aResultListener);
    }

    /**
     * Uploads profile image
     *
     * @param aProfileImage - Bitmap image to upload
     */
    public static void uploadProfileImage(Bitmap aProfileImage, final IQeRemoteActionListener<String, String> aResultListener)
    {
        String lUrl = "api/Files/UploadProfileImage";
        uploadImage(lUrl, aProfileImage, aResultListener);
    }

    /**
     * Uploads image to cloud
     *
     * @param aSharedImage - Bitmap image to upload
     */
    private static void uploadImage(final String aUrl, final Bitmap aSharedImage, final IQeRemoteActionListener<String, String> aResultListener)
    {
        Log.i("MessageFront", "Going to upload image " + aUrl);
        // The whole bitmap is compressed into memory before the request is created, and the
        // resulting byte array is wrapped in a stream to become the POST body.
        ByteArrayOutputStream lBaos = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the most detail and matches the IMAGE_JPEG content type set
        // before execute.
        aSharedImage.compress(Bitmap.CompressFormat.JPEG, 100, lBaos);
        ByteArrayInputStream in = new ByteArrayInputStream(lBaos.toByteArray());
        QeRequest<InputStream, String, String> lUploadSharedFileReq =
                new QeRequestUploadFile(QeWebApiClient.getInstance(QeWhatsnewUrls.SERVER_BASE_URL), aUrl, QeRequestMethod.POST, in,
                        new QeRequestResponseListener<String, String>()
                        {
                            @Override
                            public void onRequestResponse(int aResponseCode, String aResponseMessage, String aResponseMsg, Map<String, List<String>> aHeaders)
                            {
                                Log.i("MessageFront", QeWhatsnewUrls.SERVER_BASE_URL + aUrl + " Uploading image sucess " + aResponseMsg + " - " + aResponseMessage + " - " + aResponseCode);
                                // Double quotes are removed from the response text. For example, a
                                // body of "x.jpg" with quotes becomes x.jpg before it reaches the
                                // listener.
                                aResultListener.onSuccess(aResponseMsg.replace("\"", ""));
                            }

                            @Override
                            public void onErrorResponse(int aResponseCode, String aResponseMessage, String aResponseMsg)
                            {
                                // The message combines the full URL, the error body, the status
                                // message and the code for informational logging.
                                final String lMessage = QeWhatsnewUrls.SERVER_BASE_URL + aUrl + " Uploading image Failed " + aResponseMsg + " - " + aResponseMessage + " - " + aResponseCode;
                                Log.i("MessageFront", lMessage);

                                // Unlike the downloads, the upload has a String error body, so the
                                // body is passed to the server error log.
                                logLoadServerError("Upload file", aResponseCode, aResponseMessage, aResponseMsg);
                                // The listener receives the server's error body, not the status
                                // message that the download methods pass on.
                                aResultListener.onError(aResponseMsg);
                            }
                        }, QeCommonConsts._DefaultRequestTimeout);
        // The content type is set after the request is built but before execute, so the request is
        // sent with the JPEG type.
        lUploadSharedFileReq.setContentType(QeContentType.IMAGE_JPEG);
        lUploadSharedFileReq.execute();
    }

    private static void downloadImage(final String aImageName, QeRequestMethod aMethod, final IQeRemoteActionListener<byte[], String> aResultListener)
    {
    }
}
