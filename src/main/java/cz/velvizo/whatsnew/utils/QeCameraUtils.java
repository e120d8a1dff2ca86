/*
 * Launches camera and crop requests from a host activity and turns their results into bitmaps; it
 * also creates image files and resizes, rotates and writes stored images. startBasicCameraActivity
 * creates a file Uri and requests CAMERA_CAPTURE with that output file, or requests
 * CAMERA_THUMBNAIL_CAPTURE without one. The host passes each activity result to processResult. A
 * full capture or a SELECT_PHOTO pick goes to performCrop, which asks for CROP_PIC into a second
 * new file, and that crop result is then loaded as the returned bitmap. The two Uri fields carry
 * state between a request and its result, so the same instance must start a request and process
 * its result.
 */
package cz.velvizo.whatsnew.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cz.velvizo.whatsnew.QeSettingsActivity;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeConversation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Instances need the host activity to start requests; the static helpers work without an instance.
 */
public class QeCameraUtils
    {
    /**
     * processResult tells results apart by these codes; if QeSettingsActivity.SELECT_PHOTO
     * equalled CAMERA_THUMBNAIL_CAPTURE, the thumbnail branch would take it because it is tested
     * first.
     */
    public static final int CAMERA_CAPTURE = 1;
    public static final int CAMERA_THUMBNAIL_CAPTURE = 2;
    public static final int CROP_PIC = 3;

    /**
     * Set by startBasicCameraActivity to the camera's output file or by processResult to a gallery
     * Uri; performCrop reads it as crop input, and getFullPath needs it to be set.
     */
    private Uri fCapturedFileImage = null;
    /**
     * Set by performCrop to the crop output file and read when the CROP_PIC result arrives.
     */
    private Uri fCroppedImage;
    private Activity fFromActivity;

    public QeCameraUtils(Activity fromActivity)
        {
        this.fFromActivity = fromActivity;
        }

    /**
     * Sends the image in fCapturedFileImage to a crop activity for a square crop; the result
     * returns later to processResult under CROP_PIC, and a device without a crop activity gets a
     * toast instead.
     */
    private void performCrop()
        {
        try
            {
                Log.i("Debug", "Crop image");
                //call the standard crop action intent (the user device may not support it)

                fCroppedImage = createInternalImageFileUri(null);

                // A new output file is made for each crop, so earlier crops are not overwritten.
                Intent cropIntent = new Intent("com.android.camera.action.CROP");

                // Input is either the camera's full-size file or the content Uri picked from the
                // gallery.
                cropIntent.setDataAndType(fCapturedFileImage, "image/*");
                // set crop properties
                cropIntent.putExtra("crop", "true");
                // indicate aspect of desired crop
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                // indicate output X and Y
                cropIntent.putExtra("outputX", 512);
                cropIntent.putExtra("outputY", 512);
                // don't return the bitmap in the result intent, write it to the output file
                cropIntent.putExtra("return-data", false);

                // If no output file could be made, fCroppedImage is null here and processResult
                // skips loading on CROP_PIC.
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fCroppedImage);
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                fFromActivity.startActivityForResult(cropIntent, CROP_PIC);

            }
            catch(ActivityNotFoundException anfe)

            {
            Log.i("Debug", "Crop image ERROR");
            //display an error message
            Toast toast = Toast.makeText(fFromActivity, R.string.camera_utils_crop_error, Toast.LENGTH_SHORT);
            toast.show();
            }


        }

    /**
     * Selects the file prefix and extension in createMediaFile.
     */
    public static enum MediaType
        {
        IMAGE, VIDEO
        }

    /**
     * A null file from createMediaFile is passed on as a null Uri.
     */
    public static Uri createMediaFileUri(MediaType type)
        {
        File file = createMediaFile(type);
        return file != null ? Uri.fromFile(file) : null;
        }

    /**
     * Uses 800 as the default longest side.
     */
    public static Bitmap getResizedRotatedBitmapFromFile(String image)
        {
        return getResizedRotatedBitmapFromFile(image, 800);
        }

    /**
     * Loads the named file from the TMP_LOCATIONS directory, scales it so its longer side is at
     * most size, then rotates it upright from its EXIF orientation; for example, a 1600x1200 image
     * with ROTATE_90 and size 800 becomes 800x600, then 600x800.
     */
    public static Bitmap getResizedRotatedBitmapFromFile(String image, int size)
        {
        File sd = new File(android.os.Environment.getExternalStorageDirectory() + QeConversation.TMP_LOCATIONS);
        System.out.println(sd.getPath());
        // mkdirs returns false when the directory already exists, so its result is ignored.
        sd.mkdirs();
        File dest = new File(sd, image);
        ExifInterface exif = null;

        try
            {
            // If EXIF cannot be read, exif stays null and the image is treated as unrotated.
            exif = new ExifInterface(dest.getAbsolutePath());
            }
        catch(IOException e)
            {
            e.printStackTrace();
            }

        // Now read the orientation value using the method of ExifInterface
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        if(exif != null)
            {
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        // Map the Exif read configuration to a rotation in degrees
        int rotationAngle = 0;
        // Only the three plain rotations map to angles; mirrored orientations and unknown values
        // leave the angle at 0.
        switch(exifOrientation)
            {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
            }
        Log.i("ROTATION", "Resolved rotation " + rotationAngle);

        // decodeFile returns null for a missing or unreadable file, and null is then returned.
        Bitmap full = BitmapFactory.decodeFile(dest.getAbsolutePath());
        if(full == null)
            {
            return null;
            }

        int width = full.getWidth();
        int height = full.getHeight();
        // Images already within size are only rotated, not scaled.
        if(width > size || height > size)
            {
            // The ratio decides which side is longer; for 1200x1600 and size 800 it is 0.75, so
            // width becomes 600 and height 800; a square gives ratio 1 and takes the else branch
            // with both sides at size.
            float ratio = ((float) width / (float) height);
            // fit the longer side into size, keeping the aspect ratio
            if(ratio > 1)
                {
                // intValue truncates, so 1000x333 at size 800 gives ratio about 3.003 and height
                // 266.
                height = Double.valueOf(size / ratio).intValue();
                width = size;
                }
            else
                {
                width = Double.valueOf(size * ratio).intValue();
                height = size;
                }
            full = Bitmap.createScaledBitmap(full, width, height, true);
            }

        Matrix matrix = new Matrix();

        matrix.postRotate(rotationAngle);

        // A 0-degree angle keeps the image as scaled; filtering smooths rotated pixels.
        return Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), matrix, true);
        }

    /**
     * Writes the bytes to the named file in the same TMP_LOCATIONS directory that
     * getResizedRotatedBitmapFromFile reads, replacing any existing file; write errors are logged,
     * not thrown.
     */
    public static void saveByteImageToFile(byte[] imageData, String image)
        {
        File sd = new File(android.os.Environment.getExternalStorageDirectory() + QeConversation.TMP_LOCATIONS);
        System.out.println(sd.getPath());
        sd.mkdirs();
        File dest = new File(sd, image);
        OutputStream imageFileOS = null;
        try
            {
            try
                {
                imageFileOS = new FileOutputStream(dest);
                imageFileOS.write(imageData);
                imageFileOS.close();
                }
            catch(IOException e)
                {
                Log.w("Error", "Cannot write to " + dest, e);
                }
            }
        finally
            {
            // Closes the stream when write threw before the close in the try; closing an already
            // closed FileOutputStream has no effect.
            if(imageFileOS != null)
                {
                try
                    {
                    imageFileOS.close();
                    }
                catch(IOException e)
                    {
                    // Do nothing...
                    }
                }
            }
        }

    /**
     * Creates an empty file in the public Pictures directory's WutchUupto folder, named from the
     * current second plus random digits added by createTempFile, so two calls in the same second
     * still get different names.
     */
    public static File createMediaFile(MediaType type)
        {
        // Returns null when the directory cannot be created, and createMediaFileUri then returns
        // null too.
        File mediaStorageDir =
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WutchUupto");

        // The existence check comes first because mkdirs returns false for a directory that
        // already exists.
        if(!mediaStorageDir.exists())
            {
            if(!mediaStorageDir.mkdirs())
                {
                Log.d("CameraUtils", "failed to create directory");
                return null;
                }
            }

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        try
            {
            switch(type)
                {
                case IMAGE:
                    mediaFile = File.createTempFile("IMG_" + timeStamp, ".jpg", mediaStorageDir);
                    break;
                case VIDEO:
                    mediaFile = File.createTempFile("VID" + timeStamp, ".mp4", mediaStorageDir);
                    break;
                default:
                    return null;
                }

            }
        catch(IOException e)
            {
            // After this failure mediaFile is still null, so null is returned.
            Log.d("CameraUtils", "failed to create temporary file");
            }
        return mediaFile;
        }

    /**
     * A null file from createInternalImageFile is passed on as a null Uri.
     */
    public static Uri createInternalImageFileUri(String targetName)
        {
        File file = createInternalImageFile(targetName);
        return file != null ? Uri.fromFile(file) : null;
        }

    /**
     * Creates an empty .jpg file in the FullImage folder at the external storage root; targetName
     * becomes only the prefix, since createTempFile adds digits, and it must be at least three
     * characters or createTempFile throws IllegalArgumentException, which is not caught here.
     */
    public static File createInternalImageFile(String targetName)
        {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "FullImage");
        if(!mediaStorageDir.exists())
            {
            if(!mediaStorageDir.mkdirs())
                {
                Log.d("CameraUtils", "failed to create directory");
                return null;
                }
            }

        String name = targetName;
        // Without a target name the prefix is IMG_ plus a yyyyMMdd_HHmmss timestamp.
        if(name == null)
            {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            name = "IMG_" + timeStamp;
            }
        File mediaFile = null;
        try
            {
            // On failure the null file is returned, and createInternalImageFileUri then returns
            // a null Uri.
            mediaFile = File.createTempFile(name, ".jpg", mediaStorageDir);
            }
        catch(IOException e)
            {
            Log.d("CameraUtils", "failed to create temporary file");
            }
        return mediaFile;
        }

    /**
     * Starts the camera, asking for a full-size file when one can be created and otherwise for a
     * thumbnail only.
     */
    public void startBasicCameraActivity()
        {
        try
            {

            // Create image capture intent for mediastore

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Checks that a camera activity exists before creating a file; when none resolves,
                // the thumbnail request is still sent, and an ActivityNotFoundException from it
                // shows the toast.
                if(intent.resolveActivity(fFromActivity.getPackageManager()) != null)
                    {
                    // The file is created before launch so the camera writes the full image there,
                    // and the Uri is kept for the later crop.
                    fCapturedFileImage = createInternalImageFileUri(null);
                    if (fCapturedFileImage != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fCapturedFileImage);
                        fFromActivity.startActivityForResult(intent, QeCameraUtils.CAMERA_CAPTURE);
                    }
                    else
                        fFromActivity.startActivityForResult(intent, QeCameraUtils.CAMERA_THUMBNAIL_CAPTURE);
                }
                else
                    fFromActivity.startActivityForResult(intent, QeCameraUtils.CAMERA_THUMBNAIL_CAPTURE);

            }
        catch(ActivityNotFoundException anfe)
            {
            // display an error message
            Toast toast = Toast.makeText(fFromActivity, R.string.answer_device_not_support_crop, Toast.LENGTH_SHORT);
            toast.show();
            }
        }

    /**
     * Handle general intent results
     *
     * @return the cropped bitmap once cropping has finished, or the thumbnail of a thumbnail
     * capture, otherwise null
     */
    public Bitmap processResult(int requestCode, int resultCode, Intent data)
        {
            // Results with other codes, and results not RESULT_OK, return null, as do gallery and
            // capture results whose bitmap arrives only later under CROP_PIC.
            Log.i("Debug", "process result");
            // Request code SELECT_PHOTO (a gallery pick) returns a data Uri, which is cropped; a thumbnail
            // capture returns only a small bitmap, which is used as it is.
            if(requestCode == QeCameraUtils.CAMERA_THUMBNAIL_CAPTURE
                    || requestCode == QeCameraUtils.CAMERA_CAPTURE
                    || requestCode == QeCameraUtils.CROP_PIC
                    || requestCode == QeSettingsActivity.SELECT_PHOTO)
            {


                // Any non-OK result goes to the else branch, which deletes the captured file.
                if(resultCode == Activity.RESULT_OK)
                    {

                        if (requestCode == CAMERA_THUMBNAIL_CAPTURE)
                        {
                            // A thumbnail capture has no output file of its own; the camera puts
                            // the thumbnail in the "data" extra.
                            return data != null ? (Bitmap) data.getParcelableExtra("data") : null;
                        }
                        else if (requestCode == QeSettingsActivity.SELECT_PHOTO)
                        {
                            // The gallery Uri replaces any earlier captured file as the crop
                            // input.
                            fCapturedFileImage = data.getData();
                            performCrop();
                        }
                        else if (requestCode == CROP_PIC)
                        {
                            // fCroppedImage is null when performCrop could not create its output
                            // file.
                            if (fCroppedImage != null)
                            {
                                Bitmap result;
                                try {
                                    Log.i("Debug", "Returning cropped image");
                                    // Reads the cropped file through the ContentResolver; if this
                                    // gives null, the stream is decoded directly.
                                    result = MediaStore.Images.Media.getBitmap(fFromActivity.getContentResolver(), fCroppedImage);
                                    if (result == null) {
                                        Log.i("Debug", "Failed to load from mediastore");
                                        // try-with-resources closes the stream even if decoding
                                        // fails.
                                        try (InputStream in = fFromActivity.getContentResolver().openInputStream(fCroppedImage)) {
                                            result = BitmapFactory.decodeStream(in, null, null);
                                        }
                                    }
                                    return result;
                                } catch (IOException e) {
                                    // After an IOException, execution falls through to return
                                    // null.
                                    e.printStackTrace();
                                }
                            }
                        }
                            else if (requestCode == CAMERA_CAPTURE)
                            {
                                // The full image is already in fCapturedFileImage, so it goes to
                                // cropping, and null is returned until CROP_PIC arrives.
                                performCrop();

                            }


                    }
                else
                    {
                        // Deletes the file at fCapturedFileImage's path for any failed or
                        // cancelled request, including a cancelled crop, while the crop output
                        // file is left in place.
                        if (fCapturedFileImage != null)
                            new File(fCapturedFileImage.getPath()).delete();
                    }
            }
        return null;
        }

    public String getFullPath()
    {
        // Returns the path part of the captured or picked Uri, which for a file Uri is the file
        // system path.
        return fCapturedFileImage.getPath();
    }


    }
