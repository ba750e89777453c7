// Stand-in for the cross-promotion dialog library (not served by any registry): "more apps" dialog with an empty list, optionally an exit prompt.
package com.crs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class CrsDialogFragment extends DialogFragment {
    private static Context appContext;

    private OnExitListener onExitListener;

    public interface OnExitListener {
        void onExit();
    }

    public CrsDialogFragment() {
    }

    public static void init(Context context) {
        // The promotion list would be fetched here; in this stand-in it is always empty.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public CrsDialogFragment setOnExitListener(OnExitListener listener) {
        this.onExitListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("More apps")
                .setMessage("No other apps to show.");
        final OnExitListener listener = onExitListener;
        if (listener != null) {
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onExit();
                }
            });
            builder.setNegativeButton("Cancel", null);
        } else {
            builder.setPositiveButton("Close", null);
        }
        return builder.create();
    }
}
