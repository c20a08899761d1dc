/*
 * Builds the rationale screen entirely in code: a large title, body text and a full-width close
 * button that finishes the activity. They are stacked vertically inside a ScrollView so long text
 * can scroll.
 */
package com.galvolor.taldenia.boxing;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Rationale screen for the health permissions.
public final class HealthPermissionsRationaleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24 dp converted to pixels. At density 2.0 this is 48 px. The body then gets 24 px above
        // and 48 px below.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.health_rationale_title);
        title.setTextSize(22f);
        content.addView(title);

        TextView body = new TextView(this);
        body.setText(R.string.health_rationale_body);
        body.setTextSize(16f);
        body.setPadding(0, padding / 2, 0, padding);
        content.addView(body);

        Button close = new Button(this);
        close.setText(R.string.health_rationale_close);
        // finish returns to whatever launched this screen.
        close.setOnClickListener(view -> finish());
        content.addView(close, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        ScrollView scrollView = new ScrollView(this);
        // WRAP_CONTENT height lets the column grow past the screen so the ScrollView can scroll
        // it.
        scrollView.addView(content, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        setContentView(scrollView);
    }
}
