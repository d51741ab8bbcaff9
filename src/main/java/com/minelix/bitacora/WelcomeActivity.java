/*
 * Runs the launch screen: it either forwards an existing session to the project log or lets the
 * user log in or sign up. onResume waits one second on the shared handler and then calls
 * proceedToNextActivityOrShowLogin, which is also where every request callback and dialog returns.
 * The login and signup buttons work in two taps: the first reveals the email/password form and
 * sets isLoggingIn or isSigningUp, and the second posts the request. processLoginOrSignupResponse
 * saves the returned user, or for a failed login consults the locally stored user, and then lets
 * the session state choose between moving on and showing an error. Accounts whose email is
 * unconfirmed cycle through the confirm and change-email dialogs until the session leads on or is
 * closed.
 */
package com.minelix.bitacora;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.KeyboardStatus;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity implements KeyboardStatus.Observer {

  /**
   * True only between onResume and onPause. While it is false, proceedToNextActivityOrShowLogin
   * returns at once, so a delayed post or a callback that arrives while paused is dropped.
   */
  boolean isRunning = false;
  /**
   * Marks which form mode is active. login() and signup() clear each other's flag and
   * hideEmailAndPasswordLayout clears both, so at most one is true at a time.
   */
  boolean isLoggingIn = false;
  boolean isSigningUp = false;
  /**
   * Blocks a second login or signup request while one is pending. It is set just before posting
   * and cleared first thing in processLoginOrSignupResponse, whatever the outcome.
   */
  boolean isMakingRequest = false;
  ViewGroup titleLayout;
  ViewGroup loginLayout;
  ViewGroup loginButtonsLayout;
  ViewGroup emailPasswordLayout;
  KeyboardStatus keyboardStatus;
  TextView login;
  TextView signup;
  EditText nameEditText;
  EditText emailEditText;
  EditText passwordEditText;
  View progressbar;
  /**
   * Set right after the confirm dialog is shown and cleared by each of its buttons. On dismissal
   * it is still true only when no button was used, and that case closes the session.
   */
  boolean dialogCancel;
  /**
   * Plays the same role as dialogCancel, for the change-email dialog.
   */
  boolean dialogChangeCancel;
  private FirebaseAnalytics mFirebaseAnalytics;
  private AppEventsLogger logger;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    // Visibility changes are reported to keyboardStatusDidChange, which scales the title.
    keyboardStatus = new KeyboardStatus(this);
    keyboardStatus.register(this);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    progressbar = findViewById(R.id.welcome_progressbar);

    setupTitle();
    setupLogin();
  }

  @Override protected void onResume() {
    super.onResume();
    isRunning = true;

    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Welcome");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    // The one-second delay keeps the welcome title on screen before deciding. If onPause runs
    // first, the posted call does nothing.
    Bitacora.handler.postDelayed(new Runnable() {
      @Override public void run() {
        proceedToNextActivityOrShowLogin();
      }
    }, 1000);
  }


  @Override protected void onPause() {
    super.onPause();
    isRunning = false;
  }

  /**
   * Central decision point, called from onResume and after every request or dialog. With an open
   * session it reads the user from the local table. An email-confirmed value of 0 shows the
   * confirm dialog, any other value opens ProjectLogActivity, and a null user leaves the screen
   * unchanged. Without a session it restores the login form.
   */
  private void proceedToNextActivityOrShowLogin() {
    if (!isRunning) return;

    if (Bitacora.session.isOpen()) {
      User user = new UserTable().getUser(Bitacora.session.getUserId());
      if (user != null && user.getEmailConfirmed() == 0) {
        showConfirmAccountAlert(user.getEmail());
      } else if (user != null) {
        Intent intent = new Intent(this, ProjectLogActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, R.anim.none);
        // Finishing removes the welcome screen from the back stack, so back from the project log
        // does not return here.
        finish();
      }
    } else {
      // A login collapses the form and shows the spinner; a session closed again (the confirm
      // alert cancelled) brings the form back.
      loginLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      loginLayout.requestLayout();
      progressbar.setVisibility(View.GONE);
      loginLayout.animate().alpha(1).setDuration(200).start();
    }
  }

  /**
   * While the form is open, back collapses it to the two buttons instead of leaving the activity.
   */
  @Override public void onBackPressed() {
    if (isLoggingIn || isSigningUp) {
      hideEmailAndPasswordLayout();
    } else {
      super.onBackPressed();
    }
  }

  private void setupTitle() {
    titleLayout = (ViewGroup) findViewById(R.id.welcome_title_layout);
    enableChangingTransitions(titleLayout);
  }

  private void setupLogin() {
    loginLayout = (ViewGroup) findViewById(R.id.welcome_login_layout);
    loginButtonsLayout = (ViewGroup) findViewById(R.id.welcome_login_buttons_layout);
    emailPasswordLayout = (ViewGroup) findViewById(R.id.welcome_login_email_password_layout);

    login = (TextView) findViewById(R.id.welcome_login);
    signup = (TextView) findViewById(R.id.welcome_signup);
    nameEditText = (EditText) findViewById(R.id.welcome_login_name);
    emailEditText = (EditText) findViewById(R.id.welcome_login_email);
    passwordEditText = (EditText) findViewById(R.id.welcome_login_password);

    Bitacora.typefaces.set(emailEditText, Typefaces.Style.Regular);

    enableChangingTransitions(loginButtonsLayout);

    login.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        mFirebaseAnalytics.logEvent("CLICK_LOGIN", null);
        login();
      }
    });
    signup.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        mFirebaseAnalytics.logEvent("CLICK_SIGNUP", null);
        signup();
      }
    });
    // The keyboard action on the password field submits whichever mode is active. Returning true
    // consumes the action even when neither mode is active.
    passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textview, int i, KeyEvent keyEvent) {
        if (isLoggingIn)
          login();
        else if (isSigningUp)
          signup();
        return true;
      }
    });
  }

  /**
   * Accepts only non-empty text matching Android's email pattern. As a side effect it sets or
   * clears the field's error indicator, so a rejected address shows the invalid_email message on
   * that field.
   */
  private boolean validEmail(EditText editText) {
    if (editText.getText().toString().length() > 0 &&
        android.util.Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches()) {
      editText.setError(null);
      return true;
    } else {
      editText.setError(getString(R.string.invalid_email));
      return false;
    }
  }

  /**
   * A first tap enters login mode, hides the name field and reveals the form; a tap while already
   * in login mode submits. Clearing isSigningUp lets the user switch straight over from signup.
   */
  private void login() {
    if (!isLoggingIn) {
      isLoggingIn = true;
      isSigningUp = false;
      nameEditText.setVisibility(View.GONE);
      showEmailAndPasswordLayout();
    } else {
      login(String.valueOf(emailEditText.getText()), String.valueOf(passwordEditText.getText()));
    }
  }

  /**
   * A first tap enters signup mode with the name field visible; a second tap in that mode submits
   * all three fields.
   */
  private void signup() {
    if (!isSigningUp) {
      isSigningUp = true;
      isLoggingIn = false;
      nameEditText.setVisibility(View.VISIBLE);
      showEmailAndPasswordLayout();
    } else {
      signup(String.valueOf(nameEditText.getText()), String.valueOf(emailEditText.getText()),
          String.valueOf(passwordEditText.getText()));
    }
  }

  /**
   * Returns with no visible change if a request is pending. The email check reads the
   * emailEditText field rather than the email parameter; the two hold the same text when this is
   * called from login().
   */
  private void login(final String email, final String password) {
    if (isMakingRequest) return;
    if (!validEmail(emailEditText)) return;

    isMakingRequest = true;
    progressbar.setVisibility(View.VISIBLE);
    hideKeyboard();

    JSONObject params = new JSONObject();
    try {
      params.put("email", email);
      params.put("password", password);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // login=true in the callback enables the fallback to the locally stored user when the server
    // answer is not 200.
    new RequestSender().post("sessions/login", params, new RequestSender.Listener() {
      @Override
      public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
        processLoginOrSignupResponse(jsonObject, statusCode, email, password, true);
      }
    });
  }

  private void signup(final String name, final String email, final String password) {
    if (isMakingRequest) return;
    if (!validEmail(emailEditText)) return;

    isMakingRequest = true;
    progressbar.setVisibility(View.VISIBLE);
    hideKeyboard();

    JSONObject params = new JSONObject();
    try {
      params.put("name", name);
      params.put("email", email);
      params.put("password", password);
      // Locale.toLanguageTag needs API 21, so older devices send no default_locale.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        params.put("default_locale", Locale.getDefault().toLanguageTag());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    new RequestSender().post("users/create", params, new RequestSender.Listener() {
      @Override
      public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
        // Analytics runs after the response has been handled and only on status 200, whether or
        // not the session ended up open.
        processLoginOrSignupResponse(jsonObject, statusCode, email, password, false);

        if (statusCode == 200) {
          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.METHOD, "APP");
          mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
          fbEventCompletedRegistration();
        }
      }
    });
  }

  /**
   * Reports a completed registration to the app events logger with the method "APP". A new logger
   * is created on each call.
   */
  private void fbEventCompletedRegistration() {
    AppEventsLogger logger = AppEventsLogger.newLogger(this);

    Bundle bundle = new Bundle();
    bundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "APP");
    logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
  }

  /**
   * Clears isMakingRequest first so the user can retry after any outcome. On 200 the response's
   * "user" object is parsed, given the typed password and saved. For a failed login only, the
   * stored user matching this email and password is consulted: a 401 overwrites its password with
   * a random UUID so the same credentials no longer match locally, and any other status opens a
   * session offline. Failed signups skip this. The session state then decides between success and
   * the error alert.
   */
  private void processLoginOrSignupResponse(JSONObject jsonObject, int statusCode, String email,
      String password, boolean login) {
    isMakingRequest = false;

    if (statusCode == 200) {
      try {
        // Parse and save errors are only printed; the session check below still decides the
        // outcome.
        User user = User.fromJSON(jsonObject.getJSONObject("user"));
        user.setPassword(password);
        new UserTable().saveUser(user);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (login) {
      try {
        User user = new UserTable().getUser(email, password);
        if (user != null) {
          if (statusCode == 401) {
            user.setPassword(UUID.randomUUID().toString());
            new UserTable().saveUser(user);
          } else {
            // Fall back to the locally stored user and open a session
            // with its first organization.
            List<Organization> organizations =
                new OrgsTable().getUserOrganizations(user.getId(), false);

            // If the organization list is empty, get(0) throws and the exception is caught below,
            // so no session opens and the error alert is shown.
            Bitacora.configuration.setOrganizationId(organizations.get(0).getRemoteId());
            Bitacora.session.open(0, user.getId(), null);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // On success the form height is set to 0 so it collapses. proceedToNextActivityOrShowLogin
    // then either forwards or shows the confirm dialog, and the progress bar stays visible
    // meanwhile.
    if (Bitacora.session.isOpen()) {
      hideKeyboard();
      loginLayout.getLayoutParams().height = 0;

      // Concatenating with "" turns the session's user id into the String that both setUserId
      // calls take.
      mFirebaseAnalytics.setUserId("" + Bitacora.session.getUserId());
      FirebaseCrashlytics.getInstance().setUserId("" + Bitacora.session.getUserId());

      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.METHOD, "APP");
      mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

      proceedToNextActivityOrShowLogin();
    } else {
      progressbar.setVisibility(View.GONE);
      String message = getString(R.string.error_general);
      // A server "error" text replaces the generic message. The title carries the status, for
      // example "Error 500".
      if (jsonObject != null && jsonObject.has("error")) {
        message = jsonObject.optString("error", "");
      }
      AlertUtil.showMessage(this, "Error " + statusCode, message);
    }
  }

  /**
   * Centres the active button by changing its RelativeLayout rules and fades the other button to
   * alpha 0 over 300 ms. CHANGING transitions on the title are turned on for this resize and
   * turned off again after 300 ms if a form is still open, so they animate only this change.
   */
  private void showEmailAndPasswordLayout() {
    emailPasswordLayout.setVisibility(View.VISIBLE);
    enableChangingTransitions(titleLayout);
    if (isLoggingIn) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) login.getLayoutParams();
      // addRule with 0 as the subject removes that rule from the params.
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      login.setLayoutParams(params);
    } else if (isSigningUp) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) signup.getLayoutParams();
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      signup.setLayoutParams(params);
    }
    // A ViewPropertyAnimator starts on its own on the next frame, so no start() call is needed.
    signup.animate().alpha(isSigningUp ? 1 : 0).setDuration(300);
    login.animate().alpha(isLoggingIn ? 1 : 0).setDuration(300);
    Bitacora.handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (isLoggingIn || isSigningUp) disableChangingTransitions(titleLayout);
      }
    }, 300);
  }

  /**
   * Undoes the layout changes of showEmailAndPasswordLayout for the active mode. The flags are
   * cleared only at the end, because clearing them earlier would make both branches skip.
   */
  private void hideEmailAndPasswordLayout() {
    emailPasswordLayout.setVisibility(View.GONE);
    enableChangingTransitions(titleLayout);
    if (isLoggingIn) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) login.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
      login.setLayoutParams(params);
    } else if (isSigningUp) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) signup.getLayoutParams();
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
      signup.setLayoutParams(params);
    }
    signup.animate().alpha(1).setDuration(300);
    login.animate().alpha(1).setDuration(300);
    isLoggingIn = false;
    isSigningUp = false;
  }

  /**
   * Shows the confirm-account dialog. Done re-fetches the user, resend asks for another
   * confirmation email, and change email opens showChangeEmailAlert. Every button path ends in
   * proceedToNextActivityOrShowLogin, which shows this dialog again while the stored
   * email-confirmed value is still 0.
   */
  private void showConfirmAccountAlert(final String email) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = LayoutInflater.from(this);
    View layout = inflater.inflate(R.layout.alert_body_action, null);
    TextView titulo = (TextView) layout.findViewById(R.id.alert_body_action_title);
    TextView mensaje = (TextView) layout.findViewById(R.id.alert_body_action_message);

    titulo.setText(R.string.confirm_account_title);
    titulo.setGravity(Gravity.CENTER_HORIZONTAL);
    // The email fills the placeholder in the confirm_account_message format string.
    mensaje.setText(String.format(getString(R.string.confirm_account_message), email));
    mensaje.setGravity(Gravity.CENTER_HORIZONTAL);

    builder.setView(layout);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogCancel = false;
        // The request uses the open session's user id. Its result is saved and the flow moves on
        // either way, so a still-unconfirmed user simply sees the dialog again.
        new RequestSender().get("users/" + Bitacora.session.getUserId(), null,
            new RequestSender.Listener() {
              @Override
              public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
                if (statusCode == 200) {
                  try {
                    // Here the whole response body is parsed as the user, whereas the login
                    // response holds it under "user".
                    User user = User.fromJSON(jsonObject);
                    new UserTable().saveUser(user);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  // Re-reading from the table means that if the parse or save above failed, the
                  // previously stored record decides.
                  User user = new UserTable().getUser(Bitacora.session.getUserId());
                  // The achievement is logged only when the refreshed record shows the email as
                  // confirmed (value 1).
                  if (user != null && user.getEmailConfirmed() == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "CONFIRM");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
                  }
                  proceedToNextActivityOrShowLogin();
                } else {
                  String message = getString(R.string.error_general);
                  if (jsonObject != null && jsonObject.has("error")) {
                    message = jsonObject.optString("error", "");
                  }
                  AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, "Error " + statusCode,
                      message, getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialogInterface) {
                          proceedToNextActivityOrShowLogin();
                        }
                      });
                }
              }
            });
      }
    });
    builder.setNeutralButton(R.string.resend, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogCancel = false;
        new RequestSender().get("users/resend_confirm_email", null, new RequestSender.Listener() {
          @Override
          public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
            if (statusCode == 200) {
              String message = "emailEditText sent";
              if (jsonObject != null && jsonObject.has("message")) {
                message = jsonObject.optString("message", "");
              }
              AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, null, message,
                  getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                      proceedToNextActivityOrShowLogin();
                    }
                  });
            } else {
              String message = getString(R.string.error_general);
              if (jsonObject != null && jsonObject.has("error")) {
                message = jsonObject.optString("error", "");
              }
              AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, "Error " + statusCode,
                  message, getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                      proceedToNextActivityOrShowLogin();
                    }
                  });
            }
          }
        });
      }
    });
    builder.setNegativeButton(R.string.change_email, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogCancel = false;
        showChangeEmailAlert();
      }
    });

    // The dismiss listener also runs after a button click. Each button clears dialogCancel first,
    // so only a dismissal without a button closes the session and brings back the login form.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialogInterface) {
        if (dialogCancel) {
          Bitacora.session.close();
          proceedToNextActivityOrShowLogin();
        }
      }
    });

    AlertDialog alertDialog = builder.show();
    // Set right after show() and before any user input can arrive, so every dismissal sees the
    // flag either still true or already cleared by a button.
    dialogCancel = true;
    // AlertDialog creates its buttons during show(), so the typeface can only be applied
    // afterwards.
    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setTypeface(Bitacora.typefaces.get(Typefaces.Style.Bold));
  }

  /**
   * Opens the change-email dialog. Its local EditTexts shadow the activity's fields, so validEmail
   * and the request both use the dialog's inputs. Done posts the change, saves the new credentials
   * locally and asks for a new confirmation email. Cancel returns to the decision point without
   * closing the session.
   */
  private void showChangeEmailAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = LayoutInflater.from(this);
    View layout = inflater.inflate(R.layout.alert_change_email, null);
    final EditText emailEditText = (EditText) layout.findViewById(R.id.alert_change_email_email);
    final EditText passwordEditText =
        (EditText) layout.findViewById(R.id.alert_change_email_password);

    Bitacora.typefaces.set(emailEditText, Typefaces.Style.Light);

    builder.setView(layout);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogChangeCancel = false;
        // An invalid address stops here, before any request is sent.
        if (!validEmail(emailEditText)) return;
        JSONObject params = new JSONObject();
        try {
          params.put("email", emailEditText.getText());
          params.put("password", passwordEditText.getText());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        new RequestSender().post("users/change_email", params, new RequestSender.Listener() {
          @Override
          public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
            if (statusCode == 200) {
              // Storing the new email and password lets the local login fallback match the new
              // credentials.
              User user = new UserTable().getUser(Bitacora.session.getUserId());
              user.setEmail(emailEditText.getText().toString());
              user.setPassword(passwordEditText.getText().toString());
              new UserTable().saveUser(user);

              // After a successful change, a confirmation email is requested again and either its
              // message or the error is shown. Dismissing that alert returns to the decision
              // point.
              new RequestSender().get("users/resend_confirm_email", null, new RequestSender.Listener() {
                @Override
                public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
                  if (statusCode == 200) {
                    String message = "emailEditText sent";
                    if (jsonObject != null && jsonObject.has("message")) {
                      message = jsonObject.optString("message", "");
                    }
                    AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, null, message,
                            getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                              @Override public void onDismiss(DialogInterface dialogInterface) {
                                proceedToNextActivityOrShowLogin();
                              }
                            });
                  } else {
                    String message = getString(R.string.error_general);
                    if (jsonObject != null && jsonObject.has("error")) {
                      message = jsonObject.optString("error", "");
                    }
                    AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, "Error " + statusCode,
                            message, getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                              @Override public void onDismiss(DialogInterface dialogInterface) {
                                proceedToNextActivityOrShowLogin();
                              }
                            });
                  }
                }
              });
            } else {
              String message = getString(R.string.error_general);
              if (jsonObject != null && jsonObject.has("error")) {
                message = jsonObject.optString("error", "");
              }
              AlertUtil.showSimpleBodyActionDialog(WelcomeActivity.this, "Error " + statusCode,
                  message, getString(R.string.ok), null, new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialogInterface) {
                      proceedToNextActivityOrShowLogin();
                    }
                  });
            }
          }
        });
      }
    });
    // Cancel keeps the session open, so proceedToNextActivityOrShowLogin shows the confirm dialog
    // again.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        dialogChangeCancel = false;
        proceedToNextActivityOrShowLogin();
      }
    });

    // As with the confirm dialog, the session is closed only when this dialog goes away without
    // either button.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialogInterface) {
        if (dialogChangeCancel) {
          Bitacora.session.close();
          proceedToNextActivityOrShowLogin();
        }
      }
    });

    AlertDialog alertDialog = builder.show();
    dialogChangeCancel = true;
    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setTypeface(Bitacora.typefaces.get(Typefaces.Style.Bold));
  }

  /**
   * Turning the CHANGING transition type on or off needs API 16; older devices skip it. The group
   * must already carry a LayoutTransition.
   */
  private void enableChangingTransitions(ViewGroup viewGroup) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      viewGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }
  }

  private void disableChangingTransitions(ViewGroup viewGroup) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      viewGroup.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
    }
  }

  /**
   * While the keyboard is visible the title shrinks to 7/9 of its size, about 0.78. When the
   * keyboard hides, the scale goes back to 1.
   */
  @Override public void keyboardStatusDidChange(KeyboardStatus keyboardStatus) {
    float scale = keyboardStatus.isKeyboardVisible() ? 0.777777778f : 1;
    titleLayout.setScaleX(scale);
    titleLayout.setScaleY(scale);
  }

  /**
   * The decor view's window token hides the keyboard whichever field has focus.
   */
  private void hideKeyboard() {
    InputMethodManager inputMethodManager =
        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
  }

  /**
   * Public and taking a View, the shape Android uses for an onClick handler set in XML. It opens
   * the forgot-password page through an ACTION_VIEW intent.
   */
  public void forgotWeb(View view) {
    String url = "https://app.fieldlog.example/#/forgot_password";
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
