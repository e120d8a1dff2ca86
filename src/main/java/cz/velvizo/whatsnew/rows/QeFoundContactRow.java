/*
 * A search result row for a user who can be added as a contact, showing name, email and photo
 * beside an add button. inflate binds the child views and wires the button. initUser must then be
 * called with the user and the adapter before any tap, because the click handler reads both. A tap
 * starts a spinning animation and calls QeContactController.addContact. Success adds the new
 * contact to the application's contact list and removes this user from the adapter, while failure
 * turns the button back on.
 */
package cz.velvizo.whatsnew.rows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.adapters.QeFoundContactsAdapter;
import cz.velvizo.whatsnew.controler.QeContactController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeUserInfo;

import java.lang.ref.WeakReference;

public class QeFoundContactRow extends LinearLayout {

    TextView tvName;
    TextView tvSubtitle;
    ImageView imgvProfileImage;
    ImageButton btnAdd;
    /**
     * Held weakly, so the row does not keep the user or the adapter alive; get() is called again
     * each time a value is used.
     */
    WeakReference<QeUserInfo> fUserInfo;
    WeakReference<QeFoundContactsAdapter> fAdapter;

    //region Initialization

    private void initControls() {
        tvName = (TextView)findViewById(R.id.row_found_contacts_name);
        tvSubtitle = (TextView)findViewById(R.id.row_found_contacts_subtitle);
        imgvProfileImage = (ImageView)findViewById(R.id.row_found_contacts_imgv_profile_image);
        btnAdd = (ImageButton) findViewById(R.id.row_found_contacts_add);
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View aView) {
                // Disabling first stops a second tap from sending a duplicate request while this
                // one is pending. Only onError turns it back on, since on success the user is
                // removed from the adapter.
                aView.setEnabled(false);
                // One full turn around the button's centre (0.5 of its own width and height) every
                // 1000 ms, repeated until cancelled.
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setRepeatMode(Animation.INFINITE);
                aView.startAnimation(rotate);

                QeContactController.addContact(fUserInfo.get().getId(), new IQeRemoteActionListener<QeContact, String>() {
                    @Override
                    public void onSuccess(QeContact aSuccessData) {
                        QeApplication.getDataContext().getContacts().add(aSuccessData);
                        fAdapter.get().remove(fUserInfo.get());

                        Toast.makeText(QeApplication.getAppContext(), R.string.authorization_request_sent, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String aErrorData) {
                        aView.setEnabled(true);
                        Toast.makeText(QeApplication.getAppContext(), R.string.error_contacts_authorization_request_sent, Toast.LENGTH_SHORT).show();
                        // Cancelling stops the endless spin started by the tap.
                        if (aView.getAnimation() != null)
                            aView.getAnimation().cancel();
                    }
                });
            }
        });
    }

    /**
     * Use this rather than the constructors, because it runs initControls, which binds the views
     * and the click handler.
     */
    public static QeFoundContactRow inflate(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        QeFoundContactRow view = (QeFoundContactRow)layoutInflater.inflate(R.layout.row_found_contacts, parent, false);
        view.initControls();

        return view;
    }

    public QeFoundContactRow(Context context) {
        this(context, null);
    }

    public QeFoundContactRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QeFoundContactRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //endregion

    public void initUser(QeUserInfo aUserInfo, QeFoundContactsAdapter aAdapter) {
        this.fUserInfo = new WeakReference<>(aUserInfo);
        this.fAdapter = new WeakReference<>(aAdapter);

        tvName.setText(fUserInfo.get().getName());
        tvSubtitle.setText(fUserInfo.get().getEmail());
        // Users without image bytes get the placeholder; otherwise the whole byte array, from
        // offset 0 to its length, is decoded as a bitmap.
        if (fUserInfo.get().getProfileImageData() == null)
            imgvProfileImage.setImageResource(R.drawable.row_question_image_nophoto);
        else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(fUserInfo.get().getProfileImageData(), 0, fUserInfo.get().getProfileImageData().length);
            imgvProfileImage.setImageBitmap(bitmap);
        }
    }
}
