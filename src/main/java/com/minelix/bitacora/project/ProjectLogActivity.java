/*
 * Shows a day-by-day log of project entries, either for one selected project or for all projects,
 * with a resizable lower panel of open entries under the main day list. Lifecycle callbacks drive
 * the flow: onCreate builds the views and identifies the user to the analytics and push libraries,
 * onStart resolves the project, registers for sync progress broadcasts and refreshes both lists,
 * and onStop undoes the registrations. Day changes from the day combo, horizontal flings and
 * project spinner selections all update the shared day and project fields, then call updateDaylog
 * to rebuild both adapters. Launching the entry editor runs a fade and header animation, and the
 * return path in onActivityResult replays it in reverse, holding back list refreshes until it
 * ends. The recorder button reads location and permission state back through the
 * ProjectEntryRecorderActivity methods at the end.
 */
package com.minelix.bitacora.project;

import android.Manifest;
import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.menu.MenuActivity;
import com.minelix.bitacora.menu.MenuProgressBar;
import com.minelix.bitacora.project.daylog.DayLog;
import com.minelix.bitacora.project.daylog.DayLogAdapter;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.project.entry.recorder.ProjectEntryRecorderButton;
import com.minelix.bitacora.project.progress.ProgressDialogFragment;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.session.Session;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.sync.SyncUtils;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;
import com.minelix.bitacora.util.DayComboController;
import com.minelix.bitacora.util.DayUtils;
import com.minelix.bitacora.util.SplitSlider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectLogActivity extends AppCompatActivity implements Session.OnStateChangedListener, ProjectEntryRecorderButton.ProjectEntryRecorderActivity {

    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /**
     * Analytics handle created in onCreate; nearly every user action and sync milestone logs an
     * event through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Last known coordinates, filled asynchronously by getCurrentLocation; they stay 0 until the
     * first non-null fix arrives.
     */
    protected double locLatitude;
    protected double locLongitude;

    private MixpanelAPI mixpanel;

    RecyclerView recyclerView;
    View recyclerViewSeparator;

    RecyclerView openEntriesRecyclerView;

    /**
     * Currently displayed day in the DayUtils/configuration day encoding; kept in step with
     * Bitacora.configuration and the day combo whenever it changes.
     */
    int day;
    /**
     * Time of the previous fling-triggered day change, used to detect a second swipe within 300
     * ms.
     */
    long lastSwipeTime;

    View splitSliderSeparator;
    ImageView splitSliderIcon;
    SplitSlider splitSlider;
    /**
     * Pixel heights computed by measureOpenEntriesChildrenHeights: the collapsed "open" height of
     * the lower panel and the full height needed to show every open entry.
     */
    int openChildrenHeight;
    int expandedChildrenHeight;

    /**
     * When true the lower panel lists only the current user's open entries; toggled by a long
     * click on the split slider.
     */
    boolean isShowingMyOpenEntries;
    /**
     * Set only around the programmatic snap in updateDayLogOpenEntriesRecyclerView so the snap
     * provider does not treat that snap as a user gesture.
     */
    boolean isFirstSnap;
    /**
     * Remembers that the user dragged the lower panel shut, so later programmatic snaps keep it
     * closed instead of reopening it.
     */
    boolean isOpenEntriesUserCollapsed;

    ProjectEntryRecorderButton recorderButton;
    View addEntryButton;

    GestureDetector gestureDetector;
    /**
     * Set after a fling changes the day; dispatchTouchEvent then swallows the rest of that gesture
     * up to ACTION_UP so child views do not also react to it.
     */
    boolean shouldInterceptTouchEvents;

    BroadcastReceiver syncReportReceiver;
    MenuProgressBar menuProgressBar;

    /**
     * Whether a sync should be started on the next onStart; true on a fresh launch and cleared
     * once any sync report arrives.
     */
    boolean requiresSync;

    /**
     * Current project; an id of -1 means the synthetic "all projects" entry.
     */
    Project project;

    DayLogAdapter dayLogAdapter;
    DayLogAdapter openEntriesDayLogAdapter;

    /**
     * Views faded out before the entry editor opens and faded back in on return.
     */
    List<View> transitionFadeViews = new ArrayList<>();
    /**
     * Guards against starting a second details activity while a transition is running.
     */
    boolean isTransitioning;
    boolean isChangingTransitionsAllowed;
    /**
     * While true, updateDaylog does nothing, so list rebuilds cannot disturb the return animation;
     * cleared when that animation finishes.
     */
    boolean delayUpdateDaylog;

    DayComboController dayComboController;

    int logsTutorialStep;

    /**
     * Flags set by the return from the entry editor and by a new recording, so that the next
     * finished sync logs the matching "synced" event once.
     */
    boolean previousIsEntryActivity = false;
    boolean createdRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_log);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        // The same user id is set on Firebase Analytics, Crashlytics, Mixpanel and OneSignal so
        // events from each can be tied to one account.
        mFirebaseAnalytics.setUserId("" + Bitacora.session.getUserId());
        FirebaseCrashlytics.getInstance().setUserId("" + Bitacora.session.getUserId());
        mixpanel.identify("" + Bitacora.session.getUserId());
        mixpanel.getPeople().identify("" + Bitacora.session.getUserId());
        MixpanelAPI mixpanel =
        MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        String onesignalId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        mixpanel.getPeople().set("$onesignal_user_id", onesignalId);
        // The completion handler only logs the push and email results; a JSONException in either
        // block is printed and does not stop the other block.
        OneSignal.setExternalUserId("" + Bitacora.session.getUserId(), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
            @Override
            public void onComplete(JSONObject jsonObject) {
                OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with results: " + jsonObject.toString());
                try {
                    if (jsonObject.has("push") && jsonObject.getJSONObject("push").has("success")) {
                        boolean isPushSuccess = jsonObject.getJSONObject("push").getBoolean("success");
                        OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for push status: " + isPushSuccess);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (jsonObject.has("email") && jsonObject.getJSONObject("email").has("success")) {
                        boolean isEmailSuccess = jsonObject.getJSONObject("email").getBoolean("success");
                        OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Sets external user id for email status: " + isEmailSuccess);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The server is sent the device locale only when the stored user has none; the request's
        // response is ignored.
        User user = new UserTable().getUser(Bitacora.session.getUserId());
        // Locale.toLanguageTag needs API 21, hence the Lollipop check.
        if ((user.getDefaultLocale() == null || user.getDefaultLocale().isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("Default Locale:", Locale.getDefault().toLanguageTag());
            JSONObject lang = new JSONObject();
            try {
                lang.put("locale", Locale.getDefault().toLanguageTag());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestSender requestSender = new RequestSender();
            requestSender.post("users/" + Bitacora.session.getUserId() + "/locale", lang, new RequestSender.Listener() {
                @Override
                public void requestSenderFinished(JSONObject object, int responseCode) {

                }
            });
        }
        OneSignal.setEmail("" + user.getEmail());
        setupUI();

        // Header layout transition types and view property animations used by the transition
        // methods need API 16; below that, transitions are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            isChangingTransitionsAllowed = true;
        }

        transitionFadeViews.add(findViewById(R.id.project_log_body));
        // A restored instance keeps its saved flag, so recreation after a completed sync does not
        // start another one.
        requiresSync = savedInstanceState == null ? true : savedInstanceState.getBoolean("requires_sync", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dayLogAdapter.setDayLog(null);
        openEntriesDayLogAdapter.setDayLog(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Project and day are reread on every start because the menu or other screens may have
        // changed the stored configuration.
        project = getProject();
        // setupSync needs project set first, since its receiver compares incoming project ids
        // against it.
        setupSync();
        day = Bitacora.configuration.getDay();
        updateHeaderView();
        updateDaylog(false);
        setMenuColorForSessionState();
        // Listener added here is removed in onStop, so session changes only recolor the menu while
        // the screen is visible.
        Bitacora.session.addOnStateChangedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in setupSync, which runs on every onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReportReceiver);
        menuProgressBar.setIsAnimating(false);
        Bitacora.session.removeOnStateChangedListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Stores the time of the latest visit in the "app_usage" preferences.
        getSharedPreferences("app_usage", MODE_PRIVATE).edit().putLong("last_use", System.currentTimeMillis()).apply();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Day Log");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Blocks new details launches until the return animation clears this flag.
        isTransitioning = true;

        // With transitions, the day combo is snapped to the middle and the body hidden at once,
        // then animated back 100 ms later; updateDaylog calls are held off meanwhile. Without
        // transitions the list refreshes immediately.
        if (isChangingTransitionsAllowed) {
            preAnimateReturnFromNewProjectEntryActivity();
            delayUpdateDaylog = true;
            Bitacora.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateReturnFromNewProjectEntryActivity();
                }
            }, 100);
        } else {
            isTransitioning = false;
            updateDaylog(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity knows whether a sync is still needed.
        outState.putBoolean("requires_sync", requiresSync);
    }

    private void setupSync() {
        IntentFilter filter = new IntentFilter("com.minelix.bitacora.sync.progress_report");
        filter.addAction("com.minelix.bitacora.sync.gcm");
        // The receiver is built once and reused across start/stop cycles; only its registration is
        // repeated.
        if (syncReportReceiver == null) {
            syncReportReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any report, whatever its content, means a sync has run, so no new sync is
                    // needed on the next start.
                    requiresSync = false;
                    Set<Long> projectIds = new HashSet<>();
                    // A report can name one project, several projects, or none; both forms are
                    // merged into one set. Ids of 0 or below in the single form are ignored.
                    long singleProjectId = intent.getLongExtra("project_id", -1);
                    if (singleProjectId > 0) {
                        projectIds.add(singleProjectId);
                    }
                    long [] multipleProjectIds = intent.getLongArrayExtra("project_ids");
                    if (multipleProjectIds != null) {
                        for (long projectId : multipleProjectIds) {
                            projectIds.add(projectId);
                        }
                    }
                    // Refresh when viewing all projects and any project changed, when the current
                    // project changed, or when access data finished syncing. Example: viewing
                    // project 7 with project_ids [3, 7] refreshes; with only [3] it does not.
                    if ((project.getId() == -1 && projectIds.size() > 0)
                            || projectIds.contains(project.getId())
                            || "access done".equals(intent.getStringExtra("status"))) {
                        updateDaylog(false);
                    }
                    // A report marked done stops the dots animation and logs the pending one-shot
                    // events; any other report starts the animation unless it came with the gcm
                    // flag.
                    if (intent.getBooleanExtra("done", false)) {
                        menuProgressBar.setIsAnimating(false);
                        if (previousIsEntryActivity) {
                            mFirebaseAnalytics.logEvent("LOG_SYNCED", null);
                            previousIsEntryActivity = false;
                        }
                        if (createdRecording) {
                            mFirebaseAnalytics.logEvent("AUDIOLOG_SYNCED", null);
                            createdRecording = false;
                        }
                        mFirebaseAnalytics.logEvent("SYNC_MAIN_FINISHED", null);

                    } else {
                        if (!menuProgressBar.isAnimating() && !intent.getBooleanExtra("gcm", false)) {
                            menuProgressBar.setIsAnimating(true);
                        }
                    }
                }
            };
        }
        // Registered before the ping so that replies sent during the synchronous ping delivery can
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReportReceiver, filter);
        // sendBroadcastSync delivers the ping to registered receivers before returning.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.minelix.bitacora.sync.ping"));
        // The progress animation starts before SyncService.run so the dots show activity
        // immediately.
        if (requiresSync) {
            menuProgressBar.setIsAnimating(true);
            SyncService.run(this);
        }
    }

    private void setupUI() {

        dayComboController = new DayComboController();
        // Changing the day in the combo stores it globally and refreshes with a scroll to the top.
        dayComboController.setupDayCombo((ViewGroup) findViewById(R.id.project_log_header_day_combo), new DayComboController.OnDayChangedListener() {
            @Override
            public void dayComboDidChangeDay(DayComboController controller, int day) {
                ProjectLogActivity.this.day = day;
                Bitacora.configuration.setDay(day);
                updateDaylog(true);
            }
        });
        dayComboController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Horizontal flings longer than 50 dp change the day; vertical or short flings fall
        // through. Example at density 2: the threshold is 100 px, and a finger moving 150 px
        // leftward gives deltaX = +150, so signum is 1 and the next day is shown.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float deltaX = e1.getX() - e2.getX();
                float deltaY = e1.getY() - e2.getY();
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    int px = (int) (50 * getResources().getDisplayMetrics().density);
                    if (Math.abs(deltaX) > px) {
                        swipedToNextDay((int) Math.signum(deltaX));
                        shouldInterceptTouchEvents = true;
                        return true;
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        recorderButton = (ProjectEntryRecorderButton) findViewById(R.id.project_log_add_recording_button);
        recorderButton.setListener(new ProjectEntryRecorderButton.Listener() {
            @Override
            public void onRecordingCreated() {
                updateDayLogRecyclerView();
                createdRecording = true;
            }
        });
        addEntryButton = findViewById(R.id.project_log_add_entry_button);
        // A second detector, local to this method, only recognizes single taps on the add-entry
        // button; it is the one used by the touch listener below, not the fling detector field.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                startDetailsActivity(new Intent(ProjectLogActivity.this, NewProjectEntryActivity.class));
                mFirebaseAnalytics.logEvent("CLICK_NEW_LOG", null);
                JSONObject props = new JSONObject();
                try {
                    props.put("app_view", "PROJECT_LOG");
                    props.put("user_id", "" + Bitacora.session.getUserId());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                mixpanel.track("Click New Log", props);
                return super.onSingleTapUp(e);
            }
        });
        // Each touch on the add-entry button is fed both to the tap detector, which opens a new
        // entry, and to the recorder button, so the same button area can also drive recording.
        // Returning true keeps the whole gesture on this view.
        addEntryButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                recorderButton.onTouchEvent(event);
                return true;
            }
        });
        menuProgressBar = (MenuProgressBar) findViewById(R.id.project_log_header_dots);
        menuProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMenuActivity();
                mFirebaseAnalytics.logEvent("CLICK_MENU_ICON", null);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.project_log_recyclerview);
        recyclerViewSeparator = findViewById(R.id.project_log_recyclerview_separator);
        // The separator fade logic set up here needs recyclerViewSeparator to be found first.
        setupRecyclerView();
        openEntriesRecyclerView = (RecyclerView) findViewById(R.id.project_log_open_entries_recyclerview);
        openEntriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Must come after both recycler views and the two buttons exist, because the slider is
        // given references to them.
        setupSplitSlider();
    }

    private void setupTutorial() {
        // Tutorial progress is a stored step counter; each step hides the previous annotations and
        // fades in the next after 2.5 s. Any step beyond 2 only hides the last annotation.
        logsTutorialStep = getPreferences().getInt("logsTutorialStep", 0);

        switch (logsTutorialStep) {
            case 0: // Show "create" annotations
                showViewWithDelay(findViewById(R.id.project_log_tutorial_create_01), 2500);
                showViewWithDelay(findViewById(R.id.project_log_tutorial_create_02), 2500);
                Bundle bundleTutorialBegin = new Bundle();
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundleTutorialBegin);
                break;

            case 1: // Hide "create" annotations, then show "changing days" annotations
                hideView(findViewById(R.id.project_log_tutorial_create_01));
                hideView(findViewById(R.id.project_log_tutorial_create_02));

                showViewWithDelay(findViewById(R.id.project_log_tutorial_change_date_01), 2500);
                showViewWithDelay(findViewById(R.id.project_log_tutorial_change_date_02), 2500);
                break;

            case 2: // Hide "changing days" annotations, then show "tech support" annotation
                hideView(findViewById(R.id.project_log_tutorial_change_date_01));
                hideView(findViewById(R.id.project_log_tutorial_change_date_02));

                showViewWithDelay(findViewById(R.id.project_log_tutorial_support), 2500);
                break;

            default: // assume "clear"
                hideView(findViewById(R.id.project_log_tutorial_support));

        }
    }

    private void showViewWithDelay(final View view, long delayMillis) {
        // The view is made visible at zero alpha first so the delayed fade actually shows it.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        view.animate().setStartDelay(delayMillis).alpha(1);
    }

    private void hideView(final View view) {
        // Visibility becomes GONE only after the fade ends, so the view stops taking layout space
        // once invisible.
        view.animate().setStartDelay(0).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void clearTutorial() {
        // Removing the key resets setupTutorial to step 0 on its next run.
        getPreferences()
                .edit()
                .remove("logsTutorialStep")
                .apply();
    }

    /**
     * delta is +1 or -1 from the fling direction. A second swipe within 300 ms jumps to the next
     * day that has entries in the current project, or in every project when viewing all;
     * otherwise, or when no such day is found (-1), it moves by exactly one day.
     */
    private void swipedToNextDay(int delta) {

        long now = System.currentTimeMillis();
        int dayToTransitionTo = -1;

        if (now - lastSwipeTime < 300) {
            mFirebaseAnalytics.logEvent("DOUBLE_SWIPE", null);
            List<Project> projects = new ArrayList<>();
            if (project.getId() == -1) {
                projects.addAll(Bitacora.projectsHolder.getProjects());
            } else {
                projects.add(project);
            }
            dayToTransitionTo = new ProjectEntryTable().getNextDayWithContent(projects, day, delta);
        } else {
            mFirebaseAnalytics.logEvent("DAY_LOG_SWIPE", null);
        }
        if (dayToTransitionTo == -1) {
            dayToTransitionTo = DayUtils.getDayWithOffset(day, delta);
        }

        // The day is pushed to the field, the combo and the stored configuration together so all
        // three agree before the refresh.
        day = dayToTransitionTo;
        dayComboController.setDay(dayToTransitionTo);
        Bitacora.configuration.setDay(dayToTransitionTo);
        updateDaylog(true);

        // Updated after the jump so a third quick swipe is again measured from this swipe.
        lastSwipeTime = now;
    }

    private void setupSplitSlider() {
        splitSlider = (SplitSlider) findViewById(R.id.project_log_split_slider);
        splitSliderIcon = (ImageView) findViewById(R.id.project_log_split_slider_icon);
        splitSliderSeparator = findViewById(R.id.project_log_split_slider_separator);
        // The slider resizes the open-entries container (the recycler's parent) against the main
        // list, and keeps both action buttons sitting just above the container.
        splitSlider.setBotView((View) openEntriesRecyclerView.getParent());
        splitSlider.setTopView(recyclerView);
        splitSlider.addViewAboveBotView(addEntryButton);
        splitSlider.addViewAboveBotView(recorderButton);
        splitSlider.setSnapHeightProvider(new SplitSlider.SnapHeightProvider() {
            @Override
            public int getSnapHeightForBotView(SplitSlider splitSlider, int currentBotViewHeight, int maxBotViewHeight) {
                int actualExpandedChildrenHeight = Math.min(maxBotViewHeight, expandedChildrenHeight);
                // During a first snap the panel opens unless the user collapsed it, even when its
                // current height is small, for example before any layout.
                if (currentBotViewHeight >= (openChildrenHeight / 2) || isFirstSnap && !isOpenEntriesUserCollapsed) {
                    if (!isFirstSnap) {
                        isOpenEntriesUserCollapsed = false;
                    }
                    return currentBotViewHeight < ((openChildrenHeight + actualExpandedChildrenHeight) / 2) ? openChildrenHeight : actualExpandedChildrenHeight;
                } else {
                    if (!isFirstSnap) {
                        isOpenEntriesUserCollapsed = true;
                    }
                    return 0;
                }
            }

            @Override
            public int getOpenChildrenHeight(SplitSlider splitSlider) {
                return openChildrenHeight;
            }
        });
        splitSlider.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed after toggling the filter.
                toggleMyOpenEntries();
                return false;
            }
        });
    }

    private void setupRecyclerView() {

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The separator alpha is rechecked both while scrolling and when scrolling stops,
                // so it ends in the right state after a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkSeparatorVisibility();
                }
            }
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                checkSeparatorVisibility();
            }
        });
    }

    /**
     * Fades the separator in as the list scrolls away from its top. With no children it is hidden;
     * if the first visible row is not row 0 it is fully shown; otherwise the scroll depth in dp
     * maps 7..15 to alpha 0..1. Example: a first child at -11 dp gives (11 - 7) / 8 = 0.5.
     */
    private void checkSeparatorVisibility() {
        int childCount = recyclerView.getChildCount();
        float alpha;
        if (childCount <= 0) {
            alpha = 0;
        } else {
            View firstChild = recyclerView.getChildAt(0);
            int position = recyclerView.getChildAdapterPosition(firstChild);
            if (position > 0) {
                alpha = 1;
            } else {
                int topDp = (int) (-firstChild.getTop() / getResources().getDisplayMetrics().density);
                if (topDp < 7) {
                    alpha = 0;
                } else if (topDp > 15) {
                    alpha = 1;
                } else {
                    alpha = 1f * (topDp - 7) / 8;
                }
            }
        }
        // Skips setAlpha when unchanged, since this runs on every scroll step.
        if (recyclerViewSeparator.getAlpha() != alpha) {
            recyclerViewSeparator.setAlpha(alpha);
        }
    }

    /**
     * The 300 ms delay lets the fade-out finish before the new activity appears. Taps made while
     * isTransitioning is true are dropped, which prevents double launches.
     */
    public void startDetailsActivity(final Intent intent) {
        if (!isTransitioning) {
            isTransitioning = true;
            if (isChangingTransitionsAllowed) {
                animatePreStartNewProjectEntryActivity();
            }
            Bitacora.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared just before launching; onActivityResult sets it again for the return
                    // animation.
                    isTransitioning = false;
                    // Request code 0 is used for both new and edit entry screens; onActivityResult
                    // does not tell them apart.
                    ProjectLogActivity.this.startActivityForResult(intent, 0);
                    overridePendingTransition(android.R.anim.fade_in, R.anim.none);
                }
            }, 300);
        }
    }

    private void startMenuActivity() {
        startActivity(new Intent(this, MenuActivity.class));
        // Menu slides in from the left while this screen exits to the right.
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * CHANGING transitions animate the header when the day combo's layout rules change; they are
     * switched off when the combo must jump instead of animate.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableHeaderTransitions() {
        ((RelativeLayout) findViewById(R.id.project_log_header)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableHeaderTransitions() {
        ((RelativeLayout) findViewById(R.id.project_log_header)).getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void animatePreStartNewProjectEntryActivity() {
        enableHeaderTransitions();
        moveDayCombo(true);
        setAlpha(transitionFadeViews, true, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void preAnimateReturnFromNewProjectEntryActivity() {
        disableHeaderTransitions();
        moveDayCombo(true);
        setAlpha(transitionFadeViews, false, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void animateReturnFromNewProjectEntryActivity() {
        previousIsEntryActivity = true;
        enableHeaderTransitions();
        moveDayCombo(false);
        Bitacora.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disableHeaderTransitions();
                setAlpha(transitionFadeViews, true, 1);
            }
        }, 500);
        Bitacora.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayUpdateDaylog = false;
                isTransitioning = false;
                updateDaylog(false);
            }
        }, 1000);
    }

    /**
     * Animated changes take 300 ms; otherwise alpha is set immediately.
     */
    private void setAlpha(List<View> views, boolean animate, float alpha) {
        for (View view : views) {
            if (animate) {
                view.animate().alpha(alpha).setDuration(300).start();
            } else {
                view.setAlpha(alpha);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void moveDayCombo(boolean toMiddle) {
        View view = findViewById(R.id.project_log_header_day_combo);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) view.getLayoutParams());
        params.addRule(toMiddle ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL, 0);
        params.addRule(toMiddle ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (recorderButton.isTouching()) {
            getCurrentLocation();
            return super.dispatchTouchEvent(ev);
        }
        gestureDetector.onTouchEvent(ev);
        // After a fling, the rest of that gesture is consumed here; the flag resets on ACTION_UP
        // so the next gesture is delivered normally.
        if (shouldInterceptTouchEvents) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                shouldInterceptTouchEvents = false;
            }
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public double getLocLongitude() {
        return locLongitude;
    }

    @Override
    public double getLocLatitude() {
        return locLatitude;
    }

    @Override
    public Project getProject() {

        boolean isAllProjects = getPreferences().getBoolean("all_projects", false);
        if (isAllProjects) {
            return new Project(-1, -1, getString(R.string.all_projects));
        }

        Project projectToUse = null;
        long projectId = Bitacora.configuration.getProjectId();
        String projectName = Bitacora.configuration.getProjectName();
        for (Project project : Bitacora.projectsHolder.getProjects()) {
            // A project id of 0 is ambiguous, so the name has to match as well
            boolean matchesProjectId = (project.getRemoteId() == projectId);
            if (matchesProjectId && (projectId != 0 || projectName.equals(project.getName()))) {
                projectToUse = project;
                break;
            }
        }
        return projectToUse != null ? projectToUse : new Project(-1, -1, getString(R.string.all_projects));
    }

    /**
     * Rebuilds the project spinner on every start. The data-set listener reselects the current
     * project when the adapter's list changes; a null project selects the last entry.
     */
    private void updateHeaderView() {

        dayComboController.setDay(day);

        final Spinner projectName = (Spinner) findViewById(R.id.project_log_header_project_name);
        final ProjectNameSpinnerAdapter adapter = new ProjectNameSpinnerAdapter(this, R.layout.spinner_list_item, true, new ProjectNameSpinnerAdapter.OnDataSetChangedListener() {
            @Override
            public void onDataSetChanged(ProjectNameSpinnerAdapter spinnerAdapter) {
                for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                    if (project != null && project.equals(spinnerAdapter.getItem(i))) {
                        projectName.setSelection(i);
                        break;
                    }
                }
            }
        });
        projectName.setAdapter(adapter);
        if (project != null) {
            projectName.setSelection(adapter.getPosition(project));
        } else {
            projectName.setSelection(adapter.getCount() - 1);
        }
        // Selecting the already-current project is ignored inside selectProject, so the selection
        // set above does not trigger a second refresh.
        projectName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectProject(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        projectName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the spinner still handle the touch after the tap is logged.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mFirebaseAnalytics.logEvent("CLICK_FILTER_BY_CATEGORY", null);
                }
                return false;
            }
        });
    }

    /**
     * Real projects have their remote id and name stored for getProject on later starts; choosing
     * all projects only flips the preference, so the last real project stays stored for when the
     * flag is cleared.
     */
    private void selectProject(Project project) {
        if (!project.equals(this.project)) {
            this.project = project;
            if (project.getId() != -1) {
                Bitacora.configuration.setProjectId(project.getRemoteId());
                Bitacora.configuration.setProjectName(project.getName());
            }
            getPreferences().edit().putBoolean("all_projects", project.getId() == -1).apply();
            mFirebaseAnalytics.logEvent("CHANGE_FILTER_BY_CATEGORY", null);
            updateDaylog(true);
        }
    }

    /**
     * Hidden buttons are also disabled, so a transparent button cannot be tapped.
     */
    private void fixAddEntryButtonVisibility() {
        boolean hasWriteEntryAccess = hasWriteEntryAccess();
        addEntryButton.animate().alpha(hasWriteEntryAccess ? 1 : 0).setDuration(200).start();
        addEntryButton.setEnabled(hasWriteEntryAccess);
    }

    /**
     * Returns true when no project is set. For all projects, access is granted if any loaded
     * project has permission 4, or, when no projects are loaded, if the organization has it. A
     * single project is checked directly.
     */
    private boolean hasWriteEntryAccess() {
        AccessTable accessTable = new AccessTable();
        if (project == null) {
            return true;
        }
        if (project.getId() == -1) {
            List<Project> projects = Bitacora.projectsHolder.getProjects();
            if (projects.size() == 0) {
                return accessTable.hasOrganizationPermission(Bitacora.configuration.getOrganizationId(), 4);
            }
            for (Project project : projects) {
                if (accessTable.hasProjectPermission(project, 4)) {
                    return true;
                }
            }
        } else {
            return accessTable.hasProjectPermission(project, 4);
        }
        return false;
    }

    /**
     * Rebuilds both lists and the add button state from the current day and project; does nothing
     * while the return animation holds delayUpdateDaylog.
     */
    public void updateDaylog(boolean scrollToTop) {
        if (!delayUpdateDaylog) {
            fixAddEntryButtonVisibility();
            updateDayLogRecyclerView();
            updateDayLogOpenEntriesRecyclerView(true);
            if (scrollToTop) {
                // Separator is cleared by hand because jumping to the top may not fire a scroll
                // callback.
                recyclerViewSeparator.setAlpha(0);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps its day log afterwards, keeping the recycler's
     * adapter instance. Also called after a recording is created so the new entry appears.
     */
    private void updateDayLogRecyclerView() {

        if (project != null) {
            DayLog dayLog = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(), project, day, false, false);
            if (dayLogAdapter == null) {
                dayLogAdapter = new DayLogAdapter(dayLog, false, new ProjectEntryViewHolder.Delegate() {
                    @Override
                    public void projectEntryRequestsEdit(ProjectEntry projectEntry) {
                        Intent intent = new Intent(ProjectLogActivity.this, EditProjectEntryActivity.class);
                        intent.putExtra("project_entry", projectEntry);
                        // Edit requests from the main list open the editor through the same
                        // transition path as new entries.
                        startDetailsActivity(intent);
                    }

                    @Override
                    public Project getProject() {
                        return ProjectLogActivity.this.project;
                    }
                });
                recyclerView.setAdapter(dayLogAdapter);
            } else {
                dayLogAdapter.setDayLog(dayLog);
            }
        }
    }

    private void updateDayLogOpenEntriesRecyclerView(boolean animate) {

        if (project != null) {
            // Icon and separator colour show whether the lower panel is filtered to the current
            // user's entries.
            if (isShowingMyOpenEntries) {
                splitSliderIcon.setImageResource(R.drawable.open_entries_arrow_on);
                splitSliderSeparator.setBackgroundResource(R.color.bitacora_green);
            } else {
                splitSliderIcon.setImageResource(R.drawable.open_entries_arrow_off);
                splitSliderSeparator.setBackgroundResource(R.color.bitacora_gray_dark);
            }

            // Open entries are fetched with a fixed day constant rather than the displayed day, so
            // the panel does not change when the day changes.
            DayLog dayLog = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(), project, 30000417, true, isShowingMyOpenEntries);
            if (openEntriesDayLogAdapter == null) {
                openEntriesDayLogAdapter = new DayLogAdapter(dayLog, true, new ProjectEntryViewHolder.Delegate() {
                    @Override
                    public void projectEntryRequestsEdit(ProjectEntry projectEntry) {
                        // Open entries open a progress dialog only when the user has permission 4
                        // on that entry; otherwise the tap does nothing.
                        if (new AccessTable().hasProjectEntryPermission(projectEntry, 4)) {
                            ProjectLogActivity.this.showProgressloDialog(projectEntry, day);
                        }
                    }

                    @Override
                    public Project getProject() {
                        return ProjectLogActivity.this.project;
                    }
                });
                openEntriesRecyclerView.setAdapter(openEntriesDayLogAdapter);
            } else {
                openEntriesDayLogAdapter.setDayLog(dayLog);
            }

            // Heights are remeasured from the new content before the slider limit and snap use
            // them.
            measureOpenEntriesChildrenHeights();
            splitSlider.setMaxBotViewHeight(expandedChildrenHeight);
            // A height of 0 means the slider has not been laid out, so requesting a snap would
            // have nothing to work with.
            if (splitSlider.getHeight() == 0) {
                // Hasn't been measured yet, so size the bottom view directly
                ((View) openEntriesRecyclerView.getParent()).getLayoutParams().height = openChildrenHeight;
                openEntriesRecyclerView.getParent().getParent().requestLayout();
            } else {
                // Snap to the newly measured heights
                isFirstSnap = true;
                splitSlider.requestSnap(animate);
                isFirstSnap = false;
            }
            // With no open entries and no user filter, the slider fades out and the buttons drop
            // their 13 dp bottom margin to sit lower.
            boolean reduceOpenEntries = (dayLog == null || dayLog.size() == 0) && !isShowingMyOpenEntries;
            splitSlider.animate().alpha(reduceOpenEntries ? 0 : 1).setDuration(200).start();
            ((ViewGroup.MarginLayoutParams) addEntryButton.getLayoutParams()).bottomMargin = (int) ((reduceOpenEntries ? 0 : 13) * getResources().getDisplayMetrics().density);
            ((ViewGroup.MarginLayoutParams) recorderButton.getLayoutParams()).bottomMargin = (int) ((reduceOpenEntries ? 0 : 13) * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * The dialog is a fragment placed in the dialog container with fade animations and pushed on
     * the back stack, so Back closes it.
     */
    private void showProgressloDialog(ProjectEntry projectEntry, int day) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("project_entry", projectEntry);
        args.putInt("day", day);
        progressDialogFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_alpha_fast, R.anim.fade_out_alpha, R.anim.fade_in_alpha_fast, R.anim.fade_out_alpha);
        transaction.replace(R.id.project_log_dialog_container, progressDialogFragment);
        transaction.addToBackStack("progress_dialog");
        transaction.commit();
    }

    /**
     * Measures open-entry rows offscreen by binding each into one reused view holder per view type
     * at full screen width. openChildrenHeight adds rows until it reaches the default height;
     * expandedChildrenHeight adds rows until it reaches the screen height. Example with default
     * 300, 120 px rows: open ends at 360. The check comes before adding, so expanded can overshoot
     * the screen height by one row.
     */
    private void measureOpenEntriesChildrenHeights() {
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.project_log_open_entries_default_height);
        int width = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        openChildrenHeight = 0;
        expandedChildrenHeight = 0;
        int itemCount = openEntriesDayLogAdapter.getItemCount();
        Map<Integer, ProjectEntryViewHolder> viewHolders = new HashMap<>();
        for (int i = 0; i < itemCount; i++) {
            int type = openEntriesDayLogAdapter.getItemViewType(i);
            ProjectEntryViewHolder viewHolder = viewHolders.get(type);
            if (viewHolder == null) {
                viewHolder = openEntriesDayLogAdapter.onCreateViewHolder(recyclerView, type);
                viewHolders.put(type, viewHolder);
            }
            openEntriesDayLogAdapter.onBindViewHolder(viewHolder, i);
            // A height spec of 0 is UNSPECIFIED, letting each row report its natural height.
            viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
            int height = viewHolder.itemView.getMeasuredHeight();
            if (openChildrenHeight < defaultHeight) {
                openChildrenHeight += height;
            }
            if (expandedChildrenHeight >= maxHeight) {
                break;
            }
            expandedChildrenHeight += height;
        }
    }

    private SharedPreferences getPreferences() {
        // Screen-specific settings: the all-projects flag and the tutorial step.
        return getSharedPreferences("project_log", MODE_PRIVATE);
    }

    private void toggleMyOpenEntries() {
        isShowingMyOpenEntries = !isShowingMyOpenEntries;
        // Not animated, so the panel resizes at once on a long click.
        updateDayLogOpenEntriesRecyclerView(false);
    }

    @Override
    public void onSessionStateChanged(Session session) {
        setMenuColorForSessionState();
    }

    /**
     * The three menu dots turn red when SyncUtils reports a bad session, black otherwise.
     */
    public void setMenuColorForSessionState() {
        int color = ContextCompat.getColor(this, SyncUtils.isSessionGood() ? R.color.bitacora_black : R.color.bitacora_red);

        menuProgressBar.setCircleColor(0, color);
        menuProgressBar.setCircleColor(1, color);
        menuProgressBar.setCircleColor(2, color);
    }

    protected void getCurrentLocation() {

        // Requests one high-accuracy fix; the result arrives later through the success listener
        // bound to this activity, and no cancellation token is passed.
        Task<Location> currentLocationTask = mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);

        currentLocationTask.addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null result leaves the previous coordinates in place.
                if (location != null) {
                    locLatitude = location.getLatitude();
                    locLongitude = location.getLongitude();
                }
            }
        });
    }

    @Override
    public boolean checkRecordAudioPermissions() {
        int permissionStateRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if(permissionStateRecordAudio != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean checkLocationPermissions() {
        int permissionStateLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionStateLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return true;
        }
        return false;
    }
}
