/*
 * Shows the organization list in a vertical RecyclerView backed by OrgsAdapter, plus an invite
 * button and an entry that opens organization editing in the browser. The invite dialog names the
 * configured organization, takes an email and, on the submit button or keyboard action, runs a pro
 * invite action for that organization. Firebase Analytics records the button click, the
 * begin-checkout event (submit button only), each screen view on resume and a successful invite,
 * which also goes to Facebook App Events.
 */
package com.minelix.bitacora.organization;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.menu.MenuItemActivity;
import com.minelix.bitacora.pro.ProActionInviteMember;
import com.minelix.bitacora.pro.ProUtils;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class OrgsActivity extends MenuItemActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger logger;

    /**
     * Layout the base class inflates before onCreate looks up the views below.
     */
    @Override
    protected int getLayout() {
        return R.layout.activity_orgs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.orgs_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        OrgsAdapter adapter = new OrgsAdapter();
        recyclerView.setAdapter(adapter);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        View invite = findViewById(R.id.orgs_invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("CLICK_ADD_USER", null);
                showInviteDialog();
            }
        });

        View all = findViewById(R.id.edit_org_layout);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditOrganization();
            }
        });
    }

    private void showInviteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.invite_dialog, null);
        final EditText email = view.findViewById(R.id.invite_edittext);
        TextView orgName = view.findViewById(R.id.invite_organization_name);
        // The dialog title comes from the locally stored organization matching the configured id.
        Organization current = new OrgsTable().getOrganization(Bitacora.configuration.getOrganizationId());
        orgName.setText(current.getName(this));
        builder.setView(view);
        // show() both builds and displays the dialog; the returned instance is what the handlers
        // below dismiss.
        final AlertDialog dialog = builder.show();

        View submit = view.findViewById(R.id.invite_submit);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses right away and logs begin-checkout even for an empty email, which
                // invite ignores.
                invite(String.valueOf(email.getText()));
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, 75.00);
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, "MXN");
                bundle.putString(FirebaseAnalytics.Param.ITEMS, "ADD USER");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
            }
        });

        // The soft keyboard is requested 300 ms later, only if the dialog is still open by then.
        Bitacora.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(email, 0);
                }
            }
        }, 300);

        // Unlike the button, this path logs no begin-checkout event and dismisses after 100 ms;
        // returning false leaves the action to the field's default handling as well.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                invite(String.valueOf(email.getText()));

                Bitacora.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 100);
                return false;
            }
        });
    }

    private void invite(String email) {
        // Only an empty string is rejected; the email format is not checked here.
        if (email.isEmpty()) {
            return;
        }
        // The organization id is read when the invite is sent, so it follows any switch made while
        // the dialog was open.
        ProActionInviteMember action = new ProActionInviteMember(email, Bitacora.configuration.getOrganizationId(), new ProActionInviteMember.Callback() {
            @Override
            public void callback(boolean success) {
                // A failed invite shows nothing.
                if (success) {
                    Toast.makeText(OrgsActivity.this, R.string.user_invited, Toast.LENGTH_LONG).show();
                    Bundle bundle = new Bundle();
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, 75.00);
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "MXN");
                    bundle.putString(FirebaseAnalytics.Param.ITEMS, "ADD USER");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                    fbEventAddUser();
                }
            }
        });

        ProUtils.attemptProAction(this, action);
    }

    private void fbEventAddUser(){
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "PRO");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "MXN");
        // Uses a custom event name rather than one of the library's predefined constants.
        logger.logEvent("Add User", 75.00, params);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.organization);
    }

    @Override
    protected String getSubTitleText() {
        return getString(R.string.sub_title_organization);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,"Organizations");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);
    }

    private void openEditOrganization() {
        // Languages "es" and "pt" both get locale=es and every other language gets locale=en; for
        // example a device set to Portuguese opens the Spanish page, and the session token is
        // URL-encoded into the link.
        String locale = Locale.getDefault().getLanguage();
        String token = Bitacora.session.getToken();
        if(locale.equals("es") || locale.equals("pt") ){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://app.webapp.example/#/auth?token=%s&url=/organizations&locale=es", Uri.encode(token)))));
        }else{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://app.webapp.example/#/auth?token=%s&url=/organizations&locale=en",Uri.encode(token)))));
        }
    }
}
