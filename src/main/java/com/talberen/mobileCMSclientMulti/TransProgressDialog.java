/*
 * Shows a dialog in the TransProgressDialog style whose content is a default ProgressBar. The show
 * overloads fill in default values and pass them to the six-argument one, which builds, shows and
 * returns the dialog.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class TransProgressDialog extends Dialog {

    public TransProgressDialog(Context context){
        super(context, R.style.TransProgressDialog);

    }



    /**
     * Defaults to a dialog the user cannot cancel, with no cancel listener.
     */
    public static TransProgressDialog show(Context context, CharSequence title,
                                           CharSequence message) {
        return show(context, title, message, false);
    }

    public static TransProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static TransProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static TransProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The custom style is applied through the Dialog constructor.
        TransProgressDialog dialog = new TransProgressDialog(context);
        dialog.setTitle(title);
        // With cancelable false, the back key does not dismiss the dialog, so the caller must
        // dismiss the returned dialog.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        /* The next line will add the ProgressBar to the dialog. */
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is already showing when it is returned.
        dialog.show();

        return dialog;
    }
}
