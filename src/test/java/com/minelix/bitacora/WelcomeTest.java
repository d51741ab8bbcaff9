package com.minelix.bitacora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minelix.bitacora.organization.HeaderSyncer;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /** What the stand-in logs (it logs the emails it sends, as a mail server would). */
    static final StringBuffer serverLog = new StringBuffer();
    /**
     * The real standard output, kept so restoreOut can put it back after the class; the capturing
     * stream also writes through to it, so the lines still reach the console.
     */
    static PrintStream stdout;

    @BeforeClass
    public static void startServer() throws Exception {
        stdout = System.out;
        // Only println(String) is overridden, so text printed through print or other println
        // overloads reaches the console but not serverLog.
        System.setOut(new PrintStream(stdout, true) {
            @Override public void println(String line) {
                serverLog.append(line).append('\n');
                super.println(line);
            }
        });
        TestServer.start();
    }

    @AfterClass
    public static void restoreOut() {
        System.setOut(stdout);
    }

    /** Opens the last confirmation link mailed to the address, as its owner would. */
    static void openConfirmationLink(String email) throws Exception {
        // The last occurrence of the mark is taken so that a resent link wins over earlier ones
        // for the same address; the link is the text after the mark up to the end of its line.
        String log = serverLog.toString(), mark = "confirmation email to " + email + ": ";
        int start = log.lastIndexOf(mark) + mark.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(log.substring(start, log.indexOf('\n', start)))
                .openConnection();
        assertEquals(200, connection.getResponseCode());
    }

    /** Signed up, confirmed by the link, and re-read from the server: the session is open. */
    static User confirmedUser(String name) throws Exception {
        User user = TestServer.signUp(name);
        openConfirmationLink(user.getEmail());
        // HeaderSyncer.sync runs on its own thread and is joined; the main looper is then idled so
        // anything it posted has run before the user is returned.
        Thread thread = new Thread(() -> new HeaderSyncer().sync((syncer, status) -> { }));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round so
     * posted callbacks can make the condition true; the final assertion fails the test if it is
     * still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a dialog other than the given one. */
    static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        // The dialog is compared by identity with the previous one and must also be showing, so
        // the old dialog or a dismissed one never counts.
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the message from the app's alert body view, so this only works on dialogs built
        // with that layout.
        return ((TextView) dialog.findViewById(R.id.alert_body_action_message)).getText().toString();
    }

    /**
     * The stand-in (it serves under its own lock) answers once the alert has closed, as a real
     * server would be slower than the dialog: else the old alert's dismissal reads the next one's dialogCancel.
     */
    static void pressDone(AlertDialog alert) {
        synchronized (TestServer.server) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static WelcomeActivity start() {
        // Idling for one second runs delayed main-looper work, such as the alert for an
        // unconfirmed account or the hop to the day log, before the test looks at the screen.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void logIn(WelcomeActivity activity, String email, String password) throws InterruptedException {
        // The first click on the login button only switches the form to log in mode; the click
        // after the fields are filled submits, so an extra click in log in mode would submit an
        // empty form.
        if (!activity.isLoggingIn) {
            activity.findViewById(R.id.welcome_login).performClick();
        }
        ((EditText) activity.findViewById(R.id.welcome_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.welcome_login_password)).setText(password);
        activity.findViewById(R.id.welcome_login).performClick();
        // Waits until the request started by the click has ended; its result is read afterwards
        // from the session, the latest dialog or the started activity.
        await(() -> !activity.isMakingRequest);
    }

    static void assertOpened(WelcomeActivity activity, Class<?> next) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would see the following one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpOpensTheSessionStoresTheUserAndAsksToConfirm() throws Exception {
        WelcomeActivity activity = start();
        View signup = activity.findViewById(R.id.welcome_signup);
        EditText email = activity.findViewById(R.id.welcome_login_email);
        signup.performClick();
        ((EditText) activity.findViewById(R.id.welcome_login_name)).setText("Ana");
        ((EditText) activity.findViewById(R.id.welcome_login_password)).setText("secret");
        // An address with no at sign fails the form check: the field gets the invalid_email error
        // and no request starts.
        email.setText("ana.example.com");
        signup.performClick();
        assertEquals(activity.getString(R.string.invalid_email), email.getError());
        assertFalse(activity.isMakingRequest);

        String address = "ana." + UUID.randomUUID() + "@example.com";
        email.setText(address);
        signup.performClick();
        await(() -> !activity.isMakingRequest);

        // A valid sign-up opens the session, stores the user with the typed name, address and
        // password, and gives them at least one organization.
        assertTrue(Bitacora.session.isOpen());
        User user = new UserTable().getUser(Bitacora.session.getUserId());
        assertEquals("Ana", user.getName());
        assertEquals(address, user.getEmail());
        assertTrue(user.validatePassword("secret"));
        assertFalse(new OrgsTable().getUserOrganizations(user.getId(), false).isEmpty());
        // The confirm-account alert shows with the address formatted into confirm_account_message.
        assertEquals(String.format(activity.getString(R.string.confirm_account_message), address),
                message(ShadowDialog.getLatestDialog()));

        // Cancelling the alert closes the session and gives the form back, for a log in once confirmed.
        ShadowDialog.getLatestDialog().cancel();
        // Idling for one second lets the cancel close the session and let the form's progress bar
        // finish hiding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Bitacora.session.isOpen());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_progressbar).getVisibility());
        activity.findViewById(R.id.welcome_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A login layout taller than the email field means the form fields are shown again after
        // the click.
        assertTrue(activity.findViewById(R.id.welcome_login_layout).getHeight() > email.getHeight());
        // Once the link has been opened, logging in with the same address and password reaches the
        // day log.
        openConfirmationLink(address);
        logIn(activity, address, "secret");
        assertOpened(activity, ProjectLogActivity.class);
    }

    @Test
    public void logInOpensTheDayLogAndAWrongPasswordScramblesTheLocalCopy() throws Exception {
        // The user is re-read from the table and its password changed only in the local copy, so
        // the local copy and the server disagree.
        User user = new UserTable().getUser(confirmedUser("Luis").getId());
        // The session is closed so start() shows the form instead of going on to the day log.
        Bitacora.session.close();
        user.setPassword("changed-elsewhere");
        new UserTable().saveUser(user);

        WelcomeActivity activity = start();
        logIn(activity, user.getEmail(), "changed-elsewhere");
        // The server rejects the local password, and afterwards the stored copy no longer matches
        // it either, so the lookup by email and that password is null.
        assertEquals("Wrong email or password", message(ShadowDialog.getLatestDialog()));
        assertFalse(Bitacora.session.isOpen());
        assertNull(new UserTable().getUser(user.getEmail(), "changed-elsewhere"));

        // The server's password opens a session with a token and leaves a stored copy that matches
        // it.
        logIn(activity, user.getEmail(), "secret");
        assertTrue(Bitacora.session.hasToken());
        assertNotNull(new UserTable().getUser(user.getEmail(), "secret"));
        assertOpened(activity, ProjectLogActivity.class);
    }

    @Test
    public void offlineLogInUsesTheStoredPasswordAndTheFirstOrganization() throws Exception {
        User user = confirmedUser("Olga");
        Bitacora.session.close();
        // The first organization's id is remembered and the configured one set to 0, so the check
        // below shows the offline login chose it.
        long firstOrganization = new OrgsTable().getUserOrganizations(user.getId(), false).get(0).getRemoteId();
        Bitacora.configuration.setOrganizationId(0);

        int port = new URL(TestServer.server.getServerUrl()).getPort();
        TestServer.server.stop();
        try {
            WelcomeActivity activity = start();
            logIn(activity, user.getEmail(), "secret");
            assertEquals(user.getId(), Bitacora.session.getUserId());
            assertEquals(firstOrganization, Bitacora.configuration.getOrganizationId());
            assertOpened(activity, ProjectLogActivity.class);

            // A member saved by the users sync has no password here: no password matches it.
            User member = new User(user.getId() + 1000000, "Mia", "mia." + UUID.randomUUID() + "@example.com", 1, 0, "");
            new UserTable().saveUser(member);
            assertNull(new UserTable().getUser(member.getEmail(), "secret"));
        } finally {
            // Restarting in finally keeps the shared static server reachable for later tests even
            // when an assertion above fails.
            TestServer.server.start(port);
        }
    }

    @Test
    public void anOpenSessionGoesOnToTheDayLog() throws Exception {
        // confirmedUser leaves the session open, so start() alone, with no form input, goes to the
        // day log.
        confirmedUser("Pia");
        assertOpened(start(), ProjectLogActivity.class);
    }

    @Test
    public void anUnconfirmedAccountIsConfirmedByTheMailedLink() throws Exception {
        User user = TestServer.signUp("Carla");
        // The user is stored unconfirmed, so start() shows the confirm-account alert at once.
        WelcomeActivity activity = start();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(activity.getString(R.string.confirm_account_message), user.getEmail()),
                message(alert));

        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog sent = awaitDialog(alert);
        assertEquals("Confirmation email sent to " + user.getEmail(), message(sent));
        // Dismissing the sent notice brings the confirm alert back as another dialog.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert = awaitDialog(sent);

        // Pressing done before the link is opened only shows the alert again and starts no
        // activity.
        pressDone(alert);
        alert = awaitDialog(alert);
        assertNull(shadowOf(activity).getNextStartedActivity());

        openConfirmationLink(user.getEmail());
        pressDone(alert);
        // peekNextStartedActivity leaves the intent queued, so assertOpened below can still take
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The stored user's emailConfirmed becomes 1 once done is pressed after the link was
        // opened.
        assertEquals(1, new UserTable().getUser(user.getId()).getEmailConfirmed());
        assertOpened(activity, ProjectLogActivity.class);
    }

    @Test
    public void changeEmailResendsTheLinkAndCancellingClosesTheSession() throws Exception {
        User user = TestServer.signUp("Dora");
        WelcomeActivity activity = start();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens the change-email dialog.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog change = awaitDialog(alert);
        String address = "dora." + UUID.randomUUID() + "@example.com";
        ((EditText) change.findViewById(R.id.alert_change_email_email)).setText(address);
        ((EditText) change.findViewById(R.id.alert_change_email_password)).setText("secret");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog sent = awaitDialog(change);
        assertEquals("Confirmation email sent to " + address, message(sent));
        assertEquals(address, new UserTable().getUser(user.getId()).getEmail());
        assertTrue(serverLog.toString().contains("confirmation email to " + address + ": "));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        alert = awaitDialog(sent);
        // Cancelling the confirm alert after the change closes the session and shows the form
        // again at full alpha.
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Bitacora.session.isOpen());
        assertEquals(1f, activity.findViewById(R.id.welcome_login_layout).getAlpha(), 0f);
    }

    @Test
    public void aReusedRequestSenderHandsOnOnlyItsOwnReply() throws Exception {
        User user = TestServer.signUp("Eva");
        // The last confirm_email link in the log is the one just mailed to Eva; its token runs to
        // the end of the line.
        String log = serverLog.toString(), mark = "confirm_email?token=";
        int start = log.lastIndexOf(mark) + mark.length();
        String token = log.substring(start, log.indexOf('\n', start));
        // One sender makes both requests in turn on one thread; each callback must get only its
        // own reply.
        RequestSender sender = new RequestSender(false);
        JSONObject[] replies = new JSONObject[2];
        Thread thread = new Thread(() -> {
            sender.get("users/" + user.getId(), null, (json, status) -> replies[0] = json);
            // The mailed link answers a page, not JSON.
            sender.get("users/confirm_email", Arrays.asList("token", token), (json, status) -> replies[1] = json);
        });
        thread.start();
        thread.join();
        assertEquals(user.getEmail(), replies[0].getString("email"));
        // A null here shows the sender did not hand the first reply's JSON on to the second
        // callback.
        assertNull(replies[1]);
    }

    @Test
    public void forgotPasswordOpensTheWebPage() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.welcome_login).performClick();
        ArrayList<View> links = new ArrayList<>();
        // The link is found by its visible text in the whole window, and the first match is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(links,
                activity.getString(R.string.welcome_forgot_password), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The view intent's URL ends with forgot_password.
        assertTrue(intent.getData().toString().endsWith("forgot_password"));
    }
}
