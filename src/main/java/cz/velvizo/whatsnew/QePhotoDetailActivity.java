/*
 * Shows an image file, whose path comes in the FILE_LOC intent extra, in a zoomable
 * TouchImageView. A toast tells the user whether the file exists, and tapping the image closes the
 * screen.
 */
package cz.velvizo.whatsnew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cz.velvizo.whatsnew.utils.TouchImageView;

import java.io.File;

public class QePhotoDetailActivity extends QeBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is set before the base onCreate runs.
        this.setTitle("Photo detail");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        String aPath = getIntent().getStringExtra("FILE_LOC");
        Log.i("FileLOCATION", aPath);

        File aFile = new File(aPath);
        if (aFile.exists()) {
            Toast.makeText(this, getString(R.string.zooming), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.unnable_to_zoom2), Toast.LENGTH_SHORT).show();
            finish();
        }

        TouchImageView image = (TouchImageView) findViewById(R.id.zoomWebView);
        Bitmap originalBitmap = BitmapFactory.decodeFile(aPath);


        image.setImageBitmap(originalBitmap);

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
