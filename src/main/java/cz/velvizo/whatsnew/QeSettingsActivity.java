/*
 * Hosts three switchable panels (account settings, adding contacts, and a news list), chosen by
 * tapping header strips, while a right swipe on most views closes the screen. onCreate fills the
 * name, email and picture from the shared QeLocalUser singleton and subscribes to its changes;
 * onDestroy unsubscribes. It restores the radio choices and opens the tab named by the GO_TO_TAB
 * extra, or add contact by default. A new profile picture comes from the camera or gallery,
 * returns through onActivityResult, is uploaded, then stored on the user and saved. Logout wipes
 * local media and the app data directory before ending the process.
 */
package cz.velvizo.whatsnew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.model.QeObservableClass;
import cz.velvizo.whatsnew.rows.QeNewsImageTextRow;
import cz.velvizo.whatsnew.utils.QeCameraUtils;
import cz.velvizo.whatsnew.utils.QeReviewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * activity for setting the app
 */
public class QeSettingsActivity extends QeBaseActivity {
	private ImageButton btnProfilePictureChange;
	private Button btnChangePass;
	private Button btnLogout;
	private TextView tvName;
	private TextView tvEmail;

	/**
	 * Each choice in the picture dialog replaces this with a fresh instance; onActivityResult and
	 * onRequestPermissionsResult both use whichever instance is current at that moment.
	 */
	private QeCameraUtils fCaptureImageUtils = new QeCameraUtils(this);
	/**
	 * Request code for the gallery pick; onActivityResult hands it to processResult just like the
	 * camera's code.
	 */
	public static final int SELECT_PHOTO = 11;

	private ImageView imgvSettings;
	private ImageView imgvAddContact;
	private ImageView imgvNews;
	private RadioGroup rgPhotoViewing;
	private RadioButton rbSplitscreen;
	private RadioButton rbTurningPage;
	private RadioGroup rgContactSort;
	private RadioButton rbAlphabetical;
	private RadioButton rbLastInteraction;
	private TextView tvAddContactFirstLine;
	private TextView tvAddContactSecondLine;
	private TextView tvSettingsFirstLine;
	private TextView tvNewsFirstLine;
	private TextView tvNewsSecondLine;
	private RelativeLayout rlSettingsSwitch;
	private RelativeLayout rlAddContactSwitch;
	private RelativeLayout rlNewsSwitch;

	private ListView sWNewsTab;
	private ScrollView llSettingsTab;
	private LinearLayout llAddContactTab;
	private RelativeLayout btnFindFriends;
	private RelativeLayout btnSearchByName;
	ListView lWNews;
	
	/**
	 * Parallel arrays indexed by list position, each one slot longer than the news entries so the
	 * last slot can hold the feedback row.
	 */
	String[] newsTitle;
	String[] newsText;
	String[] newsType;
	private int[] newsImage;

	LinearLayout fullLayout;
	TextView fullTitle;
	TextView fullText;
	ImageView iWFullImage;

	private ProgressBar pbUploadProfile;
	private RoundedImageView imgvProfile;

	/**
	 * Intent extra key whose value should be one of the TAB_ constants; switchTabs shows the
	 * settings tab for any other string.
	 */
	public static final String GO_TO_TAB = "go_to_tab";
	public static final String TAB_SETTINGS = "settings";
	public static final String TAB_ADD_CONTACT = "add_contact";
	public static final String TAB_NEWS = "news";

	private static final String TAG = "QeSettingsActivity";
	Context ctx;
	/**
	 * Shown in the footer, for example as "VERSION 2.9.20 (94)".
	 */
	public int versionCode = 94;
	public String versionName = "2.9.20";

	private JSONArray newsJSONArray = new JSONArray();

	/**
	 * Starts as add contact; the extra in onCreate and the header taps overwrite it.
	 */
	private String fActiveTab = TAB_ADD_CONTACT;
	/**
	 * Kept in a field so onDestroy can remove exactly the instance that was added.
	 */
	private QeObservableClass.IQeValueChangedListener fUserListener;

