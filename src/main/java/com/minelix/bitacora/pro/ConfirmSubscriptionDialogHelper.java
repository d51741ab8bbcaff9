/*
 * Builds the confirmation dialog from the plan JSON, then reports the user's answer through
 * Listener. show inflates the view, fills it from the plan, and keeps the dialog and its error
 * line in fields. dismiss and showError use those fields, so they work only after show has run.
 * Each shown dialog makes at most one Listener call, since a button click dismisses without
 * cancelling.
 */
package com.minelix.bitacora.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.util.DecimalLongConverter;

import org.json.JSONObject;

/**
 * Shows the plan of a 402 reply and asks the user to confirm it. The plan object holds "plan"
 * (name), "price" (cents), "currency", "interval" and "message". Card details are not collected
 * here, so confirming passes no token.
 */
public class ConfirmSubscriptionDialogHelper {

    Context context;
    JSONObject plan;
    AlertDialog dialog;
    TextView errorTextView;

    public ConfirmSubscriptionDialogHelper(Context context, JSONObject plan) {
        this.context = context;
        this.plan = plan;
    }

    public void show(final Listener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_subscription, null);
        TextView planTextView = view.findViewById(R.id.confirm_subscription_plan);
        TextView priceTextView = view.findViewById(R.id.confirm_subscription_price);
        TextView messageTextView = view.findViewById(R.id.confirm_subscription_message);
        errorTextView = view.findViewById(R.id.confirm_subscription_error);

        // optString and optLong never throw: a missing key shows as empty text, and a missing
        // price as 0.
        planTextView.setText(plan.optString("plan"));
        priceTextView.setText(context.getString(R.string.menu_confirm_subscription_price,
                new DecimalLongConverter(2).getString(plan.optLong("price")),
                plan.optString("currency"),
                plan.optString("interval")));
        messageTextView.setText(plan.optString("message"));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Both buttons close the dialog by themselves. Cancelling it (back or a tap outside)
        // rejects as the negative button does.
        builder.setPositiveButton(R.string.menu_confirm_subscription_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The token is always null here, so a listener must accept null.
                listener.didConfirmSubscription(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.didRejectSubscription();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.didRejectSubscription();
            }
        });
        // The positive button can only be styled after this line, because AlertDialog creates its
        // buttons when the dialog is shown and getButton returns null before that.
        dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Bitacora.typefaces.get(Typefaces.Style.Bold));
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Writes into the dialog's error line and makes it visible, so it only works after show has
     * built the view.
     */
    public void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }

    public interface Listener {
        void didRejectSubscription();

        void didConfirmSubscription(String stripeToken);
    }
}
