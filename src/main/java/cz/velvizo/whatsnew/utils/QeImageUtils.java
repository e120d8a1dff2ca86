package cz.velvizo.whatsnew.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for picture bytes and bitmaps: decoding into an image view upright (by the JPEG Exif
 * orientation) off the UI thread, turning JPEG bytes upright, resizing, and saving a bitmap to the
 * gallery or sharing it.
 */
public class QeImageUtils {

    private static final String TAG = "QeImageUtils";

    /**
     * Decodes the bytes on a background thread, subsampled to the view's size once it has been
     * laid out, turns the bitmap by its Exif orientation and sets it on the view unless the task
     * was cancelled first. Returns the running task, or null (nothing done) for a null view or
     * data.
     */
    public static AsyncTask<Void, Void, Bitmap> setCorectlyRotatedImage(ImageView aView, final byte[] aData) {
        if (aView == null || aData == null) {
            return null;
        }
        // The view is held weakly so a running decode does not keep a closed screen alive.
        final WeakReference<ImageView> lViewRef = new WeakReference<>(aView);
        final int lWidth = aView.getWidth();
        final int lHeight = aView.getHeight();
        AsyncTask<Void, Void, Bitmap> lTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... aParams) {
                try {
                    return decodeUpright(aData, lWidth, lHeight);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Not enough memory to decode the image", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap aBitmap) {
                ImageView lView = lViewRef.get();
                if (aBitmap != null && lView != null && !isCancelled()) {
                    lView.setImageBitmap(aBitmap);
                }
            }
        };
        return lTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the JPEG turned upright by its Exif orientation. Bytes needing no turn, or that are
     * not a decodable image, come back unchanged. The result carries no Exif data, so it is not
     * turned a second time.
     */
    public static byte[] correctImageRotation(byte[] aJpeg) {
        if (aJpeg == null) {
            return null;
        }
        int lRotation = getExifRotation(aJpeg);
        if (lRotation == 0) {
            return aJpeg;
        }
        Bitmap lBitmap = BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.length);
        if (lBitmap == null) {
            return aJpeg;
        }
        ByteArrayOutputStream lStream = new ByteArrayOutputStream();
        rotate(lBitmap, lRotation).compress(Bitmap.CompressFormat.JPEG, 100, lStream);
        return lStream.toByteArray();
    }

    /**
     * Scales the bitmap to the given width keeping its aspect ratio; a width of 0 or less returns
     * the bitmap as it is.
     */
    public static Bitmap resizeBitmap(Bitmap aBitmap, int aWidth) {
        if (aWidth <= 0 || aBitmap.getWidth() == aWidth) {
            return aBitmap;
        }
        int lHeight = Math.max(1, Math.round(aBitmap.getHeight() * (float) aWidth / aBitmap.getWidth()));
        return Bitmap.createScaledBitmap(aBitmap, aWidth, lHeight, true);
    }

    /**
     * Inserts the bitmap into the gallery. A null title is replaced by a timestamped name. Returns
     * the new image's content URL, or null when it could not be saved.
     */
    public static String saveImageToGallery(Context aContext, Bitmap aBitmap, String aTitle) {
        if (aContext == null || aBitmap == null) {
            return null;
        }
        String lTitle = aTitle != null ? aTitle
                : "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            return MediaStore.Images.Media.insertImage(aContext.getContentResolver(), aBitmap, lTitle, null);
        } catch (Exception e) {
            Log.w(TAG, "Cannot save the image to the gallery", e);
            return null;
        }
    }

    /**
     * Offers the bitmap to other apps as a JPEG through the share chooser. The picture is passed
     * as a gallery content URL, since the app has no file provider for its own files.
     */
    public static void shareImage(Activity aActivity, Bitmap aBitmap) {
        String lUrl = saveImageToGallery(aActivity, aBitmap, null);
        if (lUrl == null) {
            Log.w(TAG, "Image not shared, it could not be stored");
            return;
        }
        Intent lIntent = new Intent(Intent.ACTION_SEND);
        lIntent.setType("image/jpeg");
        lIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(lUrl));
        lIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        aActivity.startActivity(Intent.createChooser(lIntent, null));
    }

    private static Bitmap decodeUpright(byte[] aData, int aWidth, int aHeight) {
        int lRotation = getExifRotation(aData);
        BitmapFactory.Options lOptions = new BitmapFactory.Options();
        lOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(aData, 0, aData.length, lOptions);
        if (lOptions.outWidth <= 0 || lOptions.outHeight <= 0) {
            return null;
        }
        // The view's sides are compared with the stored picture, so a turn of 90 or 270 swaps them.
        int lReqWidth = lRotation % 180 == 0 ? aWidth : aHeight;
        int lReqHeight = lRotation % 180 == 0 ? aHeight : aWidth;
        int lSample = 1;
        // Halve while the picture still covers the view; an unknown (0) view size keeps full size.
        while (lReqWidth > 0 && lReqHeight > 0
                && lOptions.outWidth / (lSample * 2) >= lReqWidth && lOptions.outHeight / (lSample * 2) >= lReqHeight) {
            lSample *= 2;
        }
        lOptions.inJustDecodeBounds = false;
        lOptions.inSampleSize = lSample;
        return rotate(BitmapFactory.decodeByteArray(aData, 0, aData.length, lOptions), lRotation);
    }

    /**
     * Map the Exif orientation to a rotation in degrees, as QeCameraUtils does for files. Mirrored
     * and transposed orientations, data without Exif and non-JPEG data give 0.
     */
    private static int getExifRotation(byte[] aData) {
        try {
            ExifInterface lExif = new ExifInterface(new ByteArrayInputStream(aData));
            switch (lExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read Exif orientation", e);
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap aBitmap, int aRotation) {
        if (aBitmap == null || aRotation == 0) {
            return aBitmap;
        }
        Matrix lMatrix = new Matrix();
        lMatrix.postRotate(aRotation);
        return Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), lMatrix, true);
    }
}
