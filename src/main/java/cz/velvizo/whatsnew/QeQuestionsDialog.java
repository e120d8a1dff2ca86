/*
 * Shows the shared question list in a dialog sized to fit its rows, and hands a snapshot of the
 * questions to the answer screen or the contact selection screen. onCreate registers the dialog as
 * a listener on the application's question list and binds that same list object to the adapter, so
 * fQuestions, the adapter and the data context all share one list. onDetachedFromWindow drops the
 * registration. Sizing runs once in onCreate, again after the first layout pass gives the reply
 * row its real height, and again whenever questions are added. When removals leave the list empty,
 * the dialog dismisses itself.
 */
package cz.velvizo.whatsnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cz.velvizo.whatsnew.adapters.QeQuestionsAdapter;
import cz.velvizo.whatsnew.model.QeObservableDatabaseList;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;
import java.util.Collection;

public class QeQuestionsDialog extends Dialog implements QeObservableDatabaseList.IQeObservableDatabaseListener
{
	private QeQuestionsAdapter fAdapter;
	private ArrayList<QeQuestion> fQuestions;
	private ListView lvQuestions;
    private RelativeLayout rlReplyToAll;
	private Button btnReplyToAll;
    private ImageButton btnAddNewContact;

	/**
	 * Takes any Activity, but updateLayoutSize casts the base of the dialog's context to
	 * QeMainActivity, so opening the dialog from any other activity throws ClassCastException
	 * there.
	 */
	public QeQuestionsDialog(Activity context) {
		super(context);
	}

    /**
     * Sizes the dialog from the full screen height minus the action bar height and 20 px, giving
     * each question a row of 50 dp plus the row holding the reply button. For example, 3 questions
     * at density 2 with a 120 px button row give 3*50*2 + 120 + 20 = 440 px, capped at the space
     * left on screen.
     */
    private void updateLayoutSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight= metrics.heightPixels;

        // The height read here is only a fallback. It is replaced below whenever the theme
        // resolves actionBarSize, which gives the themed size in pixels rather than the bar's
        // current height.
        int actionBarHeight = ((QeMainActivity)((ContextThemeWrapper) getContext()).getBaseContext()).getSupportActionBar().getHeight();
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getContext().getResources().getDisplayMetrics());
        }


        int maxHeight = screenHeight - actionBarHeight - 20;
        // This is zero on the first call from onCreate, because the row has not been laid out yet.
        // The global layout listener reruns the calculation once the row has been measured.
        int buttonsRowHeight = rlReplyToAll.getHeight();
        int neededHeigh = (int)((fQuestions.size() * QeCommonConsts._RowHeight * metrics.density) + buttonsRowHeight  + 20);

        int dialogOptimalHeight = neededHeigh > maxHeight ? maxHeight : neededHeigh;

        // The width leaves out 40 px of the screen width, and the top margin places the dialog
        // below the action bar. Each call replaces the LinearLayout's params.
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(screenWidth - 40, dialogOptimalHeight);
        parms.setMargins(0, actionBarHeight, 0, 0);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.dialog_questions);
        layout.setLayoutParams(parms);

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QeApplication.getDataContext().getQuestions().addListener(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_questions);

        rlReplyToAll = (RelativeLayout) findViewById(R.id.dialog_questions_rl_reply_to_all);
		lvQuestions = (ListView) findViewById(R.id.dialog_questions_lv);
		fQuestions = QeApplication.getDataContext().getQuestions();
		fAdapter = new QeQuestionsAdapter(getContext(), fQuestions);
		lvQuestions.setAdapter(fAdapter);

		btnReplyToAll = (Button) findViewById(R.id.dialog_questions_btn_reply_to_all);
		btnReplyToAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A copy is pushed, so the receiving screen gets the questions as they were at the
                // click, not the live list the dialog keeps observing. Only the store key travels
                // in the intent, under QUESTIONS.
                ArrayList<QeQuestion> data = new ArrayList<>();
                data.addAll(fQuestions);
                String fQeustionsKey = QeObjectStore.getDefault().pushStrong(data);

                Intent intent = new Intent(getContext(), QeAnswerActivity.class);
                intent.putExtra("QUESTIONS", fQeustionsKey);
                getContext().startActivity(intent);
            }
        });

        btnAddNewContact = (ImageButton) findViewById(R.id.ib_add);
        btnAddNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                goToSelectReplyContacts();
            }
        });

        // Recalculate size after mesurement done
        updateLayoutSize();

        rlReplyToAll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so it fires only once. Otherwise every later
                // layout pass, including the one caused by setting new params, would run it again.
                rlReplyToAll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateLayoutSize();
            }
        });
	}

    /**
     * Uses the same snapshot-and-key handoff as the reply button, but opens the contact selection
     * screen, which reads the key from the QUESTIONS extra.
     */
    private void goToSelectReplyContacts()
    {
        ArrayList<QeQuestion> data = new ArrayList<>();
        data.addAll(fQuestions);
        String fQeustionsKey = QeObjectStore.getDefault().pushStrong(data);

        Intent intent = new Intent(getContext(), QeSelectReplyContactsActivity.class);
        intent.putExtra("QUESTIONS", fQeustionsKey);
        getContext().startActivity(intent);
    }

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Balances the addListener in onCreate, so the shared list stops calling back into a
		// dialog that is gone.
		QeApplication.getDataContext().getQuestions().removeListener(this);
	}

	// Events

	@Override
	public void onItemsAdded(Object sender, Collection data) {
        // fQuestions is the observed list itself, so no copy needs updating. The size is
        // recalculated for the new count before the adapter redraws.
        updateLayoutSize();
		fAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemsRemoved(Object sender, Collection data) {
		fQuestions.removeAll(data);
		fAdapter.notifyDataSetChanged();
		// An empty list leaves nothing to answer, so the dialog closes itself.
		if (fQuestions.size() == 0){
			dismiss();
		}
	}
}
