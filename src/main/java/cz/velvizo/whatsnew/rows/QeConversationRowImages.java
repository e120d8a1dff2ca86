/*
 * Shows a list row for a conversation entry with one or two image thumbnails, optionally with its
 * message text and an unsent marker while the entry is not yet sent. inflate picks one of six
 * layouts from its flags, records the layout kind for answer rows in rowLayout, and looks up the
 * controls. The first fill of images and text waits for the row's first global layout; later
 * rebinds through initConversation fill at once. Missing thumbnails are downloaded, rotated,
 * stored on the conversation and saved, and are drawn only if the row still shows that same
 * conversation. Taps open a photo viewer, or in editing mode become list item clicks, and long
 * clicks check the row.
 */
package cz.velvizo.whatsnew.rows;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.QeDataContext;
import cz.velvizo.whatsnew.QeObjectStore;
import cz.velvizo.whatsnew.QePhotoSplitActivity;
import cz.velvizo.whatsnew.QePhotoTurningActivity;
import cz.velvizo.whatsnew.QePhotoViewingOptions;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.adapters.QeConversationsAdapter;
import cz.velvizo.whatsnew.controler.QeFilesController;
import cz.velvizo.whatsnew.controler.eventListeners.IQeDonwloadShareImageListener;
import cz.velvizo.whatsnew.model.QeConversation;
import cz.velvizo.whatsnew.model.QeLocalUser;
import cz.velvizo.whatsnew.utils.QeImageUtils;

import java.lang.ref.WeakReference;

public class QeConversationRowImages extends QeConversationRowBase {

    /**
     * Layout kinds kept in rowLayout. inflate sets them only for answer rows, so other rows keep 0
     * and initImages then changes no unsent marker.
     */
    private static final int ONE_IMAGE = 1;
    private static final int ONE_IMAGE_WITH_TEXT = 2;
    private static final int TWO_IMAGES = 3;
    private ImageView imgvFirst;
    private ImageView imgvSecond;
    private ProgressBar pbImgvFirst;
    private ProgressBar pbImgvSecond;
    private TextView    tvMessage;
    /**
     * Decode tasks returned by QeImageUtils.setCorectlyRotatedImage are held weakly, so the row
     * does not keep them reachable, yet clearState and onDetachedFromWindow can cancel one still
     * running.
     */
    private WeakReference<AsyncTask> fLoadTaskImgv1;
    private WeakReference<AsyncTask> fLoadTaskImgv2;
    /**
     * Set true before a preview download starts, and set false when its listener reports an error
     * or success for the conversation this row still shows.
     */
    private boolean                  fDownloadingFile1;
    private boolean                  fDownloadingFile2;
    /**
     * True from inflate until the first initConversation. That first bind skips initImages and
     * initText because the layout listener added in initControls runs them once the views are
     * measured.
     */
    private boolean                  fFirstInitialization;
    private TextView imageUnsend;
    private TextView imageTextUnsend;
    private TextView twoImagesUnsend;

    
    int   lastItemBackgroudset=0;
	boolean longClick=true;
	boolean timeUp=false;
	private int rowLayout=0;
    public QeConversationRowImages(Context context) {
        this(context, null);
    }

