/*
 * Displays pending questions, each row showing the asking contact's name, a profile picture or
 * placeholder, and two buttons. Ignore logs the action and removes the question from the adapter.
 * Single answer stores a one-item list in QeObjectStore and starts QeAnswerActivity with the
 * returned key in the QUESTIONS extra. Recycled rows are reused, and both button listeners are
 * replaced on every bind.
 */
package cz.velvizo.whatsnew.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velvizo.logging.Loggly;
import cz.velvizo.whatsnew.QeAnswerActivity;
import cz.velvizo.whatsnew.QeObjectStore;
import cz.velvizo.whatsnew.R;
import cz.velvizo.whatsnew.model.QeContact;
import cz.velvizo.whatsnew.model.QeQuestion;

import java.util.ArrayList;

public class QeQuestionsAdapter extends ArrayAdapter<QeQuestion> {
    private final Context fContext;
    /**
     * This is the same list object the superclass modifies, so remove in btnIgnoreClicked also
     * drops the item that getView reads here by position.
     */
    private final ArrayList<QeQuestion> fQuestions;

    public QeQuestionsAdapter(Context context, ArrayList<QeQuestion> questions) {
        super(context, R.layout.row_questions, questions);
        fContext = context;
        fQuestions = questions;
    }

    private void btnIgnoreClicked(QeQuestion question) {
        Loggly.i("UserAction", "User ignore question from " + question.getContact().getId());
        // ArrayAdapter.remove deletes the item from the shared list and notifies the ListView, so
        // the row disappears on the next layout.
        remove(question);
    }

    private void btnSingleAnswer(QeQuestion question) {
        ArrayList<QeQuestion> arr = new ArrayList<>();
        arr.add(question);
        // The list travels through the object store rather than inside the Intent. The started
        // activity has to look it up with this key.
        String key = QeObjectStore.getDefault().pushStrong(arr);

        Intent cameraIntent = new Intent(getContext(), QeAnswerActivity.class);
        cameraIntent.putExtra("QUESTIONS", key);

        getContext().startActivity(cameraIntent);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View row = convertView;
        // A new row is inflated only when no recycled row is supplied.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) fContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                row = inflater.inflate(R.layout.row_questions, container, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        TextView tvName = (TextView) row.findViewById(R.id.row_questions_name);
        ImageView img = (ImageView) row.findViewById(R.id.row_questions_imgv_profile_image);

        final QeQuestion question = fQuestions.get(position);
        QeContact cont = question.getContact();
        tvName.setText(cont.getName());

        // The placeholder is set explicitly so that a recycled row does not keep the previous
        // contact's photo.
        if (cont.getProfileImageData() == null) {
            img.setImageResource(R.drawable.row_question_image_nophoto);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(cont.getProfileImageData(), 0, cont.getProfileImageData().length);
            img.setImageBitmap(bitmap);
        }

        Button btnIgnore = (Button) row.findViewById(R.id.row_questions_btn_ignore);
        // New listeners are attached on every bind so that the captured final question matches
        // this position, not the question a recycled row showed before.
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnIgnoreClicked(question);
            }
        });

        Button btnSingleAnswer = (Button) row.findViewById(R.id.row_questions_btn_single_answer);
        btnSingleAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSingleAnswer(question);
            }
        });

        return row;
    }
}
