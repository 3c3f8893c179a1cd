/*
 * A link span that also serves as a click listener for dialog buttons and views, so each of them
 * reuses URLSpan's URL-opening behaviour. A flag chooses whether the link text is underlined.
 */
package com.dratanex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class OpenInBrowserListener extends URLSpan implements DialogInterface.OnClickListener, View.OnClickListener {

    protected final boolean underline;

    public OpenInBrowserListener(String url) {
        this(url, true);
    }

    public OpenInBrowserListener(String url, boolean underline) {
        super(url);
        this.underline = underline;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast requires the dialog to be an AlertDialog. The pressed button becomes the view
        // passed to URLSpan's click handling.
        View view = AlertDialog.class.cast(dialog).getButton(which);
        this.onClick(view);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underline);
    }
}