	/**
	 * Request code for the camera permission, matched in onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// The same view id is also bound to sWNewsTab in initializeControls; switchTabs toggles it
		// through sWNewsTab and fillList fills it through lWNews.
		lWNews = (ListView)findViewById(R.id.tab_news);

		// Must run before the fields below are used; tvEmail is the exception and is looked up
		// further down.
		initializeControls();

		getSupportActionBar().show();

		final QeLocalUser mUser = QeLocalUser.getInstance();
		tvName.setText(mUser.getName());
		// Stored so the dialog builders, permission request and news listeners inside anonymous
		// classes get the activity as their context.
		ctx = this;

		// Refreshes both text views when the singleton reports a change to its name or email
		// property.
		mUser.addListener(fUserListener = new QeObservableClass.IQeValueChangedListener() {
			@Override
            public void onValueChanged(QeObservableClass obj, String property) {

                if (property == "name" || property == "email") {
					tvName.setText(mUser.getName());
					tvEmail.setText(mUser.getEmail());
                }
            }
		});


		// Decodes the stored image bytes; a null or zero-length array falls back to the
		// placeholder drawable.
		if (mUser.getProfileImageData() != null && mUser.getProfileImageData().length != 0) {
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(mUser.getProfileImageData(), 0, mUser.getProfileImageData().length);
			imgvProfile.setImageBitmap(imageBitmap);
		} else {
			imgvProfile.setImageResource(R.drawable.profile_nophoto);
		}

		TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
		versionTextView.setText("VERSION " + versionName + " (" + versionCode + ")");
		
		tvEmail = (TextView) findViewById(R.id.settings_email);
		tvEmail.setText(mUser.getEmail());
		// Same pattern as the other OnSwipeTouchListener uses: a tap opens a follow-up screen and
		// a right swipe finishes this activity.
		tvEmail.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				Intent intent = new Intent(QeSettingsActivity.this, QeChangeEmailActivity.class);
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});

		//V případě kliknutí na verzi aplikace v databazi vyskoci alert s informaci jak velka data v databazi jsou (v kB)
        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File database = getDatabasePath("Wutchudoin");
                    // Bytes divided by 1000 with integer division, so a 2,500-byte file is
                    // reported as 2 kB and anything under 1000 bytes as 0 kB.
                    long  size = database.length();
					size = size/1000;
                    AlertDialog db = new AlertDialog.Builder(QeSettingsActivity.this).create();
                    db.setTitle("Information");
                    db.setMessage("Actual Database size is " + size + " kB");
                    db.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    db.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

		// The change listeners were registered in initializeControls, so setChecked here also
		// fires them and writes the same value back to the user. Any enum value other than these
		// two throws.
		switch (QeLocalUser.getInstance().getPhotoViewingOption()) {
			case SplitScreen:
				rbSplitscreen.setChecked(true);
				break;
			case TurningPage:
				rbTurningPage.setChecked(true);
				break;
			default:
				throw new UnsupportedOperationException();
		}

		switch (QeLocalUser.getInstance().getContactsSort()) {
			case Alphabet:
				rbAlphabetical.setChecked(true);
				break;
			case LastInteraction:
				rbLastInteraction.setChecked(true);
				break;
			default:
				throw new UnsupportedOperationException();
		}

		// Without the extra, the field keeps its add-contact default.
		if (getIntent().hasExtra(GO_TO_TAB)) {
			fActiveTab = getIntent().getStringExtra(GO_TO_TAB);
		}
		switchTabs(fActiveTab);

		//=========== Settings navbar buttons ===================
        //=========== settings button
		rlSettingsSwitch.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				fActiveTab = TAB_SETTINGS;
				switchTabs(fActiveTab);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
//		==================== add contact button
		rlAddContactSwitch.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				fActiveTab = TAB_ADD_CONTACT;
				switchTabs(fActiveTab);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		//=========== news button
		rlNewsSwitch.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				fActiveTab = TAB_NEWS;
				switchTabs(fActiveTab);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
 //swipe over layouts
		LinearLayout settingsLayout = (LinearLayout)findViewById(R.id.settingsLayout);
		settingsLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				finish();
			}
		});

		ScrollView tabSettings = (ScrollView) findViewById(R.id.tab_settings);
		tabSettings.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				finish();
			}
		});

//=============  settings buttons listeners
		btnProfilePictureChange.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				// Item order must match the which values 0, 1 and 2 handled below.
				final CharSequence[] pictureSources = new CharSequence[]{
						getString(R.string.choose_picture_camera),
						getString(R.string.choose_picture_gallery),
						getString(R.string.choose_picture_cancel)
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.choose_picture_title));
				builder.setItems(pictureSources, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fCaptureImageUtils = new QeCameraUtils(QeSettingsActivity.this);
						switch (which) {
							case 0:
								// Without the camera permission, only the request is made and the
								// dialog stays open; the camera is then started from
								// onRequestPermissionsResult if the user grants it.
								if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
										!= PackageManager.PERMISSION_GRANTED) {

									ActivityCompat.requestPermissions((Activity)ctx,
											new String[]{Manifest.permission.CAMERA},
											MY_PERMISSIONS_REQUEST_CAMERA);
								} else {
									dialog.dismiss();
									fCaptureImageUtils.startBasicCameraActivity();
								}

								break;
							case 1:
								dialog.dismiss();
								// ACTION_PICK restricted to image MIME types; the chosen image
								// comes back to onActivityResult under SELECT_PHOTO.
								Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
								photoPickerIntent.setType("image/*");
								startActivityForResult(photoPickerIntent, SELECT_PHOTO);
								break;
							case 2:
								dialog.dismiss();
								break;
						}
					}
				});
				builder.show();
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		
		btnChangePass.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				Intent intent = new Intent(QeSettingsActivity.this, QeChangePassActivity.class);
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		
		btnLogout.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				// Confirming removes local data and then terminates the process with exit code 0;
				// cancelling only closes the dialog.
				final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.logout_title));
				builder.setMessage(getString(R.string.logout_desc));
				builder.setPositiveButton(getString(R.string.logout_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearApplicationData();
						System.exit(0);
					}
				});

				builder.setNegativeButton(getString(R.string.logout_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		
		tvName.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				Intent intent = new Intent(QeSettingsActivity.this, QeChangeNameActivity.class);
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		// Opens the address book screen, while the search-by-name strip below opens contact
		// search; both also close on a right swipe.
		btnFindFriends.setOnTouchListener(new OnSwipeTouchListener(this){
			@Override
			public void onClick() {
				Intent intent = new Intent(QeSettingsActivity.this, QeAddressBookActivity.class);
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
		btnSearchByName.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onClick() {
				Intent intent = new Intent(QeSettingsActivity.this, QeContactSearchActivity.class);
				startActivity(intent);
			}

			@Override
			public void onSwipeRight() {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the singleton would keep a reference to this destroyed activity and keep
		// writing into its views.
		QeLocalUser.getInstance().removeListener(fUserListener);
	}

	//==================== Initialize controls ==================================
	private void initializeControls() {
		rgPhotoViewing = (RadioGroup) findViewById(R.id.photo_viewing);
		rbSplitscreen = (RadioButton) findViewById(R.id.photo_viewing_splitscreen);
		rbTurningPage = (RadioButton) findViewById(R.id.photo_viewing_turning_page);

		rgContactSort = (RadioGroup) findViewById(R.id.settings_order_by);
		rbAlphabetical = (RadioButton) findViewById(R.id.settings_order_by_alphabet);
		rbLastInteraction = (RadioButton) findViewById(R.id.settings_order_by_last_interaction);

		llSettingsTab = (ScrollView) findViewById(R.id.tab_settings);
		sWNewsTab = (ListView) findViewById(R.id.tab_news);
		llAddContactTab = (LinearLayout) findViewById(R.id.tab_add_contact);
		imgvSettings = (ImageView) findViewById(R.id.settings_tab_image);
		imgvAddContact = (ImageView) findViewById(R.id.add_contact_image);
		imgvNews = (ImageView) findViewById(R.id.news_tab_image);
		tvAddContactFirstLine = (TextView) findViewById(R.id.add_contact_firstline);
		tvAddContactSecondLine = (TextView) findViewById(R.id.add_contact_secondline);
		tvSettingsFirstLine = (TextView) findViewById(R.id.settings_tab_firstline);
		tvSettingsFirstLine.setSelected(true);
		tvNewsFirstLine = (TextView) findViewById(R.id.news_tab_firstline);
		tvNewsSecondLine = (TextView) findViewById(R.id.news_tab_secondline);
		rlSettingsSwitch = (RelativeLayout) findViewById(R.id.tab_settings_switch);
		rlAddContactSwitch = (RelativeLayout) findViewById(R.id.tab_add_contact_switch);
		rlNewsSwitch = (RelativeLayout) findViewById(R.id.tab_news_switch);
		btnFindFriends = (RelativeLayout) findViewById(R.id.settings_find_friends);
		btnSearchByName = (RelativeLayout) findViewById(R.id.settings_search_by_name);

		fullLayout = (LinearLayout) findViewById(R.id.fullLayout);
		fullTitle = (TextView) findViewById(R.id.twFullTitle);
		iWFullImage = (ImageView)findViewById(R.id.iWFullImage);
		fullText = (TextView) findViewById(R.id.twFullText);

		// Each label is two lines: the first is sized 18 dip and the second 10 dip, joined by a
		// newline.
		SpannableString ss1=  new SpannableString(getString(R.string.settings_search_by_name_1));
		ss1.setSpan(new AbsoluteSizeSpan(18,true), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString ss2 =  new SpannableString(getString(R.string.settings_search_by_name_2));
		ss2.setSpan(new AbsoluteSizeSpan(10,true), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tv_search_by_name = (TextView)findViewById(R.id.settings_tv_search_by_name);
		tv_search_by_name.setText(TextUtils.concat(ss1, "\n", ss2));

		SpannableString ss3=  new SpannableString(getString(R.string.settings_find_friends_1));
		ss3.setSpan(new AbsoluteSizeSpan(18,true), 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString ss4 =  new SpannableString(getString(R.string.settings_find_friends_2));
		ss4.setSpan(new AbsoluteSizeSpan(10,true), 0, ss4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tvFindFriends = (TextView)findViewById(R.id.settings_tv_find_firends);
		tvFindFriends.setText(TextUtils.concat(ss3, "\n", ss4));

		btnProfilePictureChange = (ImageButton) findViewById(R.id.settings_profile_picture_change);
		btnChangePass = (Button) findViewById(R.id.settings_change_pass);
		btnLogout = (Button) findViewById(R.id.settings_logout);
		tvName = (TextView) findViewById(R.id.settings_name);
		imgvProfile = (RoundedImageView) findViewById(R.id.settings_profile_picture);
		pbUploadProfile = (ProgressBar) findViewById(R.id.settings_pb_upload_profile);

		// The checked id is read from the group; ids matching neither button, such as -1 when the
		// group is cleared, change nothing.
		rgContactSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
					case R.id.settings_order_by_alphabet:
						QeLocalUser.getInstance().setContactsSort(QeContactsSort.Alphabet);
						break;
					case R.id.settings_order_by_last_interaction:
						QeLocalUser.getInstance().setContactsSort(QeContactsSort.LastInteraction);
						break;
				}
			}
		});

		rgPhotoViewing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
					case R.id.photo_viewing_splitscreen:
						QeLocalUser.getInstance().setPhotoViewingOption(QePhotoViewingOptions.SplitScreen);
						break;
					case R.id.photo_viewing_turning_page:
						QeLocalUser.getInstance().setPhotoViewingOption(QePhotoViewingOptions.TurningPage);
						break;
				}
			}
		});
	}

	//================== Resul from taking photo from gallery or take new photo =====================
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for both the camera and the gallery request codes, and the request code is passed
		// on to processResult. A screen made anew while the camera or gallery was open has its
		// own fresh fCaptureImageUtils here.
		final Bitmap bitmap = fCaptureImageUtils.processResult(requestCode, resultCode, data);
		// A null bitmap, for example from a cancelled pick, skips the upload entirely.
		if (bitmap != null) {
			// The progress bar stays visible until either callback hides it.
			pbUploadProfile.setVisibility(View.VISIBLE);
			QeFilesController.uploadProfileImage(bitmap, new IQeRemoteActionListener<String, String>() {
				@Override
				public void onSuccess(String imageUrl) {
					// Shows the picture and stores it as PNG bytes (the quality value has no
					// effect for lossless PNG), with the returned URL as its image name. A failed
					// save is only printed, and the in-memory user keeps the new values.
					imgvProfile.setImageBitmap(bitmap);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] imageByte = stream.toByteArray();

					QeLocalUser user = QeLocalUser.getInstance();
					user.setProfileImageData(imageByte);
					user.setProfileImageName(imageUrl);
					try {
						QeLocalUser.saveInstance();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}

					pbUploadProfile.setVisibility(View.GONE);
				}

				@Override
				public void onError(String error) {
					// The stored picture and the image on screen stay as they were; only the
					// spinner is hidden and a toast is shown.
					pbUploadProfile.setVisibility(View.GONE);
					Toast.makeText(QeSettingsActivity.this, getResources().getText(R.string.settings_upload_profile_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Unknown tab names fall through to the settings tab. The news case shows the news list,
	 * filled from the asset, and the review dialog; it changes no icons or colours.
	 */
	private void switchTabs(String activeTab) {
		// Switching on a String compares with equals. Each branch makes one of the three
		// containers visible and hides the other two.
		switch (activeTab) {
			case TAB_ADD_CONTACT:
				llAddContactTab.setVisibility(View.VISIBLE);
				llSettingsTab.setVisibility(View.GONE);
                sWNewsTab.setVisibility(View.GONE);

				imgvAddContact.setImageResource(R.drawable.submenu_addcontact_on);
				imgvSettings.setImageResource(R.drawable.submenu_settings_off);
                imgvNews.setImageResource(R.drawable.submenu_news_off);

				tvAddContactFirstLine.setTextColor(getResources().getColor(R.color.white));
				tvAddContactSecondLine.setTextColor(getResources().getColor(R.color.white));
				tvSettingsFirstLine.setTextColor(getResources().getColor(R.color.white_inactive));
                tvNewsFirstLine.setTextColor(getResources().getColor(R.color.white_inactive));
                tvNewsSecondLine.setTextColor(getResources().getColor(R.color.white_inactive));

				break;
            case TAB_NEWS:
                sWNewsTab.setVisibility(View.VISIBLE);
                llAddContactTab.setVisibility(View.GONE);
                llSettingsTab.setVisibility(View.GONE);
                // The news arrays and adapter are rebuilt every time this tab is opened, and the
                // review helper is asked to show its dialog each time too.
                fillList();
                QeReviewHelper.showUserReviewDialog(ctx, true);

                break;
            case TAB_SETTINGS:
			default:
				llSettingsTab.setVisibility(View.VISIBLE);
                llAddContactTab.setVisibility(View.GONE);
				sWNewsTab.setVisibility(View.GONE);

				imgvAddContact.setImageResource(R.drawable.submenu_addcontact_off);
				imgvSettings.setImageResource(R.drawable.submenu_settings_on);
                imgvNews.setImageResource(R.drawable.submenu_news_off);

				tvAddContactFirstLine.setTextColor(getResources().getColor(R.color.white_inactive));
				tvAddContactSecondLine.setTextColor(getResources().getColor(R.color.white_inactive));
				tvSettingsFirstLine.setTextColor(getResources().getColor(R.color.white));
                tvNewsFirstLine.setTextColor(getResources().getColor(R.color.white_inactive));
                tvNewsSecondLine.setTextColor(getResources().getColor(R.color.white_inactive));
				break;
		}
	}
	
