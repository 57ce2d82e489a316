/*
 * Fills a static page in one pass in onCreate. Two string resource ids start at the help defaults,
 * the extra may swap them, and both are then set on the nav title and the text view; no state
 * outlives onCreate.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.leon.statusbar.utils.StatusBarUtils;

/**
 * Shows a text page chosen by the "cateId" extra: "agreement" for the user agreement, "user" for
 * the privacy note, and the usage help when there is no extra.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and status bar colour are applied before setContentView, so the layout inflated
        // next picks them up.
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(HelpActivity.this, R.color.navColor);
        this.setContentView(R.layout.activity_help);

        // These defaults stay when the extra is absent or matches neither value. equals is called
        // on the literal, so a null extra takes this path without a NullPointerException.
        int titleId = R.string.help_title;
        int textId = R.string.help_text;
        String cateId = getIntent().getStringExtra("cateId");
        if ("agreement".equals(cateId)) {
            titleId = R.string.agreement_title;
            textId = R.string.agreement_text;
        } else if ("user".equals(cateId)) {
            titleId = R.string.user_title;
            textId = R.string.user_text;
        }

        TextView navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText(titleId);
        TextView helpTextView = (TextView) findViewById(R.id.helpText);
        helpTextView.setText(textId);

        Button buttonBack = (Button) findViewById(R.id.buttonBackTag);
        // Back only finishes this activity, returning to whatever screen started it.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });
    }
}
