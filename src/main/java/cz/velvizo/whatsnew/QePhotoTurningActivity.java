/*
 * Shows the conversation's one or two images as pages of a ViewPager, one fragment per image, and
 * a shake switches between the pages when there are two. QeImageViewAdapter decides the page count
 * and which file each page shows, and passes the conversation key and file number to
 * QeImageViewFragment. The fragment looks the conversation up in QeObjectStore and shows the
 * thumbnail, then the full-size image, downloading it if needed. Scroll callbacks resting on the
 * first page twice in a row close the activity. Each page image's context menu saves or shares its
 * bitmap, using the view recorded in onCreateContextMenu.
 */
package cz.velvizo.whatsnew;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeDonwloadShareImageListener;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.utils.QeImageUtils;
import cz.velvizo.whatsnew.utils.QeShakeDetector;
import cz.velvizo.whatsnew.utils.TouchImageView;

/**
 * Activity for displaying turning preview of sent/received images
 */

public class QePhotoTurningActivity extends QePhotoPreviewBaseActivity {
  private static final String TAG = "QePhotoTurningActivity";
  /**
   * key to saved conversation
   *
   * @see QeObjectStore
   */
  private static String _ConversationKey = "ConversationKey";
  /**
   * first or second shared image
   */
  private static String _FileNumber = "FileNumber";
  /**
   * Static, so it is shared by all instances; onPageSelected writes the latest selected page index
   * here.
   */
  private static int PAGE_SELECTED = 0;
  /**
   * Image view selected for the context menu
   */
  private ImageView fContextMenuSelectedImgView;
  /**
   * The view pager of this activity, which the shake listener turns.
   */
  private ViewPager vpMain;
  private Context ctx;
  private GoogleApiClient client;
  /**
   * The shake detector.
   */
  private QeShakeDetector fShakeDetector;

