/*
 * Drives OrgsActivity against TestServer. It covers the list's active marker and dimming,
 * switching organizations, creating one, inviting members, and the Pro, payment and petition
 * actions. Network work runs off the main thread, so the helpers either join a worker thread
 * (call) or poll with await while idling the main looper. A new dialog is detected by comparing
 * ShadowDialog.getLatestDialog with the one seen before the action. receiveSync takes a real sync
 * reply, edits one organization's pro status and the user's subscription status, and hands it to
 * HeaderSyncer. Billing is turned off after each test.
 */
package com.minelix.bitacora.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.user.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OrgsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @After
    public void unpaid() {
        // Tests turn billing on only when they need it; resetting it here makes every test start
        // unpaid.
        TestServer.server.setBillingPaid(false);
    }

    @Test
    public void listMarksTheActiveDimsInactiveAndATapSwitchesToAnotherActiveOne() throws Exception {
        User olga = TestServer.signUp("Olga");
        shadowOf(Looper.getMainLooper()).idle();
        // Olga's own organization right after sign-up; the list names it "Personal".
        long personal = Bitacora.configuration.getOrganizationId();
        Bitacora.session.close();
        TestServer.signUp("Rita");
        shadowOf(Looper.getMainLooper()).idle();
        long rita = Bitacora.configuration.getOrganizationId();
        // Inviting needs paid billing, since an unpaid create is answered with an error 422 in the
        // create test.
        TestServer.server.setBillingPaid(true);
        // Rita's session is still open, so the invite is sent as Rita, who owns rita.
        call("organizations/" + rita + "/invite_member",
                new JSONObject().put("email", olga.getEmail()).put("subscription_plan_confirmed", true));
        Bitacora.session.close();
        // Logs Olga back in through the API, so the create and the sync below run as Olga.
        call("sessions/login", new JSONObject().put("email", olga.getEmail()).put("password", "secret"));
        long depot = call("organizations/create",
                new JSONObject().put("name", "Depot").put("subscription_plan_confirmed", true)).getLong("id");
        // Marks Rita's organization broken in Olga's sync reply. Olga is not its owner, so it
        // becomes inactive for her and is drawn dimmed.
        receiveSync(rita, Organization.PRO_STATUS_BROKEN, -1);
        // Sets Olga's personal organization as the configured one, so the list starts with it
        // marked active.
        Bitacora.configuration.setOrganizationId(personal);
        // A local project saved for Depot lets the switch be checked through the projects that are
        // loaded after it.
        new ProjectTable().saveProjectForOrganization(new Project(0, "Silo"), depot);

        OrgsActivity activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.orgs_recyclerview);
        assertEquals(View.VISIBLE, row(list, "Personal").findViewById(R.id.org_list_item_active_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "Depot").findViewById(R.id.org_list_item_active_marker).getVisibility());
        // An active organization's name is drawn at full alpha (1) and an inactive one's at 0.3.
        assertEquals(1f, row(list, "Depot").findViewById(R.id.org_list_item_name).getAlpha(), 0f);
        assertEquals(0.3f, row(list, "Rita's Personal").findViewById(R.id.org_list_item_name).getAlpha(), 0f);

        // Tapping an inactive organization leaves the configured organization unchanged.
        row(list, "Rita's Personal").performClick();
        assertEquals(personal, Bitacora.configuration.getOrganizationId());
        row(list, "Depot").performClick();
        // Runs the work the switch posted, including loading Depot's projects into projectsHolder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(depot, Bitacora.configuration.getOrganizationId());
        assertEquals("Silo", Bitacora.projectsHolder.getProjects().get(0).getName());
        assertEquals(View.VISIBLE, row(list, "Depot").findViewById(R.id.org_list_item_active_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "Personal").findViewById(R.id.org_list_item_active_marker).getVisibility());
    }

    @Test
    public void createOrganizationIsConfirmedAnsweredUnpaidAndOnlyCreatedOncePaid() throws Exception {
        TestServer.signUp("Carla");
        shadowOf(Looper.getMainLooper()).idle();
        OrgsActivity activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.orgs_recyclerview);
        // Before focus, the new-organization field shows the prompt as its text. create() focuses
        // the field and then expects it to be empty.
        EditText name = list.findViewById(R.id.org_list_item_new_name);
        assertEquals("Create new organization", name.getText().toString());

        // create types the name and taps create. The answer is a plan-confirmation dialog showing
        // the plan and its price.
        AlertDialog plan = create(list, "Depot");
        assertEquals("Pro", text(plan, R.id.confirm_subscription_plan));
        assertEquals("75 MXN / month", text(plan, R.id.confirm_subscription_price));
        plan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unpaid, the server rejects the create, and an error dialog follows the confirmation.
        Dialog error = awaitDialog(plan);
        assertEquals("Error 422", text(error, R.id.alert_body_action_title));
        assertTrue(text(error, R.id.alert_body_action_message).contains("unpaid"));
        // After the error, the field is back to its prompt and the user still has only the
        // personal organization.
        assertEquals("Create new organization", name.getText().toString());
        assertEquals(1, new OrgsTable().getUserOrganizations(Bitacora.session.getUserId(), true).size());

        TestServer.server.setBillingPaid(true);
        create(list, "Depot").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Creation finishes asynchronously, so the test polls until the adapter holds three items.
        await(() -> list.getAdapter().getItemCount() == 3);
        // Index 1 is the new organization, listed after the personal one.
        Organization depot = new OrgsTable().getUserOrganizations(Bitacora.session.getUserId(), true).get(1);
        assertEquals("Depot", depot.getName());
        assertEquals(Organization.PRO_STATUS_GOOD, depot.getProStatus());
        // Lets the RecyclerView bind the new item before row() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(row(list, "Depot"));
        assertEquals("Create new organization", ((EditText) list.findViewById(R.id.org_list_item_new_name)).getText().toString());
    }

    @Test
    public void inviteMemberIgnoresAnEmptyEmailAndInvitesOncePaid() throws Exception {
        TestServer.signUp("Dora");
        shadowOf(Looper.getMainLooper()).idle();
        OrgsActivity activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();

        // An empty email submits nothing: after 500 ms of main-looper time, no dialog newer than
        // the invite dialog has appeared.
        Dialog empty = invite(activity, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(empty, ShadowDialog.getLatestDialog());

        TestServer.server.setBillingPaid(true);
        Dialog dialog = invite(activity, "eve@example.com");
        // With billing paid, a confirmation dialog follows, and its message names the invited
        // email.
        AlertDialog plan = (AlertDialog) awaitDialog(dialog);
        assertTrue(text(plan, R.id.confirm_subscription_message).contains("eve@example.com"));
        plan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "User invited".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void goProFixPaymentAndPetitionAreOfferedByTheRowsIconAndNotice() throws Exception {
        TestServer.signUp("Gala");
        shadowOf(Looper.getMainLooper()).idle();
        long org = Bitacora.configuration.getOrganizationId();
        TestServer.server.setBillingPaid(true);
        OrgsActivity activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();
        View row = row(activity.findViewById(R.id.orgs_recyclerview), "Personal");
        // With no subscription issue, the row's notice is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.org_list_item_notice).getVisibility());
        // The pro-state icon offers going Pro. confirm accepts the dialog that follows, and the
        // stored status becomes GOOD once the request completes.
        row.findViewById(R.id.org_list_item_pro_state).performClick();
        confirm();
        await(() -> new OrgsTable().getOrganization(org).getProStatus() == Organization.PRO_STATUS_GOOD);

        // The reply sets subscription status 3 on the user. With it the row shows a notice, and
        // tapping and confirming that notice hides it again.
        receiveSync(org, Organization.PRO_STATUS_GOOD, 3);
        activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.orgs_recyclerview);
        TextView notice = row(list, "Personal").findViewById(R.id.org_list_item_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        confirm();
        await(() -> row(list, "Personal").findViewById(R.id.org_list_item_notice).getVisibility() == View.GONE);

        // The address contains the organization id, so Hugo's email is tied to this test's
        // organization.
        call("organizations/" + org + "/invite_member",
                new JSONObject().put("email", "hugo." + org + "@example.com").put("subscription_plan_confirmed", true));
        TestServer.server.setBillingPaid(false);
        Bitacora.session.close();
        // Gala's session is closed first, so Hugo is created and synced as himself. The earlier
        // invite makes Gala's organization appear in his list as "Gala's Personal".
        call("users/create", new JSONObject().put("name", "Hugo")
                .put("email", "hugo." + org + "@example.com").put("password", "secret"));
        // Hugo is not the owner, so a broken status makes the organization inactive for him. Its
        // notice then offers a "Request Pro" petition.
        receiveSync(org, Organization.PRO_STATUS_BROKEN, -1);
        activity = Robolectric.buildActivity(OrgsActivity.class).setup().get();
        View brokenRow = row(activity.findViewById(R.id.orgs_recyclerview), "Gala's Personal");
        assertEquals(View.VISIBLE, brokenRow.findViewById(R.id.org_list_item_notice).getVisibility());
        brokenRow.findViewById(R.id.org_list_item_notice).performClick();
        AlertDialog petition = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Request Pro", text(petition, R.id.alert_body_action_title));
        petition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A POST (or a GET without body) on the stand-in, as RequestSender sends it for the current session. */
    private static JSONObject call(String endpoint, JSONObject body) throws Exception {
        // A one-element array lets the lambda store the reply. Joining the thread before reading
        // the array makes the write visible here.
        JSONObject[] reply = new JSONObject[1];
        Thread thread = new Thread(() -> {
            if (body == null) {
                new RequestSender(false).get(endpoint, null, (json, status) -> reply[0] = json);
            } else {
                new RequestSender(false).post(endpoint, body, (json, status) -> reply[0] = json);
            }
        });
        thread.start();
        thread.join();
        // Runs whatever the request posted to the main looper before the reply is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /**
     * The stand-in cannot break an organization's Pro status or a subscription: the app receives
     * the sync reply the server would send then (a member of a broken organization is inactive).
     */
    private static void receiveSync(long org, int proStatus, int subscriptionStatus) throws Exception {
        // A GET on the current user's sync endpoint gives the reply the app would receive.
        JSONObject reply = call("users/" + Bitacora.session.getUserId() + "/sync", null);
        JSONArray orgs = reply.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            JSONObject json = orgs.getJSONObject(i);
            if (json.getLong("id") == org) {
                // The organization stays active unless it is broken; its owner stays active even
                // when it is broken.
                json.put("pro_status", proStatus).put("is_active_for_user",
                        proStatus != Organization.PRO_STATUS_BROKEN || json.getLong("owner_id") == Bitacora.session.getUserId());
            }
        }
        // A negative subscriptionStatus leaves the user's subscription status as the server sent
        // it.
        if (subscriptionStatus >= 0) {
            reply.getJSONObject("user").put("subscription_status", subscriptionStatus);
        }
        // The edited reply is stored through HeaderSyncer, the same way a sync reply is.
        new HeaderSyncer().processResponse(reply);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog create(RecyclerView list, String newName) throws Exception {
        EditText name = list.findViewById(R.id.org_list_item_new_name);
        // Remembered so that awaitDialog waits for a dialog newer than this one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Focusing clears the prompt text, as the next assertion checks.
        name.requestFocus();
        assertEquals("", name.getText().toString());
        name.setText(newName);
        list.findViewById(R.id.orgs_list_item_new_create).performClick();
        return (AlertDialog) awaitDialog(before);
    }

    private static Dialog invite(OrgsActivity activity, String email) {
        activity.findViewById(R.id.orgs_invite).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.invite_edittext)).setText(email);
        dialog.findViewById(R.id.invite_submit).performClick();
        return dialog;
    }

    private static void confirm() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        ((AlertDialog) awaitDialog(before)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Dialog awaitDialog(Dialog before) throws Exception {
        // A dialog counts as new only if it is not the same object as the one seen before the
        // action.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Fails after 10 seconds of wall time. Each loop advances the main looper by 10 ms and
        // sleeps 5 ms, so worker threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static View row(RecyclerView list, String name) {
        // Measures and lays out the list at its current size, so rows for newly added items are
        // bound before the children are scanned.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.org_list_item_name);
            // Children without a name view are skipped. If no child on screen matches, null is
            // returned.
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
