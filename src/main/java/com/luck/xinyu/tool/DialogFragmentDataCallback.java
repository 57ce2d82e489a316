package com.luck.xinyu.tool;

/** Implemented by the activity that shows a CommentDialogFragment. */
public interface DialogFragmentDataCallback {

    /** The draft to fill the comment box with. */
    String getCommentText();

    /** Keeps the draft when the dialog closes. */
    void setCommentText(String commentText);

    /** Sends the comment. */
    void dealCommentText(String commentText);
}
