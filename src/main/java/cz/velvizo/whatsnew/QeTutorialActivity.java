/*
 * Tutorial shown once after the first log in: a few pages on poking and answering, one at a time;
 * the button on the last page closes it.
 */
package cz.velvizo.whatsnew;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

public class QeTutorialActivity extends AppCompatActivity {

    private String[] fPages;
    private int fPage = 0;
    private TextView tvText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        getSupportActionBar().hide();

        fPages = getResources().getStringArray(R.array.tutorial_pages);
        tvText = (TextView) findViewById(R.id.tutorial_text);
        tvText.setText(fPages[fPage]);
        ((Button) findViewById(R.id.tutorial_next)).setOnClickListener(v -> {
            if (++fPage < fPages.length) {
                tvText.setText(fPages[fPage]);
            } else {
                finish();
            }
        });
    }
}
