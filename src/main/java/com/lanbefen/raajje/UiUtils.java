/*
 * Static helpers the screens call: a connectivity check before requests, a message dialog that
 * also dismisses the caller's spinner, status and navigation bar colouring during screen setup,
 * and copying text to the clipboard. showNoInternetDialog is showMessageDialog with a fixed error
 * text.
 */
package com.lanbefen.raajje;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The network check, message dialogs and window colours that every screen shares.
 */
public class UiUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that is still
        // connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void showNoInternetDialog(Activity activity, ProgressDialog progressDialog) {
        showMessageDialog(activity, "No internet connection! Please check your connection and try again.", true, progressDialog);
    }

    /**
     * Dismisses the progress dialog, if any, and shows the message in a dialog; an error gets the
     * error dialog.
     */
    public static void showMessageDialog(Activity activity, String message, Boolean error, ProgressDialog progressDialog) {
        try {
            // A null spinner throws here and one already closed does nothing. The catch ignores
            // the throw, so callers may pass a spinner they never created.
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The error flag chooses both the layout and the title, "Error" or "Success".
        dialog.setContentView(error ? R.layout.dialog_light_error : R.layout.dialog_light);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 90% of the screen width, for example 972 pixels on a screen 1080 pixels
        // wide, and its height fits the content.
        lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ((TextView) dialog.findViewById(R.id.title)).setText(error ? "Error" : "Success");
        ((TextView) dialog.findViewById(R.id.content)).setText(message);
        ((Button) dialog.findViewById(R.id.bt_follow)).setText("OK");
        // Only OK and the close icon remain, and both just dismiss.
        dialog.findViewById(R.id.bt_cancel).setVisibility(View.GONE);
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        ((Button) dialog.findViewById(R.id.bt_follow)).setOnClickListener(dismiss);
        ((ImageButton) dialog.findViewById(R.id.bt_close)).setOnClickListener(dismiss);
        dialog.show();
        // The size is applied to the window after show().
        dialog.getWindow().setAttributes(lp);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds itself for the colour set next to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static void setLightStatusBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // ORs in the light-status-bar flag and keeps the flags already set, so the status bar
        // icons draw dark.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void applyNavigationBarColor(Activity activity) {
        // Colours the navigation bar with the app's primary colour.
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.primary));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled "code" and replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", text));
    }
}
