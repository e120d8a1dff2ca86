/*
 * Shows a list row for a text-only conversation entry. inflate picks the answer or normal text
 * layout and looks up its views at once. initConversation sets the message, re-enables long-click
 * selection and toggles an unsent marker. Editing mode swaps long-click selection for taps that
 * become item clicks of the parent ListView.
 */
package cz.velvizo.whatsnew.rows;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.adapters.QeConversationsAdapter;
import cz.velvizo.whatsnew.model.QeConversation;

public class QeConversationRowText extends QeConversationRowBase {

    private TextView tvMessage;

    private TextView textUnsend;
    
    
   
    
int  lastItemBackgroudset=0;
boolean longClick=true;
boolean timeUp=false;

    /**
     * isAction picks the answer layout, and the layout's root view must be this class. Controls
     * are looked up straight away because text needs no measured size.
     */
    public static QeConversationRowText inflate(ViewGroup parent, boolean isAction) {
    	QeConversationRowText rowBase;
    	if (isAction) {
    		rowBase= (QeConversationRowText) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_answer_text, parent, false); 
        
        }
        else { 
         rowBase = (QeConversationRowText) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation_text, parent, false);
         
      
         
        }
    	 rowBase.initControls();
    	 return rowBase;
    }
    
    public QeConversationRowText(Context context) {
        this(context, null);
    }

    public QeConversationRowText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public QeConversationRowText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    


    


    @Override
    protected void initControls() {
        super.initControls();
        textUnsend=(TextView)findViewById(R.id.tWTextNoSend);
        tvMessage = (TextView) findViewById(R.id.row_conversation_tv_message);
    }


    
    /**
     * With enable true, only the long-click listener is set, so a click listener added earlier in
     * editing mode stays on the row. With enable false, taps become item clicks of the parent
     * ListView at the row's current position, and long clicks are removed.
     */
    private void configureClickHandlers(boolean enable) {
        if (enable) {
            this.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                	selectSelf();
                    
                    return true;
                }
            });
           
         
        } else {
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    	int positionForView = ((ListView) getParent()).getPositionForView(QeConversationRowText.this);

                    	((ListView) getParent()).performItemClick(QeConversationRowText.this, positionForView, 0);
                    
                  
                    
                }
            });
            this.setOnLongClickListener(null);
           
        }
 
    }
    /**
     * Posts to the main looper: after 600 ms, if longClick is still true and the row still shows
     * the same conversation in its list, it sets timeUp and highlights the row.
     */
    public void timeUp(){
        final QeConversation lConversation = fConversation;
        Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	if(longClick && fConversation == lConversation && getParent() != null){
            		timeUp=true;
                    setItemCheckedBackground();
            		}
            }
   
        }, 600);
    }
    
    /**
     * Same selection as the image row: checks this row and clears QeApplication.blockedSelection
     * after a second only if it still holds this position.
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
     * Records this row's position in lastItemBackgroudset and paints the background 0x80ffffff,
     * white at about half opacity in ARGB.
     */
    public void setItemCheckedBackground(){
    	  	lastItemBackgroudset = ((ListView) getParent()).getPositionForView(this);
    	  	((ListView) getParent()).getItemAtPosition(lastItemBackgroudset);
    	  	setBackgroundColor(0x80ffffff);  	
  	
  }
	/**
	 * Long-click selection is enabled again on every bind, even after editing mode has set the
	 * forwarding handler.
	 */
	@Override
    public void initConversation(QeConversation aConversation, QeConversationsAdapter anAdapter) {
		
        super.initConversation(aConversation, anAdapter);
        tvMessage.setText(aConversation.getMessage());
        
        configureClickHandlers(true);
        try {
     	   // The marker is shown only for an unsent entry with no file references and no file
     	   // data, and is hidden for a sent entry with no file references. Any other case, such as
     	   // an unsent entry holding file-1 data, leaves the marker as it was.
     	   if (!aConversation.isfIsSended() && aConversation.getFile1()==null && aConversation.getFile2()==null) {
     		   if (aConversation.getFile1Data()==null && aConversation.getFile2Data()==null) {
     			   textUnsend.setVisibility(View.VISIBLE);
     		   }
     		  
     	   }else if(aConversation.isfIsSended() && aConversation.getFile1()==null && aConversation.getFile2()==null ){

                        if (textUnsend.getVisibility() == View.VISIBLE) {

                            textUnsend.setVisibility(View.GONE);
                        }
     	   }
        } catch (Exception e) {
     	 
     	   Log.i("Catched exception", "Exception while setting -There is no internet- text.");
        }
        
        
       
        
    }

    @Override
    public void setEditingMode(boolean isEditingMode) {
        super.setEditingMode(isEditingMode);
        configureClickHandlers(!isEditingMode);
    }

    /**
     * Clears the message text after the base state is reset, so a reused row starts blank.
     */
    @Override
    public void clearState() {
        super.clearState();
        tvMessage.setText(null);
    }
}