  @Override
  protected void onPause() {
    // Shake listening is tied to the resumed state: deregistered here and registered again in
    // onResume. The null checks cover the single-image case, where onCreate creates no detector.
    super.onPause();
    // Deregister shak detector
    if (fShakeDetector != null) {
      fShakeDetector.deregister();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Register shak detector
    if (fShakeDetector != null) {
      fShakeDetector.register();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_turning);
    ctx = QePhotoTurningActivity.this;

    getSupportActionBar();
    //Fragment view pager
    vpMain = (ViewPager) findViewById(R.id.photo_preview_vp_main);
    // The adapter must be set before the count check below, since creating the shake detector
    // depends on getCount.
    QeImageViewAdapter mCustomPagerAdapter = new QeImageViewAdapter(
      getSupportFragmentManager());
    vpMain.setAdapter(mCustomPagerAdapter);
    // Set shake detector if there is two images
    if (vpMain.getAdapter().getCount() == 2) {
      // Created only when both images exist; with one page there is nothing to switch to, and
      // fShakeDetector stays null.
      fShakeDetector = new QeShakeDetector();
      fShakeDetector
        .setOnShakeListener(new QeShakeDetector.OnShakeListener() {
          @Override
          public void onShake(int count) {
            // Page 1 goes to page 0 and any other page goes to page 1; the shake count is not
            // used.
            if (vpMain.getCurrentItem() == 1) {
              vpMain.setCurrentItem(0);
            } else {
              vpMain.setCurrentItem(1);
            }
          }
        });
      // init gets the activity here in onCreate, before the first onResume calls register.
      fShakeDetector.init(QePhotoTurningActivity.this);
    }

    vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Counts consecutive onPageScrolled calls that report the first page at rest; any other call
      // resets it to 0.
      int counterPageScroll;
      // Set once the activity is finished from here, so later callbacks cannot call finish again.
      boolean isLastPageSwiped;

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset,
                                 int positionOffsetPixels) {
        // Trace: the first resting call (position 0, offset 0) raises the counter from 0 to 1; a
        // second one in a row sees 1, sets the flag and finishes. A call with offset 0.3 in
        // between resets the counter to 0, so counting starts over.
        if (position == 0 && positionOffset == 0 && !isLastPageSwiped) {
          if (counterPageScroll != 0) {
            isLastPageSwiped = true;
            finish();
          }
          counterPageScroll++;
        } else {
          counterPageScroll = 0;
        }
      }

      @Override
      public void onPageSelected(int position) {
        Log.i("PageView", "Page selected: " + position);
        PAGE_SELECTED = position;
      }

    });
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Both pages inflate the same layout and share this id, so the recorded view is whichever
    // page's image raised the menu.
    if (v.getId() == R.id.fragment_photo_turning_imgv) {
      fContextMenuSelectedImgView = (ImageView) v;
    }
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_image, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_image_save:
        // save image
        if (fContextMenuSelectedImgView != null) {
          // Success is reported only when saveImageToGallery returns non-null; the cast needs the
          // drawable to be a BitmapDrawable.
          if (QeImageUtils.saveImageToGallery(getBaseContext(), ((BitmapDrawable) fContextMenuSelectedImgView.getDrawable())
            .getBitmap(), null) != null) {
            Toast.makeText(QeApplication.getAppContext(),
              R.string.saved_image, Toast.LENGTH_SHORT)
              .show();
          }
        }
        return true;
      case R.id.menu_image_share:
        // share image
        if (fContextMenuSelectedImgView != null) {
          QeImageUtils.shareImage(this, ((BitmapDrawable) fContextMenuSelectedImgView.getDrawable()).getBitmap());
        }
        return true;
      default:
        Log.d(TAG, "Unknown context item selected for menu_image");
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

  }

  /**
   * Fragment with image view
   */
  public static class QeImageViewFragment extends Fragment {

    /**
     * The conversation and file number come from the arguments set in QeImageViewAdapter.getItem,
     * looked up by key in QeObjectStore, so this static fragment holds no reference to the
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_photo_turning,
        container, false);
      final TouchImageView mImgv = (TouchImageView) view
        .findViewById(R.id.fragment_photo_turning_imgv);
      final ImageView fullSizeImgv = (ImageView) view.findViewById(R.id.photo_fullsize);
      final QeConversation mConversation = (QeConversation) QeObjectStore
        .getDefault().get(getArguments().getString(_ConversationKey));
      final int fileNumber = getArguments().getInt(_FileNumber);
      // fileNumber 1 selects the file1 fields; any other value, in practice 2, selects the file2
      // fields.
      final byte[] mThumbnailData = (fileNumber == 1 ? mConversation
        .getThumbnail1Data() : mConversation.getThumbnail2Data());//thumbnail of the selected image
      final byte[] mFileData = (fileNumber == 1 ? mConversation
        .getFile1Data() : mConversation.getFile2Data());//full-size image data
      final String mFile = (fileNumber == 1 ? mConversation
        .getFile1() : mConversation.getFile2());// full-size image location
      final ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_photo_turning_pb);//set progress bar to view
      // Placeholder until the first layout pass, when the listener below replaces it.
      mImgv.setImageResource(R.drawable.photo);
      mImgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Runs once: removing itself first keeps later layout passes from starting another
          // download.
          mImgv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          mProgressBar.setVisibility(View.VISIBLE);
          if (mThumbnailData == null) {//show default image
            mImgv.setImageResource(R.drawable.photo);
          } else {//show thumbnails
            QeImageUtils.setCorectlyRotatedImage(mImgv, mThumbnailData);
          }
          // Cached data is shown at once; otherwise the callback stores the bytes under the
          // matching file number and updates the conversation, so a page created later finds the
          // data and skips the download.
          if (mFileData == null) {//load full size image
            QeFilesController.downloadSharedImage(mFile, mConversation,
              new IQeDonwloadShareImageListener<byte[], String>() {
                @Override
                public void onSuccess(byte[] data, QeConversation conversation) {
                  if (fileNumber == 1) {
                    conversation.setFile1Data(data);
                  } else {
                    conversation.setFile2Data(data);
                  }
                  try {//update conversation
                    conversation.getContact().getConversations().update(mConversation);
                  } catch (Exception e) {
                  }
                  QeImageUtils.setCorectlyRotatedImage(mImgv, data);
                  ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f).setDuration(1000).start();
                }

                @Override
                public void onError(String error) {
                  //ToDo: Show toast that image is not available anymore
                }
              });
          } else {
            QeImageUtils.setCorectlyRotatedImage(mImgv, mFileData);
            ObjectAnimator.ofFloat(mProgressBar, "alpha", 1f, 0f).setDuration(1000).start();
          }
          // Same fallback as in the split view: after 2000 ms a bar still at alpha 1, meaning no
          // fade has started, is hidden, while a bar already fading or faded stays VISIBLE.
          CountDownTimer mTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
              if (mProgressBar.getAlpha() == 1) {
                mProgressBar.setVisibility(View.GONE);
              }
            }
          };
          mTimer.start();
        }
      });
      //choice to save image
      registerForContextMenu(mImgv);
      return view;
    }

  }

  /**
   * Pages are built from fConversation and fConversationKey, which must be set before the
   * ViewPager asks for a page or the count.
   */
  public class QeImageViewAdapter extends FragmentPagerAdapter {
    public QeImageViewAdapter(FragmentManager fm) {
      super(fm);
    }

    // Returns the fragment to display for a particular page.
    @Override
    public Fragment getItem(int position) {
      int fileNumber;
      // check if only one file is uploaded
      if (fConversation.get().getFile1() == null || fConversation.get().getFile2() == null) {
        // One file missing: the single page shows whichever exists, 2 if file1 is null and 1
        // otherwise; if both are null this also gives 2.
        fileNumber = (fConversation.get().getFile1() == null ? 2 : 1);
      } else {//if two files are uploaded check on which one slide swiped
        // Both present: page 0 shows file 1 and page 1 shows file 2.
        fileNumber = (position == 0 ? 1 : 2);
      }
      Log.i("FILE NUMBER", "-------------------" + fileNumber);//ToDo: check if needed to restart activity if images was loaded in background
      Fragment fragment = new QeImageViewFragment();
      Bundle args = new Bundle();
      // Pass the key of the stored conversation
      args.putString(QePhotoTurningActivity._ConversationKey,
        fConversationKey);
      args.putInt(QePhotoTurningActivity._FileNumber, fileNumber);
      fragment.setArguments(args);
      return fragment;
    }

    /*
     * Number of page in ViewPager
     */
    @Override
    public int getCount() {
      // Must agree with getItem: one page when either file is missing, two when both are present;
      // this count also decides in onCreate whether a shake detector is made.
      return fConversation.get().getFile1() == null || fConversation.get().getFile2() == null ? 1 : 2;
    }
  }

}
