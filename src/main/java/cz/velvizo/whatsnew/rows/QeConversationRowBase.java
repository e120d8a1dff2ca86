/*
 * Base for conversation list rows: binding a conversation shows its time and, the first time it is
 * displayed, marks it shown, stores that in the database and notifies its contact with
 * "conversations", the name QeContactRow.onValueChanged maps to its history icon refresh.
 * Subclasses call initControls after inflation so tvTime exists before initConversation, and may
 * override setEditingMode and clearState, which do nothing here.
 */
package cz.velvizo.whatsnew.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.velvizo.whatsnew.QeApplication;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.adapters.QeConversationsAdapter;
import cz.velvizo.whatsnew.model.QeConversation;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.DateFormat;

public abstract class QeConversationRowBase extends RelativeLayout {

        /**
         * ARGB with alpha 0x80, a half-transparent white.
         */
        public final static int SELECTED_BACKGROUND_COLOR = 0x80FFFFFF;
        /**
         * Held weakly so a row does not keep the adapter alive; it is not read in this class.
         */
        protected WeakReference<QeConversationsAdapter> fAdapter;

        protected QeConversation fConversation;
        protected TextView tvTime;

        //region Constructors
        public QeConversationRowBase(Context context) {
            this(context, null);
        }

        public QeConversationRowBase(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public QeConversationRowBase(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        //endregion

        //region Protected Methods
        protected void initControls(){
            tvTime = (TextView) findViewById(R.id.row_conversation_tv_time);
        }
        //endregion

        //region Public Methods
        public void initConversation(QeConversation conversation, QeConversationsAdapter adapter){
            this.fConversation = conversation;
            this.fAdapter = new WeakReference<>(adapter);
            // Only an unshown conversation is updated, so displaying it again writes nothing; an
            // SQLException is printed and the contact is still notified.
            if(!fConversation.isIsShowed()){
                fConversation.setShowed(true);
                try {
                    QeApplication.getDataContext().getDatabaseHelper().getDaoConversations().update(fConversation);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                fConversation.getContact().notifyManualChange("conversations");
            }
            // Time only, in the device's 12 or 24 hour format.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(QeApplication.getAppContext());
            tvTime.setText(timeFormat.format(fConversation.getDate()));
        }

        public QeConversation getConversation() {
            return fConversation;
        }

        public void setEditingMode(boolean value) { }

        @Override
        public void setSelected(boolean value){
            if (value) {
                setBackgroundColor(SELECTED_BACKGROUND_COLOR);
            } else {
                // Zero is fully transparent, clearing the highlight.
                setBackgroundColor(0);
            }
        }

        public void clearState(){ }
        //endregion
}