    public QeConversationRowImages(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public QeConversationRowImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * isAction picks the answer layouts, and isTwoImage wins over isTextImage, so (true, true,
     * true) gives the two-image answer layout with rowLayout TWO_IMAGES. The inflated root view
     * must be this class or the cast throws.
     */
    public static QeConversationRowImages inflate(ViewGroup parent, boolean isAction, boolean isTwoImage, boolean isTextImage) {
        QeConversationRowImages contactView;
        if (isAction) {
            if (isTwoImage) {
                 contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_answer_two_images, parent, false);
                 contactView.rowLayout=TWO_IMAGES;
            }
            else if(!isTwoImage && !isTextImage)   {
                 contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_answer_image, parent, false);
                    contactView.rowLayout=ONE_IMAGE;
            }   else {
                 contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_answer_image_text, parent, false);
                contactView.rowLayout=ONE_IMAGE_WITH_TEXT;
            }
        }else{
            if (isTwoImage) {
                contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_two_images, parent, false);
            }
            else if(!isTwoImage && !isTextImage)   {
                contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_image, parent, false);
            }   else {
                contactView = (QeConversationRowImages) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_image_text, parent, false);
            }

        }

        contactView.initControls();
        // Set after initControls, which is safe because the layout listener it adds fires only on
        // a later layout pass.
        contactView.fFirstInitialization = true;
        Log.i("DEBUG","Image inflated");
        return  contactView;
    }


    /**
     * Shows the message only when it is non-null and non-empty. Otherwise the view is blanked and
     * set GONE so it takes no space. Layouts without a message view return early.
     */
    private void initText() {
        if(tvMessage==null){
            return;
        }

		if (fConversation.getMessage()!=null && !fConversation.getMessage().equals("")) {
		 tvMessage.setText(fConversation.getMessage());
		 tvMessage.setVisibility(View.VISIBLE);	
        }else{
        	tvMessage.setText("");
        	tvMessage.setVisibility(View.GONE);
        }
	}
	/**
	 * Sets the unsent marker for the row's layout kind, then fills the image views from cached
	 * thumbnail bytes or starts a preview download at QeDataContext's preferred width. With both
	 * files, each view gets one file; with a single file, it goes into the first view.
	 */
	private void initImages(){
        // the conversation the downloads below are for; their onError leaves a rebound row alone
        final QeConversation lConversation = fConversation;

        try{

        System.out.println("Conversation sended: "+fConversation.isfIsSended()+", message: "+fConversation.getMessage()+", File1: "+fConversation.getFile1()+", File2: "+fConversation.getFile2());
        System.out.println("Found row: "+rowLayout);
        // Any exception in the marker step is caught and logged, so the thumbnail work below still
        // runs.
        if(!fConversation.isfIsSended()){

            if(rowLayout==ONE_IMAGE){
                imageUnsend.setVisibility(VISIBLE);
                Log.i("Unsend", "Setting to Image row.");
            }else if(rowLayout==TWO_IMAGES){

                Log.i("Unsend", "Setting to Two Image row.");
                twoImagesUnsend.setVisibility(View.VISIBLE);
            }else if(rowLayout==ONE_IMAGE_WITH_TEXT){

                imageTextUnsend.setVisibility(View.VISIBLE);
                Log.i("Unsend", "Setting to Image and Text row.");

            }


        }else{
            // Markers are hidden only when visible, so a recycled row that last showed an unsent
            // entry is reset here.
            if(rowLayout==ONE_IMAGE){
                if(imageUnsend.getVisibility()==View.VISIBLE) {
                    imageUnsend.setVisibility(View.GONE);
                }

            }else if(rowLayout==TWO_IMAGES){
                if(twoImagesUnsend.getVisibility()==View.VISIBLE) {
                    twoImagesUnsend.setVisibility(View.GONE);
                }
            }else if(rowLayout==ONE_IMAGE_WITH_TEXT){
                if(imageTextUnsend.getVisibility()==View.VISIBLE) {
                    imageTextUnsend.setVisibility(View.GONE);
                }

            }

        }
            } catch (Exception e) {

            Log.i("Catched exception", "Exception while setting -There is no internet- text.");
            e.printStackTrace();
        }


		
		// With both files, each thumbnail is handled on its own, so one can come from the cache
		// while the other downloads.
		if (fConversation.getFile1() != null && fConversation.getFile2() != null  ) {
            // No cached thumbnail: the placeholder and spinner are shown and a preview is fetched.
            // The conversation is passed along and handed back in onSuccess.
            if (fConversation.getThumbnail1Data() == null) {
                pbImgvFirst.setVisibility(View.VISIBLE);
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fDownloadingFile1 = true;
                QeFilesController.downloadSharedImagePreview(fConversation.getFile1(), QeDataContext.getPrefferedPreviewWidth(), fConversation,
                        new IQeDonwloadShareImageListener<byte[], String>() {

                            @Override
                            public void onSuccess(byte[] imageData, QeConversation conversation) {

                                // The rotated bytes are stored on the conversation object and
                                // persisted through its contact's conversation list, so a later
                                // bind of the same entry takes the cached branch. A failing update
                                // is ignored.
                                conversation.setThumbnail1Data(QeImageUtils.correctImageRotation(imageData));
                                try {
                                    conversation.getContact().getConversations().update(conversation);
                                } catch (Exception e) { }
                                
                                    // The row may have been recycled for another conversation
                                    // while the download ran, so the image is drawn only if this
                                    // row still shows the very same object.
                                    if (fConversation == conversation) {
                                        pbImgvFirst.setVisibility(View.GONE);
                                        fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, conversation.getThumbnail1Data()));
                                        fDownloadingFile1 = false;
                                    }

                            }

                            @Override
                            public void onError(String errorMessage) {
                                // onError hides the spinner and clears the flag only if the row
                                // still shows the conversation of this download.
                                if (fConversation != lConversation) return;
                                pbImgvFirst.setVisibility(View.GONE);
                                fDownloadingFile1 = false;
                            }
                        });
            } else {
                // Cached thumbnail: the placeholder stays until the asynchronous decode task
                // started next delivers the rotated bitmap.
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.getThumbnail1Data()));
            }
			// The second thumbnail follows the same steps with the second view, spinner, flag and
			// task reference.
			if (fConversation.getThumbnail2Data()==null) {
				pbImgvSecond.setVisibility(View.VISIBLE);
				imgvSecond.setImageResource(R.drawable.symbol_photo);
				fDownloadingFile2 = true;
			QeFilesController.downloadSharedImagePreview(fConversation.getFile2(), QeDataContext.getPrefferedPreviewWidth(), fConversation,
                    new IQeDonwloadShareImageListener<byte[], String>() {
                        

                        @Override
                        public void onSuccess(byte[] imageData, QeConversation conversation) {
                        
                            conversation.setThumbnail2Data(QeImageUtils.correctImageRotation(imageData));
                            try {
                                conversation.getContact().getConversations().update(conversation);
                            } catch (Exception e) { }
                          
                                if (fConversation == conversation) {

                                    pbImgvSecond.setVisibility(View.GONE);

                                    fLoadTaskImgv2 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvSecond, conversation.getThumbnail2Data()));
                                    fDownloadingFile2 = false;
                                }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            if (fConversation != lConversation) return;
                            pbImgvSecond.setVisibility(View.GONE);
                            fDownloadingFile2 = false;
                        }
                    });
            }else{

                imgvSecond.setImageResource(R.drawable.symbol_photo);
                fLoadTaskImgv2 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvSecond, fConversation.getThumbnail2Data()));
				
			}
		}else if (fConversation.getFile1() != null ) {
            if (fConversation.getThumbnail1Data() == null) {
                pbImgvFirst.setVisibility(View.VISIBLE);
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fDownloadingFile1 = true;
                QeFilesController.downloadSharedImagePreview(fConversation.getFile1(), QeDataContext.getPrefferedPreviewWidth(), fConversation,
                        new IQeDonwloadShareImageListener<byte[], String>() {

                            @Override
                            public void onSuccess(byte[] imageData, QeConversation conversation) {

                                conversation.setThumbnail1Data(QeImageUtils.correctImageRotation(imageData));
                                try {
                                    conversation.getContact().getConversations().update(conversation);
                                } catch (Exception e) { }
                              
                                    if (fConversation == conversation) {
                                        pbImgvFirst.setVisibility(View.GONE);
                                        fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, conversation.getThumbnail1Data()));
                                        fDownloadingFile1 = false;
                                    }

                            }

                            @Override
                            public void onError(String errorMessage) {
                                if (fConversation != lConversation) return;
                                pbImgvFirst.setVisibility(View.GONE);
                                fDownloadingFile1 = false;
                            }
                        });
            } else {
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.getThumbnail1Data()));
            }
		}else if(fConversation.getFile2() != null){
            // a lone second file is shown in the first image view
            if (fConversation.getThumbnail2Data() == null) {
                // The first view's spinner and task reference are used, but fDownloadingFile2 and
                // the thumbnail-2 data, because the data belongs to the second file.
                pbImgvFirst.setVisibility(View.VISIBLE);
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fDownloadingFile2 = true;
                QeFilesController.downloadSharedImagePreview(fConversation.getFile2(), QeDataContext.getPrefferedPreviewWidth(), fConversation,
                        new IQeDonwloadShareImageListener<byte[], String>() {

                            @Override
                            public void onSuccess(byte[] imageData, QeConversation conversation) {

                                conversation.setThumbnail2Data(QeImageUtils.correctImageRotation(imageData));
                                try {
                                    conversation.getContact().getConversations().update(conversation);
                                } catch (Exception e) { }
                              
                                    if (fConversation == conversation) {
                                        pbImgvFirst.setVisibility(View.GONE);
                                        fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.getThumbnail2Data()));
                                        fDownloadingFile2 = false;
                                    }

                            }

                            @Override
                            public void onError(String errorMessage) {
                                if (fConversation != lConversation) return;
                                pbImgvFirst.setVisibility(View.GONE);
                                fDownloadingFile2 = false;
                            }
                        });
            } else {
                imgvFirst.setImageResource(R.drawable.symbol_photo);
                fLoadTaskImgv1 = new WeakReference<>(QeImageUtils.setCorectlyRotatedImage(imgvFirst, fConversation.getThumbnail2Data()));
            }
        }
	}

    /**
     * With enable true, long clicks on the row or on either image check the row, and a tap on an
     * image opens the photo viewer. With enable false, one shared listener on the row and both
     * images turns a tap into an item click of the parent ListView, and the image long-click
     * listeners are removed; the row's own long-click listener is left as it was. The parent must
     * be a ListView or the casts throw.
     */
    private void configureClickHandlers(boolean enable)
    {
        if (enable) {
            this.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Log.i("LongCLICK", "LOOOONG");
                    selectSelf();
                    return true;

                }
            });
            if (imgvFirst != null) {

                imgvFirst.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                       showImageDetail();
                    	
                    }
                });
                imgvFirst.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        Log.i("LongCLICK", "LOOOONG");
                        selectSelf();
                        return true;

                    }
                });
            }
            if (imgvSecond != null) {

                imgvSecond.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View v) {
                       showImageDetail();
                        
                    }
                });
                imgvSecond.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        Log.i("LongCLICK", "LOOOONG");
                        selectSelf();
                        return true;

                    }
                });
            }
           
        } else {
            View.OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("Click", "Clicking...");
                    Log.i("Click", "Click went through");
                    // The position is looked up at click time because a recycled row moves between
                    // positions. The item id passed is always 0.
                    int positionForView = ((ListView) getParent()).getPositionForView(QeConversationRowImages.this);
                    ((ListView) getParent()).performItemClick(QeConversationRowImages.this, positionForView, 0);
                }
            };
            this.setOnClickListener(onClickListener);
            if (imgvFirst != null) {
                imgvFirst.setOnClickListener(onClickListener);
                imgvFirst.setOnLongClickListener(null);
            }
            if (imgvSecond != null) {
                imgvSecond.setOnClickListener(onClickListener);
                imgvSecond.setOnLongClickListener(null);
            }
        }
    }

    /**
     * The conversation is pushed into QeObjectStore and only the returned key travels in the
     * intent under "CONVERSATION". SplitScreen picks the split viewer; any other viewing option
     * picks the turning viewer.
     */
    private void showImageDetail(){
        String conversationKey = QeObjectStore.getDefault().pushStrong(fConversation );
        if (QeLocalUser.getInstance().getPhotoViewingOption() == QePhotoViewingOptions.SplitScreen) {
            Intent intent = new Intent(getContext(), QePhotoSplitActivity.class);
            intent.putExtra("CONVERSATION", conversationKey);
            getContext().startActivity(intent);
        }else {
            Intent intent = new Intent(getContext(), QePhotoTurningActivity.class);
            intent.putExtra("CONVERSATION", conversationKey);
            getContext().startActivity(intent);
        }
    }

    /**
     * Checks this row in the parent ListView and records its position in
     * QeApplication.blockedSelection. For example, if row 3 is selected and then row 5 within the
     * second, row 3's runnable finds 5 and leaves it for row 5's runnable to clear.
     */
    private void selectSelf() {
        int aPosition = ((ListView) getParent()).getPositionForView(this);
        ((ListView) getParent()).setItemChecked(aPosition, true);
        QeApplication.blockedSelection = aPosition;
        // release the selection block after a second unless another row took it
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (aPosition == QeApplication.blockedSelection) {
                    QeApplication.blockedSelection = -1;
                }
            }
        }, 1000);
    }

    /**
     * Views absent from the inflated layout stay null, such as the second image in one-image
     * layouts or markers belonging to other layouts. Images and text are first filled once a
     * global layout happens on the second image view if there is one, else on the first, so they
     * have real sizes. Click handlers start enabled.
     */
    @Override
	   protected void initControls() {
	   	super.initControls();
	   	imgvFirst = (ImageView) findViewById(R.id.row_conversation_imgv_first);
	       imgvSecond = (ImageView) findViewById(R.id.row_conversation_imgv_second);
			imageUnsend=(TextView)findViewById(R.id.tWImageNoSend);
          imageTextUnsend=(TextView)findViewById(R.id.tWImageTextNoSend);;
          twoImagesUnsend=(TextView)findViewById(R.id.tWTwoImageNoSend);;

           if(imgvSecond==null){
               imgvFirst.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                   @SuppressWarnings("deprecation")
                   @Override
                   public void onGlobalLayout() {
                       // The listener removes itself first, so later layout passes do not rerun
                       // initImages and start new downloads.
                       imgvFirst.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                       initImages();
                       initText();
                   }
               });
           }else{
               imgvSecond.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                   @SuppressWarnings("deprecation")
                   @Override
                   public void onGlobalLayout() {
                       imgvSecond.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                       initImages();
                       initText();
                   }
               });
           }
        		 configureClickHandlers(true);
        	// These lookups come after the listener is added. That works because the listener runs
        	// only on a later layout pass, after this method has returned.
        	pbImgvFirst = (ProgressBar) findViewById(R.id.row_conversation_pb_imgv_first);
        	pbImgvSecond = (ProgressBar) findViewById(R.id.row_conversation_pb_imgv_second);
        	tvMessage = (TextView) findViewById(R.id.row_conversation_tv_message);
			
		}
	   /**
	    * The first bind after inflate leaves filling to the pending layout listener. Later binds
	    * fill images and text at once.
	    */
	   @Override
	public void initConversation(QeConversation aConversation, QeConversationsAdapter anAdapter) {
	    super.initConversation(aConversation, anAdapter);
        if (fFirstInitialization) {
            fFirstInitialization = false;
        } else {
            // A height of 0 means a view has not been laid out yet, so it is invalidated before
            // thumbnails are set on it.
            if ((imgvFirst.getHeight() == 0) || (imgvSecond != null && imgvSecond.getHeight() == 0)) {
                imgvFirst.invalidate();
                if (imgvSecond != null) {
                    imgvSecond.invalidate();
                }
            }
            initImages();
            initText();
        }
	}

	/**
	 * Prepares the row for reuse: clears the bitmaps, spinners and text and cancels pending decode
	 * tasks with interruption. Downloads already started are not cancelled; the identity check in
	 * their callbacks keeps them from drawing into a reused row.
	 */
	@Override
	public void clearState() {
        super.clearState();
        imgvFirst.setImageBitmap(null);
        if (imgvSecond != null) {
            imgvSecond.setImageBitmap(null);
        }
        pbImgvFirst.setVisibility(View.GONE);
        if (pbImgvSecond != null) {
            pbImgvSecond.setVisibility(View.GONE);
        }

        if (tvMessage != null) {
            tvMessage.setText(null);
        }
        if ((fLoadTaskImgv1!=null) && (fLoadTaskImgv1.get()!=null)) {
        	 fLoadTaskImgv1.get().cancel(true);
		}
        
        if ((fLoadTaskImgv2!=null) && (fLoadTaskImgv2.get()!=null)) {
        	 fLoadTaskImgv2.get().cancel(true);
		}
	}
	/**
	 * Cancels decode tasks that are still reachable when the row leaves the window. A cleared weak
	 * reference needs no cancel.
	 */
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ((fLoadTaskImgv1!=null) && (fLoadTaskImgv1.get()!=null)) {
   	 fLoadTaskImgv1.get().cancel(true);
		}
   
   if ((fLoadTaskImgv2!=null) && (fLoadTaskImgv2.get()!=null)) {
   	 fLoadTaskImgv2.get().cancel(true);
		}
   }

    /**
     * Editing mode switches to the forwarding handlers, so taps select list items instead of
     * opening images.
     */
    @Override
    public void setEditingMode(boolean isEditingMode) {
        super.setEditingMode(isEditingMode);
        configureClickHandlers(!isEditingMode);
    }
    
    /**
     * imgvSecond is null in one-image layouts, so callers must check it.
     */
    public ImageView getImgvFirst() {
		return imgvFirst;
	}

	public ImageView getImgvSecond() {
		return imgvSecond;
	}
}
