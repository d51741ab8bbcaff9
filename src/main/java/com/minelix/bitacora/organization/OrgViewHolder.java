/*
 * Binds one existing organization to a list row and handles its taps. setUser must run before
 * setOrganization, which reads the user's id and subscription status; the click handlers use both
 * fields too. Row styling shows whether this is the configured organization, whether it is active
 * for the user and whether the adapter is highlighting the new-organization row. Tapping the row
 * switches to it, the pro icon starts going pro for an organization with no pro status, and the
 * notice fixes a broken pro status, asks the owner to fix it, or fixes the owner's payment
 * details. Checkout and purchase events go to Firebase Analytics and Facebook App Events.
 */
package com.minelix.bitacora.organization;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.pro.ProActionFixPaymentDetails;
import com.minelix.bitacora.pro.ProActionOrganizationGoPro;
import com.minelix.bitacora.pro.ProUtils;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.util.AlertUtil;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class OrgViewHolder extends OrgsAdapter.ViewHolder {

    /**
     * Field initializers run after super(itemView), so itemView is already set here.
     */
    private Context context = itemView.getContext();
    private FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    private TextView name;
    private TextView notice;
    private View activeMarker;
    private View divider;
    private ImageView proState;
    private Organization organization;
    private User user;
    private AppEventsLogger logger;

    public OrgViewHolder(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.org_list_item_name);
        activeMarker = itemView.findViewById(R.id.org_list_item_active_marker);
        divider = itemView.findViewById(R.id.org_list_item_divider);
        notice = itemView.findViewById(R.id.org_list_item_notice);
        proState = itemView.findViewById(R.id.org_list_item_pro_state);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing for the organization that is already configured or for one not
                // active for this user.
                if (Bitacora.configuration.getOrganizationId() != organization.getRemoteId() && organization.isActiveForUser()) {
                    adapter.makeOrgActive(organization);
                }
            }
        });

        proState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only organizations with PRO_STATUS_NONE react; the checkout events are logged as
                // soon as the action is attempted, before any outcome is known.
                if (organization.getProStatus() == Organization.PRO_STATUS_NONE) {
                    fixOrganizationProStatus();
                    Bundle bundle = new Bundle();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, 75.00);
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "MXN");
                    bundle.putString(FirebaseAnalytics.Param.ITEMS, "PRO ORG");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
                    fbEventCheckout();
                }
            }
        });

        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A broken pro status is fixed by the owner or requested by anyone else; the other
                // visible notice, the overdue subscription, is acted on only by the owner.
                if (organization.getProStatus() == Organization.PRO_STATUS_BROKEN) {
                    if (organization.getOwnerId() == user.getId()) {
                        fixOrganizationProStatus();
                    } else {
                        requestFixOrganizationProStatus();
                    }
                } else {
                    if (organization.getOwnerId() == user.getId()) {
                        fixUserSubscriptionStatus();
                    }
                }
            }
        });
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
        String orgName = organization.getName(itemView.getContext());
        name.setText(orgName);
        boolean isActive = Bitacora.configuration.getOrganizationId() == organization.getRemoteId();
        name.setTypeface(Bitacora.typefaces.get(isActive ? Typefaces.Style.Bold : Typefaces.Style.Regular));
        name.setBackgroundResource(isActive ? R.color.highlight : R.color.transparent);
        activeMarker.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        // Inactive organizations are drawn at 0.3 alpha, and every row drops to 0.3 while the
        // adapter highlights the new-organization row.
        float alpha = organization.isActiveForUser() ? 1.0f : 0.3f;
        name.setAlpha(adapter.isHighlightingNewItem ? 0.3f : alpha);
        divider.setAlpha(adapter.isHighlightingNewItem ? 0.3f : 1f);
        boolean isBrokenPro = organization.getProStatus() == Organization.PRO_STATUS_BROKEN;
        // Needs the user to own the organization, a subscription status of 3 and a pro status of
        // GOOD, so it never holds together with isBrokenPro.
        boolean isOverdueSubscription = user.getId() == organization.getOwnerId()
                && user.getSubscriptionStatus() == 3
                && organization.getProStatus() == Organization.PRO_STATUS_GOOD;
        notice.setVisibility(isBrokenPro || isOverdueSubscription ? View.VISIBLE : View.GONE);
        if (isBrokenPro || isOverdueSubscription) {
            // Red for a broken pro status, yellow for an overdue subscription.
            int colorRes = isBrokenPro ? R.color.bitacora_red_2 : R.color.bitacora_yellow;
            notice.setTextColor(ContextCompat.getColor(itemView.getContext(), colorRes));
        }

        // Shows the go-pro drawable for PRO_STATUS_NONE and the pro drawable for GOOD or BROKEN.
        proState.setImageResource(organization.getProStatus() == Organization.PRO_STATUS_NONE ?
                R.drawable.go_pro :
                R.drawable.pro);
        // The go-pro icon is shown only to the owner, compared against the session id rather than
        // the user field; for example an organization with PRO_STATUS_NONE owned by someone else
        // hides the icon.
        boolean showProStatus = organization.getProStatus() != Organization.PRO_STATUS_NONE ||
                organization.getOwnerId() == Bitacora.session.getUserId();
        proState.setVisibility(showProStatus ? View.VISIBLE : View.GONE);
    }

    /**
     * On success logs the purchase events and has the adapter rebind this organization; a failed
     * action changes nothing.
     */
    private void fixOrganizationProStatus() {
        ProActionOrganizationGoPro action = new ProActionOrganizationGoPro(organization, new ProActionOrganizationGoPro.Callback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, 75.00);
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "MXN");
                    bundle.putString(FirebaseAnalytics.Param.ITEMS, "PRO ORG");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                    fbEventSubscribe();
                    adapter.notifyOrgChanged(organization);
                }
            }
        });
        ProUtils.attemptProAction(itemView.getContext(), action);
    }

    private void fbEventSubscribe() {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "PRO");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "MXN");
        logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, 75.00, params);
    }

    private void fbEventCheckout() {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "PRO");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "MXN");
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, 75.00, params);
    }

    /**
     * Asks for confirmation first; Send issues the petition_go_pro GET, and only an HTTP 200 shows
     * the toast, with any exception from showing it logged rather than thrown.
     */
    private void requestFixOrganizationProStatus() {
        final Context context = itemView.getContext();
        AlertUtil.showSimpleBodyActionDialog(context, context.getString(R.string.request_pro_features_title),
                context.getString(R.string.request_pro_features_body), context.getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RequestSender().get("organizations/" + organization.getRemoteId() + "/petition_go_pro", null, new RequestSender.Listener() {
                            @Override
                            public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    try {
                                        Toast.makeText(context, R.string.pro_features_requested, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }, null);
    }

    /**
     * On success the local user's subscription status becomes 1 and every row rebinds, so the
     * overdue notice, which needs status 3, hides.
     */
    private void fixUserSubscriptionStatus() {
        ProActionFixPaymentDetails action = new ProActionFixPaymentDetails(new ProActionFixPaymentDetails.Callback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    user.setSubscriptionStatus(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        ProUtils.attemptProAction(itemView.getContext(), action);
    }
}
