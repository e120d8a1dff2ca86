/*
 * Shows one or two conversation images side by side, first as thumbnails and then as full-size
 * images, downloading any full-size data the conversation lacks and storing it back into the
 * conversation. onCreate registers both image views for the context menu and defers initImages
 * until the first layout pass, so images are set only after the views are laid out. Each image
 * view's touch listener finishes the activity on a right swipe, opens the locally stored file in
 * QePhotoDetailActivity on a click, and raises the context menu on a long press.
 * onCreateContextMenu records which view was pressed, and onContextItemSelected saves or shares
 * that view's bitmap.
 */
package cz.velvizo.whatsnew;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeDonwloadShareImageListener;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.utils.QeImageUtils;

import java.io.File;

/**
 * Activity for displaying split preview of sent/received images
 */
public class QePhotoSplitActivity extends QePhotoPreviewBaseActivity {
  private static final String TAG = QePhotoSplitActivity.class.getSimpleName();

  /**
   * Activity context used for toasts; it is assigned in onCreate before the layout listener that
   * calls initImages is added.
   */
  private Context ctx;

  /**
   * Image view (first or second) selected for the context menu
   */
  private ImageView fContextMenuSelectedImgView;

  /**
   * Fill Linear layout with images and progress bars
   */
  private void initImages() {
    final ImageView imgvFirst = (ImageView) findViewById(R.id.photo_preview_imgv_first);
    final ImageView imgvSecond = (ImageView) findViewById(R.id.photo_preview_imgv_second);
    final ProgressBar pbFirst = (ProgressBar) findViewById(R.id.photo_preview_pb_first);
    final ProgressBar pbSecond = (ProgressBar) findViewById(R.id.photo_preview_pb_second);
    // Three layouts follow: with both file names set, both views are used; with only file1 or only
    // file2 set, the single image goes into the first view and the second view is hidden. If
    // neither file name is set, no branch runs and the views keep what the layout gave them.
    if (fConversation == null || fConversation.get() == null) {
      Toast.makeText(ctx, "Faled to load conversation. Try again later.", Toast.LENGTH_SHORT).show();
    } else if (fConversation.get().getFile1() != null && fConversation.get().getFile2() != null) {
      // Images are sent/received
      pbFirst.setVisibility(View.VISIBLE);
      pbSecond.setVisibility(View.VISIBLE);
      // Set thumbnails before full size image will be loaded
      if (fConversation.get().getThumbnail1Data() != null)//show thumbnails
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getThumbnail1Data());
      if (fConversation.get().getThumbnail2Data() != null)//show thumbnails
        QeImageUtils.setCorectlyRotatedImage(imgvSecond, fConversation.get().getThumbnail2Data());
      // Full-size data already held by the conversation is shown at once; otherwise it is
      // downloaded, and the callback caches it on the conversation before showing it.
      if (fConversation.get().getFile1Data() == null) {//load full size image
        QeFilesController.downloadSharedImage(fConversation.get().getFile1(), fConversation.get(),
          new IQeDonwloadShareImageListener<byte[], String>() {
            @Override
            public void onSuccess(byte[] data, QeConversation conversation) {
              // Storing the bytes and updating the conversation in the contact's conversation list
              // lets a later opening find getFile1Data non-null and skip the download; an
              // exception from the update is swallowed, so the image is still shown.
              conversation.setFile1Data(data);
              try {//update conversation
                conversation.getContact().getConversations().update(QePhotoSplitActivity.this.fConversation.get());
              } catch (Exception e) {
              }
              QeImageUtils.setCorectlyRotatedImage(imgvFirst, data);
              // The fade ends at alpha 0 but leaves the bar VISIBLE, and the timer below reads any
              // alpha below 1 as a fade already started.
              ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
            }

            @Override
            public void onError(String error) {
            }
          });
      } else {
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getFile1Data());
        ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
      }
      // Same handling as for the first image, writing into the file2 fields and the second view
      // and progress bar.
      if (fConversation.get().getFile2Data() == null) {//load full size image
        QeFilesController.downloadSharedImage(fConversation.get().getFile2(), fConversation.get(),
          new IQeDonwloadShareImageListener<byte[], String>() {
            @Override
            public void onSuccess(byte[] data, QeConversation conversation) {
              conversation.setFile2Data(data);
              try {//update conversation
                conversation.getContact().getConversations().update(QePhotoSplitActivity.this.fConversation.get());
              } catch (Exception e) {
              }
              QeImageUtils.setCorectlyRotatedImage(imgvSecond, data);
              ObjectAnimator.ofFloat(pbSecond, "alpha", 1f, 0f).setDuration(1000).start();
            }

            @Override
            public void onError(String error) {
            }
          });
      } else {
        QeImageUtils.setCorectlyRotatedImage(imgvSecond, fConversation.get().getFile2Data());
        ObjectAnimator.ofFloat(pbSecond, "alpha", 1f, 0f).setDuration(1000).start();
      }
      // Fallback for the spinners: after 2000 ms, a bar whose alpha is still 1 has not begun its
      // fade, so its download has not succeeded yet (pending or failed), and it is hidden; the
      // 1000 ms ticks do nothing. Example: image 1 cached, fade started at once and at alpha 0 by
      // 1000 ms, stays VISIBLE but transparent, while image 2 still downloading at 2000 ms is set
      // GONE.
      CountDownTimer mTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          if (pbFirst.getAlpha() == 1) {
            pbFirst.setVisibility(View.GONE);
          }
          if (pbSecond.getAlpha() == 1) {
            pbSecond.setVisibility(View.GONE);
          }
        }
      };
      mTimer.start();

      // Right swipe closes the activity, click opens this view's file for zooming, and long press
      // raises the context menu registered in onCreate.
      imgvFirst.setOnTouchListener(new OnSwipeTouchListener(QePhotoSplitActivity.this) {
        @Override
        public void onSwipeRight() {
          finish();
        }

        @Override
        public void onClick() {
          // fConversation is read again at click time rather than captured when the listener was
          // made.
          selectFileAndStartGallery(fConversation.get().getFile1());
        }

        public void onLong() {
          imgvFirst.showContextMenu();
        }
      });

      imgvSecond.setOnTouchListener(new OnSwipeTouchListener(QePhotoSplitActivity.this) {
        @Override
        public void onSwipeRight() {
          finish();
        }

        @Override
        public void onClick() {
          selectFileAndStartGallery(fConversation.get().getFile2());
        }

        public void onLong() {
          imgvSecond.showContextMenu();
        }
      });

    } else if (fConversation.get().getFile1() != null) {
      //Only first image is sent/received
      pbFirst.setVisibility(View.VISIBLE);
      if (fConversation.get().getThumbnail1Data() != null)//show thumbnails
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getThumbnail1Data());
      if (fConversation.get().getFile1Data() == null) {//load full size image
        QeFilesController.downloadSharedImage(fConversation.get().getFile1(), fConversation.get(),
          new IQeDonwloadShareImageListener<byte[], String>() {
            @Override
            public void onSuccess(byte[] data, QeConversation conversation) {
              conversation.setFile1Data(data);
              try {//update conversation
                conversation.getContact().getConversations().update(QePhotoSplitActivity.this.fConversation.get());
              } catch (Exception e) {
              }
              QeImageUtils.setCorectlyRotatedImage(imgvFirst, data);
              ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
            }

            @Override
            public void onError(String error) {
              // This branch has no fallback timer, so a failed download hides the spinner here.
              pbFirst.setVisibility(View.GONE);
            }
          });
      } else {
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getFile1Data());
        ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
      }

      // Only the first view is used here, so the second is set GONE.
      imgvSecond.setVisibility(View.GONE);
      imgvFirst.setOnTouchListener(new OnSwipeTouchListener(QePhotoSplitActivity.this) {
        @Override
        public void onSwipeRight() {
          finish();
        }

        @Override
        public void onClick() {
          selectFileAndStartGallery(fConversation.get().getFile1());
        }

        public void onLong() {
          imgvFirst.showContextMenu();
        }
      });

    } else if (fConversation.get().getFile2() != null) {
      //Second image is sent/received
      pbFirst.setVisibility(View.VISIBLE);
      // Only the second file exists, yet it is shown in the first view, so the first progress bar
      // and the first view's touch listener serve it.
      if (fConversation.get().getThumbnail2Data() != null)//show thumbnails
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getThumbnail2Data());
      if (fConversation.get().getFile2Data() == null) {//load full size image
        QeFilesController.downloadSharedImage(fConversation.get().getFile2(), fConversation.get(),
          new IQeDonwloadShareImageListener<byte[], String>() {
            @Override
            public void onSuccess(byte[] data, QeConversation conversation) {
              conversation.setFile2Data(data);
              try {//update conversation
                conversation.getContact().getConversations().update(QePhotoSplitActivity.this.fConversation.get());
              } catch (Exception e) {
              }
              QeImageUtils.setCorectlyRotatedImage(imgvFirst, data);
              ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
            }

            @Override
            public void onError(String error) {
              // This branch has no fallback timer, so a failed download hides the spinner here.
              pbFirst.setVisibility(View.GONE);
            }
          });
      } else {
        QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.get().getFile2Data());
        ObjectAnimator.ofFloat(pbFirst, "alpha", 1f, 0f).setDuration(1000).start();
      }
      imgvSecond.setVisibility(View.GONE);
      imgvFirst.setOnTouchListener(new OnSwipeTouchListener(QePhotoSplitActivity.this) {
        @Override
        public void onSwipeRight() {
          finish();
        }

        @Override
        public void onClick() {
          // The click opens file2 because that is the image this first view shows.
          selectFileAndStartGallery(fConversation.get().getFile2());
        }

        public void onLong() {
          imgvFirst.showContextMenu();
        }
      });
    }
  }

  /**
   * If the image file is found locally, start the zoomable detail view
   */
  private void selectFileAndStartGallery(String file) {
    // The file name is tried under external storage with FILE1_LOCATION first and FILE2_LOCATION
    // second, whichever image it belongs to; the first path that exists wins, and null means
    // neither exists.
    String fileNameLoc;
    if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE1_LOCATION
      + file).exists()) {
      fileNameLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE1_LOCATION
        + file;
    } else if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE2_LOCATION
      + file).exists()) {
      fileNameLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + QeConversation.FILE2_LOCATION
        + file;
    } else {
      fileNameLoc = null;
    }
    // Only a found path starts the detail view, which receives the absolute path under the
    // FILE_LOC extra; otherwise a toast with unnable_to_zoom1 is all that happens.
    if (fileNameLoc != null) {
      // Start activity for zoomable detail view
      Intent activity = new Intent(QePhotoSplitActivity.this, QePhotoDetailActivity.class);
      activity.putExtra("FILE_LOC", fileNameLoc);
      startActivity(activity);
    } else {
      Toast.makeText(ctx,
        getString(R.string.unnable_to_zoom1), Toast.LENGTH_SHORT).show();
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_split);

    ctx = QePhotoSplitActivity.this;

    final ImageView imgvFirst = (ImageView) findViewById(R.id.photo_preview_imgv_first);
    final ImageView imgvSecond = (ImageView) findViewById(R.id.photo_preview_imgv_second);
    //ViewTreeObserver - get height and width of the view in onCreate
    imgvSecond.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removing the listener first makes initImages run once, on the first global layout,
        // instead of on every later layout pass, which would start the downloads again.
        imgvSecond.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        //Load images to horizontal linearlayout splited img views
        initImages();
      }
    });

    // Registration lets showContextMenu in the long-press callbacks open the menu through
    // onCreateContextMenu.
    registerForContextMenu(imgvSecond);
    registerForContextMenu(imgvFirst);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Only the two image views set the target; a menu raised from any other view keeps the view
    // recorded before.
    if (v.getId() == R.id.photo_preview_imgv_first || v.getId() == R.id.photo_preview_imgv_second) {
      fContextMenuSelectedImgView = (ImageView) v;
    }
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_image, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_image_save:
        // The field stays null until a context menu has been opened on an image view; the cast
        // needs the view's drawable to be a BitmapDrawable.
        if (fContextMenuSelectedImgView != null) {
          // The saved_image toast appears only when saveImageToGallery returns non-null; a null
          // result gives no message.
          if (QeImageUtils.saveImageToGallery(getBaseContext(), ((BitmapDrawable) fContextMenuSelectedImgView.getDrawable())
            .getBitmap(), null) != null) {
            Toast.makeText(QeApplication.getAppContext(),
              R.string.saved_image, Toast.LENGTH_SHORT)
              .show();
          }
        }
        return true;
      case R.id.menu_image_share:
        //share image
        if (fContextMenuSelectedImgView != null) {
          QeImageUtils.shareImage(this, ((BitmapDrawable) fContextMenuSelectedImgView.getDrawable()).getBitmap());
        }

        return true;
      default:
        Log.d(TAG, "Unknown context item selected for menu_image");
        // Items other than save and share go to the default handling.
        return super.onContextItemSelected(item);
    }
  }

  /**
   * TouchListener that will set a dim filter on the image when it is pressed
   */
  private class DimmedImageTouchListener implements View.OnTouchListener {
    ImageView fImageView = null;
    /**
     * Pending delay before dimming; at most one exists, because DOWN cancels the old timer before
     * making a new one, and UP and CANCEL cancel it too.
     */
    CountDownTimer mTimer = null;

    public DimmedImageTouchListener(ImageView imageView) {
      fImageView = imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:

          if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
          }

          // Dimming waits 200 ms, so a tap released sooner never dims: UP cancels the timer before
          // its onFinish runs.
          mTimer = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
              fImageView.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
              fImageView.invalidate();
            }
          }.start();
          break;

        case MotionEvent.ACTION_CANCEL:
          if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
          }
          // Clearing the filter also undoes a dim that was already applied.
          fImageView.getDrawable().clearColorFilter();
          fImageView.invalidate();
          break;

        case MotionEvent.ACTION_UP:
          if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
          }

          fImageView.getDrawable().clearColorFilter();
          fImageView.invalidate();
          break;

        case MotionEvent.ACTION_MOVE:
          break;
      }

      // Returning false leaves the event unconsumed, so the view's own touch handling still
      // receives it.
      return false;
    }
  }


}
