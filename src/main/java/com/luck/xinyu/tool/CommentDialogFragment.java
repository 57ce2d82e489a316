/*
 * Builds the comment row in code: a weighted EditText beside a send button, inside a title-less
 * dialog pinned to the bottom of the window with the keyboard forced open. The draft travels both
 * ways through the host: onCreateDialog reads it in and onDismiss writes the current text back.
 * Sending clears the box before dismissing, so the stored draft becomes empty. commentType and
 * replyUserName must be set before the dialog is created, since only onCreateDialog reads them.
 */
package com.luck.xinyu.tool;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Comment box at the bottom of the screen. The host activity implements DialogFragmentDataCallback:
 * the box starts with its draft, 发送 hands the text to dealCommentText, and closing without
 * sending gives the draft back through setCommentText.
 */
public class CommentDialogFragment extends DialogFragment {

    /** 0 for a new comment, 1 for a reply to replyUserName. */
    public int commentType = 0;
    public String replyUserName;

    private DialogFragmentDataCallback callback;
    private EditText commentEdit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host activity does not
        // implement the callback.
        callback = (DialogFragmentDataCallback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        int pad = dp(10);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);

        commentEdit = new EditText(ctx);
        commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        commentEdit.setMaxLines(4);
        if (commentType == 1 && replyUserName != null) {
            commentEdit.setHint("回复 " + replyUserName);
        } else {
            commentEdit.setHint("写评论...");
        }
        // Width 0 with weight 1 gives the edit box all the width the send button leaves.
        root.addView(commentEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final Button sendButton = new Button(ctx);
        sendButton.setText("发送");
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sendParams.leftMargin = pad;
        root.addView(sendButton, sendParams);

        // A restored draft puts the cursor at its end, so typing continues it.
        String draft = callback.getCommentText();
        if (draft != null) {
            commentEdit.setText(draft);
            commentEdit.setSelection(commentEdit.getText().length());
        }
        // Send is enabled only when the text has a non-whitespace character. This is checked here
        // for the draft and again after each edit, so a box holding only spaces keeps it disabled.
        sendButton.setEnabled(commentEdit.getText().toString().trim().length() > 0);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = commentEdit.getText().toString();
                // Clearing before dismiss makes onDismiss hand back an empty draft, so a sent
                // comment is not offered again next time.
                commentEdit.setText("");
                callback.dealCommentText(text);
                dismiss();
            }
        });

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // A tap outside closes the dialog through onDismiss, which keeps the unsent text as the
        // draft.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Shows the keyboard on open and resizes the window so the bottom row stays above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentEdit.requestFocus();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips the save when the fragment was never attached or its dialog was never built.
        if (callback != null && commentEdit != null) {
            callback.setCommentText(commentEdit.getText().toString());
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 is 26.25 +
     * 0.5 = 26.75, which becomes 26.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
