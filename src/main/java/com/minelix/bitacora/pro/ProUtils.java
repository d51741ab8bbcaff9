/*
 * Runs a ProAction against the server with a subscription confirmation round trip. The first
 * attempt posts the action's message with subscription_plan_confirmed false. A 402 reply opens a
 * confirmation dialog, and confirming re-posts with the flag true and any card token. When a token
 * is given the dialog stays open, so later errors show inside it. The action learns the result
 * through processResponse on success, on a bad session or token, on rejection, or on an error
 * shown as an alert.
 */
package com.minelix.bitacora.pro;

import android.content.Context;

import com.minelix.bitacora.R;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.sync.SyncUtils;
import com.minelix.bitacora.util.AlertUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProUtils {

    /**
     * HTTP 402 Payment Required: a first attempt answered with it opens the subscription
     * confirmation dialog instead of failing.
     */
    public static final int PAYMENT_REQUIRED_STATUS_CODE = 402;

    public static void attemptProAction(Context context, ProAction proAction) {
        attemptProAction(context, proAction, false, null, null);
    }

    private static void attemptProAction(Context context,
                                         final ProAction proAction,
                                         boolean subscriptionPlanConfirmed,
                                         final ConfirmSubscriptionDialogHelper dialogHelper,
                                         String stripeToken) {
        // Fails without sending a request when the session is not good, so the action still gets
        // exactly one failure report.
        if (!SyncUtils.isSessionGood()) {
            showInvalidToken(context);
            proAction.processResponse(false, null);
            return;
        }

        String endPoint = proAction.getEndPoint();
        JSONObject message = proAction.getMessage();
        try {
            // A token only arrives on a retry from the dialog, while the confirmation flag is sent
            // on every attempt.
            if (stripeToken != null) {
                message.put("stripe_token", stripeToken);
            }
            message.put("subscription_plan_confirmed", subscriptionPlanConfirmed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RequestSender().post(endPoint, message, new RequestSender.Listener() {
            @Override
            public void requestSenderFinished(JSONObject response, int statusCode) {
                try {
                    // The dialog is dismissed only on outcomes that end the flow: success and
                    // invalid token.
                    if (statusCode == 200) {
                        if (dialogHelper != null) {
                            dialogHelper.dismiss();
                        }
                        proAction.processResponse(true, response);

                    } else if (statusCode == 498) {

                        // invalid token
                        if (dialogHelper != null) {
                            dialogHelper.dismiss();
                        }
                        showInvalidToken(context);
                        proAction.processResponse(false, response);

                    } else if (statusCode == PAYMENT_REQUIRED_STATUS_CODE && dialogHelper == null) {

                        // Only an attempt without a dialog opens one, so a 402 on a retry that has
                        // a dialog falls into the error branch and shows inside it. getJSONObject
                        // throws when error is missing or not an object, and the catch below
                        // swallows that.
                        showSubscriptionConfirmationDialog(context, proAction, response.getJSONObject("error"));

                    } else {
                        // Falls back to the generic error text, so a 500 reply without an error
                        // field shows the title Error 500 with that text.
                        String message = context.getString(R.string.error_general);
                        if (response != null && response.has("error")) {
                            message = response.optString("error", "");
                        }
                        // Without a dialog the failure is final and reported to the action. With a
                        // dialog the message shows inside it and processResponse is not called, so
                        // the user can try again.
                        if (dialogHelper == null) {
                            AlertUtil.showMessage(context, "Error " + statusCode, message);
                            proAction.processResponse(false, response);
                        } else {
                            dialogHelper.showError(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The response passed in is the error object of the 402 reply. Rejecting reports failure, and
     * confirming retries the same action with the flag set.
     */
    private static void showSubscriptionConfirmationDialog(final Context context, final ProAction proAction, JSONObject response) {
        final ConfirmSubscriptionDialogHelper dialogHelper = new ConfirmSubscriptionDialogHelper(context, response);
        dialogHelper.show(new ConfirmSubscriptionDialogHelper.Listener() {
            @Override
            public void didRejectSubscription() {
                proAction.processResponse(false, null);
            }

            @Override
            public void didConfirmSubscription(String stripeToken) {
                // The dialog goes to the retry only when a token was given. Without one the retry
                // behaves like a dialog-less attempt: errors show as alerts, and a further 402
                // opens a new dialog.
                attemptProAction(context,
                        proAction,
                        true,
                        stripeToken != null ? dialogHelper : null,
                        stripeToken);
            }
        });
    }

    /**
     * Shared by the bad-session check and the 498 reply.
     */
    private static void showInvalidToken(Context context) {
        AlertUtil.showMessage(context,
                context.getString(R.string.invalid_token),
                context.getString(R.string.invalid_operation_due_to_token));
    }

}
