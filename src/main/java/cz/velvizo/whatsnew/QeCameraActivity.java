/*
 * Full-screen camera that saves one photo and returns its file name to the caller. The caller's
 * "request_code" extra picks the lens and a fixed temporary file name, and "flash_mode" picks auto
 * or off flash; an unknown code closes the screen. The capture button calls
 * CameraView.takePicture. Its callback writes the bytes under mFilename and finishes with
 * RESULT_OK and a "filename" extra. The camera is started in onResume and stopped in onPause, and
 * the phase helpers swap a preview image and confirm button against the capture button.
 */
package cz.velvizo.whatsnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;

import cz.velvizo.whatsnew.utils.QeCameraUtils;
import cz.velvizo.whatsnew.utils.TouchImageView;

public class QeCameraActivity extends Activity {

    private static final String TAG = "QeCameraActivity";

    private static final int PHASE_TAKE_PHOTO = 1;
    private static final int PHASE_CONFIRM_PHOTO = 2;

    private CameraView mCamera;
    private Button mCaptureButton;
    private ImageButton mConfirmButton;
    private TouchImageView mImage;
    /**
     * Target file name, chosen from the request code in onCreate before any picture can be taken.
     */
    private String mFilename = "";
    private boolean readyToFinish = false;
    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ctx = this;

        // A missing extra gives -1, which falls into the default branch and ends the activity.
        int requestedCamera = getIntent().getIntExtra("request_code", -1);
        int flashMode = getIntent().getIntExtra("flash_mode", 0);
        // listener pro vyfocení
        mCamera = (CameraView) findViewById(R.id.camera);
        mCamera.addCallback(new CameraView.Callback() {

            @Override
            public void onPictureTaken(CameraView camera, byte[] data) {
                super.onPictureTaken(camera, data);

                // Always writes to the fixed name picked in onCreate, so each new shot from the
                // same lens overwrites the previous file.
                QeCameraUtils.saveByteImageToFile(data, mFilename);

                //Posli výsledek
                Intent intent = new Intent();
                intent.putExtra("filename", mFilename);
                setResult(RESULT_OK, intent);
                finish();
            }

        });

        // Obrazek
        mImage = (TouchImageView) findViewById(R.id.camera_image);

        // Tlačítko potvrzení, nastaví výsledek a zastaví kameru
        mConfirmButton = (ImageButton) findViewById(R.id.btn_confirm);
        // Sets the same result as a capture without taking a new picture, then stops the camera
        // instead of finishing.
        mConfirmButton.setOnClickListener((view)->{
            Intent intent = new Intent();
            intent.putExtra("filename", mFilename);
            setResult(RESULT_OK, intent);
            readyToFinish = true;
            mCamera.stop();
        });


        // Vybrání nastavení
        switch (requestedCamera) {
            // _CAMERA_CAPTURE selects the front lens and tmpfront.jpg, while
            // _CAMERA_THUMBNAIL_CAPTURE selects the back lens and tmpback.jpg.
            case QeCommonConsts.ActivityRequestCodes._CAMERA_CAPTURE:
                mCamera.setFacing(CameraView.FACING_FRONT);
                mFilename = "tmpfront.jpg";
                break;

            case QeCommonConsts.ActivityRequestCodes._CAMERA_THUMBNAIL_CAPTURE:
                mCamera.setFacing(CameraView.FACING_BACK);
                mFilename = "tmpback.jpg";
                break;

            default:
                mFilename = "err.jpg";
                Log.e(TAG, "Camera activity started with unknown request code");
                // finish() does not return from onCreate, so the flash and buttons below are still
                // set up before the activity closes.
                finish();
        }

        // Only the value 1 gives auto flash; any other value, including the default 0, turns flash
        // off.
        if (flashMode == 1) {
            mCamera.setFlash(CameraView.FLASH_AUTO);
        } else {
            mCamera.setFlash(CameraView.FLASH_OFF);
        }

        // Tlačítko pro vyfocení
        mCaptureButton = (Button) findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              mCamera.takePicture();
            }
        });

        // Tlačítko zrušení -> tj. vrátí zpět
        ((ImageButton) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
    }


    @Override
    protected void onPause() {
        // Stopped before super.onPause so the camera is released whenever the screen leaves the
        // foreground; onResume starts it again.
        mCamera.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera.start();
    }

    /**
     * The phase is read from the image view: GONE means taking a photo, while VISIBLE or INVISIBLE
     * means confirming one.
     */
    protected int getCurrentPhase() {
        if (mImage.getVisibility() == View.GONE) {
            return PHASE_TAKE_PHOTO;
        } else {
            return PHASE_CONFIRM_PHOTO;
        }
    }

    /**
     * Values other than the two phase constants leave every view unchanged.
     */
    protected void switchPhase(int newPhase) {
        if (newPhase == PHASE_CONFIRM_PHOTO) {
            mImage.setVisibility(View.VISIBLE);
            mConfirmButton.setVisibility(View.VISIBLE);
            mCaptureButton.setVisibility(View.INVISIBLE);
        } else if (newPhase == PHASE_TAKE_PHOTO) {
            mImage.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
            mCaptureButton.setVisibility(View.VISIBLE);
        }
    }
}
