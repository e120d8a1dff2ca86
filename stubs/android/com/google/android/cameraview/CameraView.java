// Stand-in for the camera library's CameraView (com.google.android.cameraview), which is not
// available as an artifact, and a camera cannot be had here anyway. It is an empty FrameLayout
// that keeps the facing and flash settings. Once started, takePicture hands every callback a plain
// JPEG of the view's size (640x480 before layout): a solid colour that differs between the front
// and back lens, delivered on the main thread.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_AUTO = 3;

    /** Colours of the pictures "taken" by the back and the front lens. */
    private static final int BACK_COLOR = Color.rgb(0x30, 0x60, 0xA0);
    private static final int FRONT_COLOR = Color.rgb(0xA0, 0x60, 0x30);

    public abstract static class Callback {
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> fCallbacks = new ArrayList<>();
    private final Handler fMainHandler = new Handler(Looper.getMainLooper());
    private int fFacing = FACING_BACK;
    private int fFlash = FLASH_AUTO;
    private boolean fStarted;

    public CameraView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    public void addCallback(Callback aCallback) {
        fCallbacks.add(aCallback);
    }

    public void setFacing(int aFacing) {
        fFacing = aFacing;
        if (fStarted) {
            setBackgroundColor(color());
        }
    }

    public int getFacing() {
        return fFacing;
    }

    /** Kept only; the stand-in's pictures do not depend on it. */
    public void setFlash(int aFlash) {
        fFlash = aFlash;
    }

    /** "Opens the camera": the view shows the lens colour as its preview. */
    public void start() {
        fStarted = true;
        setBackgroundColor(color());
    }

    public void stop() {
        fStarted = false;
        setBackgroundColor(Color.BLACK);
    }

    /** Does nothing unless started, like a camera that is not open. */
    public void takePicture() {
        if (!fStarted) {
            return;
        }
        int lWidth = getWidth() > 0 ? getWidth() : 640;
        int lHeight = getHeight() > 0 ? getHeight() : 480;
        Bitmap lBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
        lBitmap.eraseColor(color());
        ByteArrayOutputStream lStream = new ByteArrayOutputStream();
        lBitmap.compress(Bitmap.CompressFormat.JPEG, 90, lStream);
        lBitmap.recycle();
        final byte[] lData = lStream.toByteArray();
        fMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback lCallback : new ArrayList<>(fCallbacks)) {
                    lCallback.onPictureTaken(CameraView.this, lData);
                }
            }
        });
    }

    private int color() {
        return fFacing == FACING_FRONT ? FRONT_COLOR : BACK_COLOR;
    }
}
