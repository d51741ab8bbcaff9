/*
 * Builds and shows a one-button alert from a custom layout, and resizes a fragment dialog's view
 * to a fraction of the screen width. Both showMessage overloads pass the "ok" string and no
 * listeners to showSimpleBodyActionDialog. That method inflates the layout, fills and possibly
 * hides the title, shows the dialog, then applies the bold app typeface to its button. Any
 * exception while building or showing is printed and swallowed, so the caller gets neither a
 * dialog nor an error.
 */
package com.minelix.bitacora.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.typeface.Typefaces;

public class AlertUtil {

    public static void showMessage(Context context, String title, String message) {
        showSimpleBodyActionDialog(context, title, message, context.getString(R.string.ok), null, null);
    }

    public static void showMessage(Context context, String message) {
        showSimpleBodyActionDialog(context, null, message, context.getString(R.string.ok), null, null);
    }

    public static void showSimpleBodyActionDialog(Context context, String title, String message, String buttonLabel, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.alert_body_action, null);
            TextView titleTextView = view.findViewById(R.id.alert_body_action_title);
            TextView messageTextView = view.findViewById(R.id.alert_body_action_message);
            titleTextView.setText(title);
            messageTextView.setText(message);
            // A null or empty title is hidden with GONE, so it leaves no blank space above the
            // message.
            if (title == null || title.isEmpty()) {
                titleTextView.setVisibility(View.GONE);
            }
            builder.setView(view);
            builder.setPositiveButton(buttonLabel, listener);
            builder.setOnDismissListener(dismissListener);
            AlertDialog alertDialog = builder.show();
            // The dialog's button exists only once the dialog is shown, which is why the typeface
            // is applied after builder.show() and not on the builder.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Bitacora.typefaces.get(Typefaces.Style.Bold));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets width = screenWidth * min(0.95, fraction read) - padding; with a fraction of 0.65, 1080
     * px and density 2 that is 1080*0.65 - 64 = 638. If reading the fraction fails, percent stays
     * 0.95 and padding 0, giving 1026. The view must already have layout params.
     */
    public static void fixWidthOnFragmentDialog(View view) {
        Resources resources = view.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        float percent = 0.95f;
        int rightLeftPadding = 0;
        try {
            TypedValue typedValue = new TypedValue();
            resources.getValue(android.R.dimen.dialog_min_width_minor,
                    typedValue, true);
            percent = typedValue.getFraction(1f, 1f);
            rightLeftPadding = (int) (32f * resources.getDisplayMetrics().density);
        } catch (Exception e) {
            e.printStackTrace();
        }
        float limit = 0.95f;
        percent = Math.min(limit, percent);
        view.getLayoutParams().width = (int) (screenWidth * percent - rightLeftPadding);

    }
}
