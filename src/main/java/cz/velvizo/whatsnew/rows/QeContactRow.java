/*
 * Renders one contact in a list with its name, authorization status, profile image, a history
 * button and a "what's new" poke button. inflate builds the row and wires its views, then
 * initContact binds a QeContact, registers the row as its listener and refreshes every part, while
 * later property changes arrive through onValueChanged and refresh only the affected part.
 * Pressing the poke button spins it while QeNotificationController sends the request, then shows
 * an ok or error icon, persists the poke time and outcome, and schedules a pooled background task
 * that restores the default icon after 5 minutes on success or 30 seconds on failure.
 * updateMainState derives the same cooldown from the stored poke time, so a rebound row shows the
 * matching icon.
 */
package cz.velvizo.whatsnew.rows;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.QeConversationActivity;
import cz.velvizo.whatsnew.QeUserDetailActivity;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.controler.QeNotificationController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeRemoteActionListener;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeObservableClass;
import cz.velvizo.whatsnew.utils.QeImageUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row listens to the bound contact between initContact and onDetachedFromWindow; outside that
 * window fContact is null.
 */
public class QeContactRow extends RelativeLayout implements cz.velvizo.whatsnew.model.QeObservableClass.IQeValueChangedListener {
        //region Private Fields
        private QeContact fContact;
        private ImageView imgvProfileImage;
        private TextView tvTitle;
        private TextView tvSubTitle;
        private Button btnWhatsNew;
        /**
         * The pending delayed icon reset, or null when none is pending; each new poke result
         * cancels the previous one so only the latest reset runs.
         */
        private AsyncTask fChangeIconTask;
        private Button btnShowHistory;
        private RelativeLayout rlOverlayWhatsNew;
        /**
         * Becomes true after the image view's first layout; until then updateProfileImageState
         * returns without touching the image.
         */
        private boolean fImgvProfileInitialized;
        /**
         * Static, so every row shares it; threads are named with a running counter, e.g.
         * "ContactRowAsyncTask #1", then "#2".
         */
        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "ContactRowAsyncTask #" + mCount.getAndIncrement());
            }
        };

        private static final int KEEP_ALIVE = 1;
        /**
         * Milliseconds: 30000 is the 30 second wait after a failed poke, used both as the reset
         * task's sleep and as the cooldown in updateMainState.
         */
        private static final int _FAILED_POKE_INTERVAL = 30000;
        /**
         * 300000 ms is 5 minutes, the matching wait and cooldown after a successful poke.
         */
        private static final int _SUCCES_POKE_INTERVAL = 300000;
        /**
         * Bounded to 128 entries; the executor only queues here once all its core threads are
         * busy.
         */
        private static final BlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingQueue<Runnable>(128);
        private ProgressBar pbMain;
        /**
         * Core and maximum sizes are equal, so the pool stays at up to 80 threads and KEEP_ALIVE
         * never trims any; each pending reset occupies one thread while it sleeps.
         */
        private static final int CORE_POOL_SIZE = 80;
        private static final int MAXIMUM_POOL_SIZE = 80;
        // Executor for the delayed tasks that reset the "what's new" button icon
        private static final Executor SCHEDULED_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

        //endregion

        //region constructors
        public QeContactRow(Context context) {
            this(context, null);
        }

        public QeContactRow(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public QeContactRow(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * The only caller of initControls, so a row made through the constructors alone has null
         * view fields; attachToRoot is false, leaving the caller to add the row to the parent.
         */
        public static QeContactRow inflate(ViewGroup parent) {
            QeContactRow itemView = (QeContactRow) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contacts, parent, false);

            itemView.initControls();

            return itemView;
        }

        //endregion

        //region Private Methods
        private void initControls(){
            imgvProfileImage = (ImageView) findViewById(R.id.row_contacts_imgv_profile_image);
            imgvProfileImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this body run on the first layout pass
                    // only.
                    imgvProfileImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fImgvProfileInitialized = true;
                    // Loads the image now in case initContact already bound a contact before
                    // layout finished.
                    updateProfileImageState();
                }
            });
            tvTitle = (TextView) findViewById(R.id.row_contacts_tv_title);
            tvSubTitle = (TextView) findViewById(R.id.row_contacts_tv_subtitle);
            btnShowHistory = (Button) findViewById(R.id.row_contacts_btn_show_history);
            btnWhatsNew = (Button) findViewById(R.id.row_contacts_btn_whatsnew);
            pbMain = (ProgressBar) findViewById(R.id.row_contacts_pb_main);

            imgvProfileImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the user detail screen for the bound contact, passing its name and id
                    // as extras.
                    Intent intent = new Intent(getContext(), QeUserDetailActivity.class);
                    intent.putExtra("CONTACT_NAME", fContact.getName());
                    intent.putExtra("CONTACT_ID", fContact.getId());
                    getContext().startActivity(intent);
                }
            });

            btnShowHistory.setOnClickListener(view -> showHistory());
            rlOverlayWhatsNew = (RelativeLayout) findViewById(R.id.row_contacts_rl_whatsnew_overlay);
            rlOverlayWhatsNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(btnWhatsNew.isEnabled()){  // forwards clicks on the overlay to the button
                        btnWhatsNew.performClick();
                    }
                }
            });
            btnWhatsNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Spins the button 360 degrees per second with no end; only the success or
                    // error callback cancels it.
                    final ObjectAnimator mInfiniteRotateAnimator = ObjectAnimator.ofFloat(btnWhatsNew , "rotation", 0, 360);
                    mInfiniteRotateAnimator.setDuration(1000);
                    mInfiniteRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    mInfiniteRotateAnimator.start();
                    // Both callbacks touch views, so they are assumed to arrive on the UI thread.
                    // The poked contact is kept for them: by then the row may be detached (fContact
                    // null) or rebound to another contact.
                    final QeContact lContact = fContact;
                    QeNotificationController.sendWhatsNew(fContact.getId(), new IQeRemoteActionListener<String, String>() {
                        @Override
                        public void onSuccess(String s) {
                            mInfiniteRotateAnimator.cancel();
                            // Fades the button out over one second while RotateItOk spins it once;
                            // its end listener fades it back in with the ok icon.
                            btnWhatsNew.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(1000).start();
                            RotateItOk();
                            // Drops any earlier reset so two tasks cannot restore the icon at
                            // different times.
                            if(fChangeIconTask != null) fChangeIconTask.cancel(true);
                            fChangeIconTask = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    try {
                                        // Blocks a pool thread for the full 5 minutes;
                                        // cancel(true) interrupts the sleep, and a cancelled
                                        // AsyncTask does not call onPostExecute.
                                        Thread.sleep(_SUCCES_POKE_INTERVAL);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    // Runs on the UI thread after the wait, re-enabling the button
                                    // with the default icon.
                                    RotateItBack();
                                    fChangeIconTask = null;
                                }
                            };
                            fChangeIconTask.executeOnExecutor(SCHEDULED_EXECUTOR);
                            // Records the outcome on the kept contact rather than fContact;
                            // updateMainState reads these two values to rebuild the cooldown
                            // later.
                            lContact.setLastPoke(new Date());
                            lContact.setLastPokeSuccess(true);
                            try {
                                // Persists the poke; on SQLException the in-memory contact still
                                // holds the new values, only the stored row is stale.
                                QeApplication.getDataContext().getContacts().update(lContact);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String s) {
                            mInfiniteRotateAnimator.cancel();
                            btnWhatsNew.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(1000).start();
                            // Same sequence as the success branch, but with the error icon, a 30
                            // second wait and a failed outcome stored.
                            RotateItError();
                            if(fChangeIconTask != null) fChangeIconTask.cancel(true);
                            fChangeIconTask = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    try {
                                        Thread.sleep(_FAILED_POKE_INTERVAL);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    RotateItBack();
                                    fChangeIconTask = null;
                                }
                            };
                            fChangeIconTask.executeOnExecutor(SCHEDULED_EXECUTOR);
                            lContact.setLastPoke(new Date());
                            // A failed outcome gives the shorter cooldown and, in updateMainState,
                            // leaves the button enabled for a retry.
                            lContact.setLastPokeSuccess(false);
                            try {
                                QeApplication.getDataContext().getContacts().update(lContact);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        /**
         * One 1-second spin; at its end the button fades back by +1 alpha (from 0 after the
         * fade-out, to 1) and gets the ok icon.
         */
        private void RotateItOk() {
            ObjectAnimator mInfiniteRotateAnimator = ObjectAnimator.ofFloat(btnWhatsNew , "rotation", 0, 360);
            mInfiniteRotateAnimator.setDuration(1000);
            mInfiniteRotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    btnWhatsNew.animate().alphaBy(1).setInterpolator(new DecelerateInterpolator()).setDuration(1000).start();
                    btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou_ok);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mInfiniteRotateAnimator.start();
        }

        /**
         * Same spin-and-fade as RotateItOk, ending on the error icon instead.
         */
        private void RotateItError() {
            ObjectAnimator mInfiniteRotateAnimator = ObjectAnimator.ofFloat(btnWhatsNew , "rotation", 0, 360);
            mInfiniteRotateAnimator.setDuration(1000);
            mInfiniteRotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    btnWhatsNew.animate().alphaBy(1).setInterpolator(new DecelerateInterpolator()).setDuration(1000).start();
                    btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou_error);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mInfiniteRotateAnimator.start();
        }

        /**
         * Called from both reset tasks: fades out while spinning once, then fades in, re-enables
         * the button and sets the default icon.
         */
        private void RotateItBack() {
            btnWhatsNew.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(1000).start();
            ObjectAnimator mInfiniteRotateAnimator = ObjectAnimator.ofFloat(btnWhatsNew , "rotation", 0, 360);
            mInfiniteRotateAnimator.setDuration(1000);
            mInfiniteRotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    btnWhatsNew.animate().alphaBy(1).setInterpolator(new DecelerateInterpolator()).setDuration(1000).start();
                    btnWhatsNew.setEnabled(true);
                    btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mInfiniteRotateAnimator.start();
        }

        private void showHistory() {
            Intent intent = new Intent(getContext(), QeConversationActivity.class);
            intent.putExtra("CONTACT", fContact.getId());
            // NEW_TASK lets the activity start even when the row's context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }

        /**
         * Refreshes all three parts; requires fContact to be non-null and initControls to have
         * run.
         */
        private void updateControlsState() {
            updateMainState();
            updateProfileImageState();
            updateConversationsState();
        }

        private void updateMainState() {
            tvTitle.setText(fContact.getName());
            // An authorized user gets enabled buttons and a white title; the subtitle appears only
            // when the contact has not authorized in return.
            if (fContact.isUserAuthorized()){
                btnWhatsNew.setEnabled(true);
                btnShowHistory.setEnabled(true);
                tvTitle.setTextColor(getResources().getColor(R.color.white));
                tvSubTitle.setVisibility(GONE);
                if(!fContact.isContactAuthorized()) {
                    tvSubTitle.setVisibility(VISIBLE);
                    tvSubTitle.setText(getResources().getText(R.string.contact_authorize_user_please));
                    tvTitle.setTextColor(getResources().getColor(R.color.gray));
                }
            }
            else{
                // Without user authorization both buttons are disabled and the subtitle says
                // authorization is pending.
                btnWhatsNew.setEnabled(false);
                btnShowHistory.setEnabled(false);
                tvTitle.setTextColor(getResources().getColor(R.color.gray));
                tvSubTitle.setVisibility(VISIBLE);
                tvSubTitle.setText(getResources().getText(R.string.contact_wating_for_authorization));
            }

            // Cooldown cutoff is now minus the interval; e.g. a success 3 minutes ago gives a
            // cutoff 5 minutes back, the poke is not before it, so the ok icon stays and the
            // button is disabled; after 6 minutes the poke is before the cutoff and the default
            // icon returns.
            Calendar pokeWaitingTime = Calendar.getInstance();
            if (fContact.isLastPokeSuccess()) {
                pokeWaitingTime.add(Calendar.MILLISECOND, -_SUCCES_POKE_INTERVAL);
            }
            else{
                pokeWaitingTime.add(Calendar.MILLISECOND, -_FAILED_POKE_INTERVAL);
            }

            // A null last poke means never poked, treated like an expired cooldown.
            if(fContact.getLastPoke() == null || fContact.getLastPoke().before(pokeWaitingTime.getTime())) {
                // Checked again so an expired cooldown does not re-enable a button the
                // authorization block disabled.
                if(fContact.isUserAuthorized()) btnWhatsNew.setEnabled(true);
                // Cancelling a pending task does not run onPostExecute, so the task is dropped and
                // the default icon is set here.
                if(fChangeIconTask != null) { fChangeIconTask.cancel(true); fChangeIconTask = null; }
                btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou);
            }
            else{
                // Inside the cooldown a success locks the button, while a failure only shows the
                // error icon and keeps the enabled state chosen above.
                if(fContact.isLastPokeSuccess()) {
                    btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou_ok);
                    btnWhatsNew.setEnabled(false);
                }
                else btnWhatsNew.setBackgroundResource(R.drawable.send_heyyou_error);
            }
        }

        private void updateProfileImageState() {
            if(!fImgvProfileInitialized) return;
            // Without image data a placeholder is shown; otherwise QeImageUtils draws the stored
            // image rotated.
            if (fContact.getProfileImageData() == null)  imgvProfileImage.setImageResource(R.drawable.list_nophoto);
            else QeImageUtils.setCorectlyRotatedImage(imgvProfileImage, fContact.getProfileImageData());
        }

        /**
         * Picks one of three history icons: plain when there is no contact or no conversation,
         * active when conversations exist, and the new-message variant when any of them is not yet
         * shown.
         */
        private void updateConversationsState() {
            boolean anyUnshowed = false;
            if(fContact != null){
                // Stops at the first unshown conversation since one is enough to pick the icon.
                for (QeConversation convers: fContact.getConversations()) {
                    if(!convers.isIsShowed()){
                        anyUnshowed = true;
                        break;
                    }
                }
            }

            if(fContact == null || fContact.getConversations().size() <= 0) btnShowHistory.setBackgroundResource(R.drawable.list_history);
            else {
                btnShowHistory.setBackgroundResource(R.drawable.list_history_active);
                if(anyUnshowed)btnShowHistory.setBackgroundResource(R.drawable.list_history_active_new_message);
            }
        }
        //endregion

        //region Overiden Methods

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Unregisters so the detached row stops receiving changes; fContact is then null until
            // initContact runs again.
            if(fContact != null) fContact.removeListener(this);
            fContact = null;
        }

        //endregion

        //region Public Methods
        public void initContact(QeContact contact){
            // A recycled row drops its previous contact first so it follows only the new one;
            // contact must be non-null because addListener is called on it.
            if(fContact != null) fContact.removeListener(this);
            this.fContact = contact;
            this.fContact.addListener(this);
            updateControlsState();
        }
        //endregion

        //region Interface implementations
        @Override
        public void onValueChanged(cz.velvizo.whatsnew.model.QeObservableClass observable, String propertyName) {
            if(fContact != null){
                // Property names pick the refresh: "conversations" and "profileImageData" update
                // their own parts, any other name reruns the main state.
                switch (propertyName){
                    case "conversations":
                        updateConversationsState();
                        break;
                    case "profileImageData":
                        updateProfileImageState();
                        break;
                    default:
                        updateMainState();
                        break;
                }
            }else {
                // A change reaching a row with no contact is logged with the class names of all
                // listeners on the observable, concatenated, and uploaded at once.
                String listeners = "";
                for (QeObservableClass.IQeValueChangedListener listener : observable.getListeners()) {
                    listeners += listener.getClass().getName();
                }
                Loggly.e("General", getContext().getString(R.string.loggly_contact_row_no_contact) + " Listeners:" + listeners);
                Loggly.forceUpload();
            }
        }
        //endregion

        public QeContact getContact() {
            return fContact;
        }
    }
