/*
 * A contact's profile: the name and the picture, from the CONTACT_IMAGE bytes when the caller sends
 * them, else from the stored contact named by CONTACT_ID. A right swipe closes it.
 */
package cz.velvizo.whatsnew;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.utils.TouchImageView;

public class QeUserDetailActivity extends QeBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        ((TextView) findViewById(R.id.user_detail_name)).setText(getIntent().getStringExtra(QeCommonConsts.IntentShare._ContactName));

        byte[] lImage = getIntent().getByteArrayExtra(QeCommonConsts.IntentShare._ContactImage);
        String lContactId = getIntent().getStringExtra(QeCommonConsts.IntentShare._ContactId);
        // The stored contact is consulted only when no bytes came; an id the data context does not
        // know leaves lImage null.
        if (lImage == null && lContactId != null) {
            QeContact lContact = QeApplication.getDataContext().getContactByID(lContactId);
            lImage = lContact != null ? lContact.getProfileImageData() : null;
        }
        TouchImageView lImageView = (TouchImageView) findViewById(R.id.user_detail_image);
        if (lImage != null) {
            // Decodes the whole byte array at its stored size on the UI thread.
            lImageView.setImageBitmap(BitmapFactory.decodeByteArray(lImage, 0, lImage.length));
        } else {
            // Placeholder used when neither the Intent nor the stored contact supplies bytes.
            lImageView.setImageResource(R.drawable.profile_nophoto);
        }

        // The root is not a list, so the listener consumes its touches and a right swipe returns
        // to the caller.
        findViewById(R.id.user_detail_root).setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                finish();
            }
        });
    }
}