	public void clearApplicationData() {
		// Each path is the external storage root plus a location constant from QeConversation;
		// deleteFile removes what is inside each one.
		File tmpFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.TMP_LOCATIONS);
		File thumbFileF1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE1_THUMB_LOCATION);
		File thumbFileF2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE2_THUMB_LOCATION);
		File mediaFileF1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE1_LOCATION);
		File mediaFileF2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE2_LOCATION);

		deleteFile(tmpFile);
		deleteFile(thumbFileF1);
		deleteFile(thumbFileF2);
		deleteFile(mediaFileF1);
		deleteFile(mediaFileF2);
		
		File cache = getCacheDir();
		// The cache directory's parent is the app's own data directory, so this also reaches the
		// files directory; the later call on getFilesDir finds nothing if it is already gone.
		File appDir = new File(cache.getParent());
		deleteFile(appDir);

		File fileDir = getFilesDir();
		deleteFile(fileDir);


	}

	/**
	 * Deletes depth-first and returns false at the first child that cannot be deleted, leaving
	 * that child's later siblings and the directory itself in place. For a plain file the loop is
	 * skipped and it is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			// dir.list() can return null for a directory it cannot read; the loop then lists
			// nothing.
			for (int i = 0; children != null && i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Removes only the children, through deleteDir, and keeps the given directory itself;
	 * deleteDir's result is ignored. It then asks the media scanner to rescan the path so the
	 * media index can drop the removed entries. Missing paths are skipped.
	 */
	private void deleteFile(File file) {

		if (file.exists()) {
			String[] children = file.list();
			for (String aChildren : children != null ? children : new String[0]) {
				deleteDir(new File(file, aChildren));

				Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + aChildren
						+ " DELETED *******************");
			}
			MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {

				}
			});
		}

	}

	private void fillList(){
		// Called from switchTabs, which already runs on the UI thread, so the block runs right
		// away.
		runOnUiThread(() -> {

			try {
				// If reading or parsing the asset fails, newsJSONArray keeps its previous value,
				// which is empty on the first run.
				JSONObject obj = new JSONObject(loadJSONFromAsset());
				newsJSONArray = obj.getJSONArray("news");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// With 3 JSON entries the arrays have 4 slots: indices 0 to 2 come from the JSON
				// and index 3 becomes the feedback row.
				newsTitle = new String[newsJSONArray.length()+1];
				newsText = new String[newsJSONArray.length()+1];
				newsType = new String[newsJSONArray.length()+1];
				newsImage = new int[newsJSONArray.length()+1];
				for (int i = 0; i < newsJSONArray.length(); i++) {
					newsType[i] = newsJSONArray.getJSONObject(i).getString("type");
					// getIdentifier returns 0 when no drawable has that name. A type other than
					// these three leaves the title and text null and the image 0.
					if("imageAndText".equals(newsType[i])){
						newsTitle[i] = newsJSONArray.getJSONObject(i).getString("title");
						newsText[i] = newsJSONArray.getJSONObject(i).getString("text");
						newsImage[i] = getResources().getIdentifier(newsJSONArray.getJSONObject(i).getString("image") , "drawable", getPackageName());
					}else if("image".equals(newsType[i])){
						newsTitle[i] = "";
						newsText[i] = "";
						newsImage[i] = getResources().getIdentifier(newsJSONArray.getJSONObject(i).getString("image") , "drawable", getPackageName());
					}else if("text".equals(newsType[i])){
						newsTitle[i] = newsJSONArray.getJSONObject(i).getString("title");
						newsText[i] = newsJSONArray.getJSONObject(i).getString("text");
						newsImage[i] = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				newsTitle = new String[0];
				newsText = new String[0];
			}

			// Fills the extra trailing slot as the feedback row, which the adapter and the click
			// handler recognise by its type.
			newsTitle[newsJSONArray.length()] = "";
			newsText[newsJSONArray.length()] = "";
			newsImage[newsJSONArray.length()] = 0;
			newsType[newsJSONArray.length()] = "sendfeedback";

			QeNewsImageTextRow newsAdapter = new QeNewsImageTextRow(this, newsTitle, newsText, newsType, newsImage);
			lWNews.setAdapter(newsAdapter);

			lWNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
										int position, long id) {
					Log.i("LW", "ListView Clicked");

					// Copies the tapped row into the full-screen view. Both image types show fixed
					// drawables rather than the row's image id, and the feedback row opens an
					// email chooser instead.
					fullTitle.setText(newsTitle[position]);
					fullText.setText(newsText[position]);

					if ("imageAndText".equals(newsType[position])) {


						iWFullImage.setVisibility(View.VISIBLE);
						iWFullImage.setImageResource(R.drawable.newstest1);
						lWNews.setVisibility(View.GONE);
						fullLayout.setVisibility(View.VISIBLE);
					}else if("image".equals(newsType[position])) {

						// Only the image-only type stretches the image to full width; the change
						// stays on the view's layout params for later taps.
						iWFullImage.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
						iWFullImage.setVisibility(View.VISIBLE);
						iWFullImage.setImageResource(R.drawable.newstest2);
						lWNews.setVisibility(View.GONE);
						fullLayout.setVisibility(View.VISIBLE);
					}
					else if("sendfeedback".equals(newsType[position])) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto","feedback@mail.example", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.news_setting_sendfeedback));
						ctx.startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}
					else{
						// Text-only rows and unrecognised types open the full view with the image
						// hidden.
						iWFullImage.setVisibility(View.GONE);
						lWNews.setVisibility(View.GONE);
						fullLayout.setVisibility(View.VISIBLE);
					}
				}

			});
			OnSwipeTouchListener newsListener = new OnSwipeTouchListener(ctx){
				@Override
				public void onSwipeRight() {
					finish();
				}
			};
			newsListener.disableSingleTap = true;
			lWNews.setOnTouchListener(newsListener);

			// Tapping the full view hides it and shows the list again.
			fullLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fullLayout.setVisibility(View.GONE);
					lWNews.setVisibility(View.VISIBLE);
				}
			});
		});
	}

	public String loadJSONFromAsset() {
		String json = null;
		try {
			// Reads the whole asset with a single read into a buffer sized by available(), then
			// decodes it as UTF-8. On IOException it returns null, which makes the parse in
			// fillList fail into its catch.
			InputStream is = getAssets().open("ConfigurationFiles/newsJSON.json");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, StandardCharsets.UTF_8);


		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the first result is checked because a single permission was requested. On grant
			// the current fCaptureImageUtils opens the camera; a denial does nothing.
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					fCaptureImageUtils.startBasicCameraActivity();
				}


			}
		}
	}
}
