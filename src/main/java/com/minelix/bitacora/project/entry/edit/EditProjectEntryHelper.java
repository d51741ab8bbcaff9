/*
 * Drives the part of a project-entry edit screen that every entry type shares, and keeps one
 * ProjectEntry in step with its views. Subclasses supply the title, header, fields, theme color
 * and first field, and lay their fields out through setupFlow as ordered groups that appear one
 * after another while the user types or presses Next. Text watchers and focus callbacks write each
 * change into the entry, re-check whether an autocomplete value is new, and re-evaluate the submit
 * button. Attachments, tags, assignee, open state and signature are bound by
 * adaptCommonEntryTypeFields, and the host activity routes activity and permission results back
 * here. The entry, the current view groups and the marker lists are shared state that nearly every
 * method reads or changes.
 */
package com.minelix.bitacora.project.entry.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.db.DbContract;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentManager;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.attachment.GalleryActivity;
import com.minelix.bitacora.project.entry.attachment.ImageCompressionTask;
import com.minelix.bitacora.project.entry.autocomplete.AutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.EntryFieldSuggestionsCursorProvider;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.ProjectNameAutocompleteAdapter;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.open.OpenState;
import com.minelix.bitacora.project.entry.tag.Tag;
import com.minelix.bitacora.project.entry.tag.TagCursorProvider;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.user.UserCursorProvider;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.KeyboardStatus;
import com.minelix.bitacora.util.StorageHelper;
import com.minelix.bitacora.util.UriUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

/**
 * Abstract base for entry-type editors; it is both the keyboard observer and the focus listener,
 * so one instance handles focus for every flow field, tag editor and keyboard change.
 * onFocusChange, hideKeyboard and setupFlow dereference tagsContainer, fieldsLayout and
 * commentsEditText, so the constructor and adaptCommonEntryTypeFields must have run before any
 * focus or flow activity.
 */
public abstract class EditProjectEntryHelper implements KeyboardStatus.Observer, View.OnFocusChangeListener {

    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    private AppEventsLogger logger;

    protected View view;
    protected TextView typeTitle;
    protected FrameLayout typeHeaderLayout;
    protected LinearLayout fieldsLayout;

    protected BaseEditProjectEntryActivity activity;

    protected ProjectEntry projectEntry;
    protected ViewGroup attachmentsContainer;
    protected View attachmentsProgressbar;
    protected View comments;
    protected EditText commentsEditText;
    protected ImageView commentsAttachments;
    protected View userAssigned;
    protected AutoCompleteTextView userAssignedEditText;
    protected View openState;
    protected ImageView money;
    protected ImageView signature;
    protected ViewGroup tagsContainer;
    protected View tagsNewButton;
    protected View tagsLabel;

    protected AutoCompleteTextView projectName;
    protected AutoCompleteTextView sublocation;

    /**
     * Random per-instance id passed to every ExtraItemsAutocompleteAdapter this helper creates;
     * isOwnerOfExtraItemsAutocompleteAdapter compares against it so each adapter can be matched to
     * the helper that built it.
     */
    protected String ownerIdForExtraOptions = UUID.randomUUID().toString();

    protected AttachmentManager attachmentManager;

    protected List<TextView> requiredFields;

    /**
     * Views recolored by didUpdateThemeColor; it starts with the new-entries marker frame and
     * text, and fixNewEntryBackgroundOnEditText adds or removes autocomplete fields as they gain
     * or lose the new-entry mark.
     */
    protected List<View> themedColoredViews = new ArrayList<>();
    /**
     * Fields eligible for new-entry marking, registered by setupNewEntryMarkableAutocompleteText;
     * the marked list holds the subset whose text matches no suggestion, and whether it is empty
     * decides the marker's visibility.
     */
    protected List<AutoCompleteTextView> newEntryMarkableAutocompleteTextViews = new ArrayList<>();
    protected List<AutoCompleteTextView> markedAsNewEntryAutocompleteTextViews = new ArrayList<>();

    /**
     * Current flow: ordered groups whose views are shown or hidden together; stays null until
     * setupFlow runs, which is why the attachment and tag code checks it before revealing groups.
     */
    protected View[][] viewGroups;
    /**
     * Watcher added to each edit text by setupTextWatcher, kept so a view never gets a second one
     * and so setupFlow can detach it when the flow is replaced.
     */
    protected Map<EditText, TextWatcher> textWatchers = new HashMap<>();

    /**
     * Lets trySetProjectName fill the configured default project name at most once per entry type
     * selection; didSelectEntryType resets it.
     */
    protected boolean projectNameHasBeenSet = false;
    /**
     * Field that gained focus most recently and has not lost it; a posted centering runs only if
     * it still matches, and keyboardStatusDidChange clears its focus when the keyboard hides.
     */
    private EditText lastFocusedEditText;

    /**
     * Computed in the constructor from the access table and read by nearly all setup code, so a
     * change through setIsEditable only affects views set up afterwards.
     */
    protected boolean isEditable = true;

    /**
     * Flipped by toggleAssigneeRowVisibility; true while the assignee text field is shown.
     */
    protected boolean isShowingAssigneeRow = true;

    /**
     * Request codes sent through the activity are these bases plus ten times
     * getRequestCodeForEditHelper; for a helper code of 2 the gallery request becomes 24 and the
     * new-attachment permission request 25. The result handlers below compare against the bare
     * bases.
     */
    public static final int SHOW_GALLERY_REQUEST_CODE = 4;
    public static final int GET_STORAGE_PERMISSION_FOR_NEW_ATTACHMENT = 5;
    public static final int GET_STORAGE_PERMISSION_FOR_DOWNLOADING_ATTACHMENT = 6;
    /**
     * Attachment whose opening waits for the storage permission result; the download-permission
     * branch of onRequestPermissionsResult opens it and then clears it.
     */
    protected Attachment attachmentToOpenAterPermissionsGranted;

    /**
     * Static reference to the entry of the most recently constructed helper, used only by
     * setUpdateDay; each new helper overwrites it.
     */
    public static ProjectEntry projectEntryBU;

    /**
     * isEditable is computed before any view setup so the later setup calls see its final value.
     * Attachments and tags are loaded into the entry here, ahead of adaptCommonEntryTypeFields,
     * which renders them, and the entry's update-failed flag is cleared each time a helper is
     * built.
     */
    public EditProjectEntryHelper(BaseEditProjectEntryActivity activity, View view, ProjectEntry projectEntry) {
        this.activity = activity;
        this.view = view;
        this.projectEntry = projectEntry;
        projectEntryBU = projectEntry;
        this.context = activity;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        AccessTable accessTable = new AccessTable();
        isEditable = accessTable.hasProjectEntryPermission(projectEntry, 4);
        projectEntry.loadAttachments();
        projectEntry.loadTags();

       setProjectNameFromId();

        projectEntry.setUpdateFailed(false);


        typeTitle = (TextView) view.findViewById(R.id.multi_type_project_entry_type_title);
        typeHeaderLayout = (FrameLayout) view.findViewById(R.id.multi_type_project_entry_type_header_layout);
        fieldsLayout = (LinearLayout) view.findViewById(R.id.multi_type_project_entry_fields_layout);

        activity.keyboardStatus.register(this);

        themedColoredViews.add(view.findViewById(R.id.multi_type_project_entry_new_entries_marker_frame));
        themedColoredViews.add(view.findViewById(R.id.multi_type_project_entry_new_entries_marker_text));

        attachmentManager = new AttachmentManager(activity);
    }

    /**
     * A project id of 0 means no project and changes nothing; an id the projects holder does not
     * know also leaves the stored name as it was.
     */
    public void setProjectNameFromId(){
        if (projectEntry.getProjectId() != 0) {
            Project project = Bitacora.projectsHolder.getProjectWithId(projectEntry.getProjectId());
            if (project != null) {
                projectEntry.setProjectName(project.getName());
                projectEntry.setProjectId(project.getId());
            }
        }

    }

    /**
     * Rebuilds for a newly chosen type in a fixed order: the default project name may be filled
     * again, marks from the previous layout are dropped, the subclass builds header and fields,
     * and only then are the submit state, theme color and marker brought in line with the new
     * views.
     */
    public void didSelectEntryType() {
        projectNameHasBeenSet = false;

        String typeTitleString = getEntryTypeTitle();
        if (typeTitleString != null) {
            typeTitle.setText(typeTitleString);
        }

        markedAsNewEntryAutocompleteTextViews.clear();

        adaptEntryTypeHeader();
        adaptEntryTypeFields();
        activity.checkSubmitButtonEnabledState();

        didUpdateThemeColor();
        fixNewEntriesMarkerVisibility();
    }

    /**
     * Removes the views built by adaptEntryTypeHeader and adaptEntryTypeFields; the flow and
     * marker lists that point at them stay as they were until the next selection.
     */
    public void didDeselectEntryType() {
        typeHeaderLayout.removeAllViews();
        fieldsLayout.removeAllViews();
    }

    abstract protected void adaptEntryTypeHeader();
    abstract protected void adaptEntryTypeFields();

    abstract protected String getEntryTypeTitle();

    public ProjectEntry getEntry() {
        return projectEntry;
    }

    /**
     * True when no required fields are declared or the entry is flagged for deletion; otherwise
     * every listed field needs some text. With two required fields and one left empty the result
     * is false.
     */
    public boolean isReadyToSubmit() {
        if (requiredFields == null) {
            return true;
        }

        if (projectEntry.getRequestDelete()) {
            return true;
        }

        for (TextView requiredField : requiredFields) {
            if (String.valueOf(requiredField.getText()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty here, so calling it has no effect unless a subclass overrides it.
     */
    public void markRequiredFields() {
    }

    abstract protected EditText getFirstField();

    abstract protected int getThemeColor();

    /**
     * Reapplies getThemeColor to every view in themedColoredViews, including fields currently
     * marked as new entries.
     */
    protected void didUpdateThemeColor() {
        int color = getThemeColor();
        for (View view : themedColoredViews) {
            setThemeColor(view, color);
        }
    }

    /**
     * The EditText test must come first because EditText is also a TextView: edit texts get a
     * theme-colored border at the new-entry width, other text views get the color as text color,
     * and any other view is left unchanged.
     */
    protected void setThemeColor(View view, int themeColor) {
        if (view instanceof EditText) {
            setEditTextBackgroundColor(view, themeColor, activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border_new_entry));
        } else if (view instanceof TextView) {
            ((TextView)view).setTextColor(themeColor);
        }
    }

    /**
     * Same as setupFlow with show set to false: every view is made visible and trailing empty
     * groups are then hidden.
     */
    protected void setupFlow(View[][] viewGroups) {
        setupFlow(viewGroups, false);
    }

    /**
     * With show true, current visibility is left alone and no groups are hidden; either way the
     * new flow's edit texts get listeners. Needs commentsEditText and comments to be bound
     * already.
     */
    protected void setupFlow(View[][] viewGroups, boolean show) {

        // Detaches focus, editor and text listeners from the previous flow's edit texts so those
        // views stop writing into the entry or moving focus once a new flow replaces them.
        if (this.viewGroups != null) {
            for (View[] views : this.viewGroups) {
                for (View view : views) {
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        editText.setOnFocusChangeListener(null);
                        editText.setOnEditorActionListener(null);
                        if (textWatchers.containsKey(editText)) {
                            editText.removeTextChangedListener(textWatchers.get(editText));
                            textWatchers.remove(editText);
                        }
                    }
                }
            }
        }

        this.viewGroups = viewGroups;

        for (View[] viewGroup : viewGroups) {

            for (View view : viewGroup) {
                if (!show) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    setupEditText(editText, true);
                }
            }
        }

        if (!show) {
            // Hide the groups that follow the last group with content
            boolean atLeastOneOptionalFieldVisible = commentsEditText.getText().length() > 0 || projectEntry.getAttachments().length > 0;
            // The scan runs backwards and stops at the first view with content; group i+1 is
            // hidden whenever group i's last view is empty. With three empty groups, groups 2 and
            // 1 are hidden and group 0 stays; with content only in group 0's last view, group 2 is
            // hidden and group 1 stays visible. Non-empty comments or any attachment skip hiding
            // entirely.
            for (int i = viewGroups.length - 1; i >= 0 && !atLeastOneOptionalFieldVisible; i--) {
                for (int j = viewGroups[i].length - 1; j >= 0 && !atLeastOneOptionalFieldVisible; j--) {
                    atLeastOneOptionalFieldVisible = doesViewHaveContent(viewGroups[i][j]);
                    if (!atLeastOneOptionalFieldVisible && j == viewGroups[i].length - 1 && i < viewGroups.length - 1) {
                        toggleGroupVisibility(viewGroups[i + 1], View.GONE);
                    }
                }
            }
        }

        // Read-only entries hide the comments box completely when the entry has no comment text.
        if (!isEditable) {
            comments.setVisibility(projectEntry.getComments().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only edit texts can count as content; every other view type counts as empty when setupFlow
     * decides which groups to hide.
     */
    protected boolean doesViewHaveContent(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            return editText.getText().length() > 0;
        }
        return false;
    }

    /**
     * Mutable group and position pair filled in by getViewGroupIndex.
     */
    public class ViewGroupIndex {
        public int groupIndex = 0;
        public int viewIndex = 0;
    }

    /**
     * Linear scan by identity through viewGroups, which must be set; the second view of group 1
     * yields group 1, position 1. For a view outside the flow the group counter ends equal to
     * viewGroups.length and null is returned.
     */
    protected ViewGroupIndex getViewGroupIndex(View view) {
        ViewGroupIndex viewGroupIndex = new ViewGroupIndex();
        for (View[] viewGroup : viewGroups) {
            viewGroupIndex.viewIndex = 0;
            for (View viewIdx : viewGroup) {
                if (viewIdx == view) {
                    return viewGroupIndex;
                }
                viewGroupIndex.viewIndex++;
            }
            viewGroupIndex.groupIndex++;
        }
        return viewGroupIndex.groupIndex == viewGroups.length ? null : viewGroupIndex;
    }

    /**
     * Walks forward through the views, revealing the next group when needed,
     * until a focusable view is found.
     * @param view
     */
    protected void moveToNextView(View view) {
        // The limit is fixed from the starting view's group, so the walk can cover the rest of
        // that group and at most the next one, revealing it on the way. Starting at the last view
        // of group 0, group 1 is shown and its first focusable view takes focus; if group 1 has
        // none, its end returns null and, as group 0 is not the last group, the keyboard closes.
        ViewGroupIndex viewGroupIndex = getViewGroupIndex(view);
        View nextView = null;
        boolean reachedEnd = false;
        while (viewGroupIndex != null && (nextView == null || !nextView.isFocusable())) {
            nextView = getNextViewAndEnsureItsGroupVisibility(view, viewGroupIndex.groupIndex + 1);
            if (nextView == null) {
                reachedEnd = true;
                break;
            }
            if (nextView.isFocusable()) {
                nextView.requestFocus();
            }
            view = nextView;
        }
        // Only a walk that started in the last group hands focus on to the comments field;
        // anywhere else reaching the end closes the keyboard.
        if (reachedEnd) {
            if (viewGroupIndex.groupIndex == viewGroups.length - 1) {
                commentsEditText.requestFocus();
            } else {
                hideKeyboard();
            }
        }
        activity.checkSubmitButtonEnabledState();
    }

    /**
     * Returns the next view in the flow, or null when the view is not in it, lies past
     * groupIndexLimit, or is last in its group while the following group is beyond the flow or the
     * limit. Crossing into the next group first makes the whole group visible. With limit 1, the
     * last view of group 0 yields group 1's first view; the last view of group 1 yields null.
     */
    protected View getNextViewAndEnsureItsGroupVisibility(View view, int groupIndexLimit) {
        ViewGroupIndex viewGroupIndex = getViewGroupIndex(view);

        if (viewGroupIndex == null) {
            return null;
        }

        if (viewGroupIndex.groupIndex > groupIndexLimit) {
            return null;
        }

        if (viewGroups[viewGroupIndex.groupIndex].length == viewGroupIndex.viewIndex + 1) {
            if (viewGroups.length == viewGroupIndex.groupIndex + 1) {
                return null;
            }
            if (viewGroupIndex.groupIndex + 1 > groupIndexLimit) {
                return null;
            }
            toggleGroupVisibility(viewGroups[viewGroupIndex.groupIndex + 1], View.VISIBLE);
            return viewGroups[viewGroupIndex.groupIndex + 1][0];
        } else {
            return viewGroups[viewGroupIndex.groupIndex][viewGroupIndex.viewIndex + 1];
        }
    }

    /**
     * Only the first view's state is checked, so all views of a group are expected to share one
     * visibility; a group already in the wanted state is left alone, which also stops visible
     * groups from replaying their fade.
     */
    protected void toggleGroupVisibility(View[] viewGroup, int visibility) {
        if (viewGroup[0].getVisibility() == visibility) {
            return;
        }
        for (View v : viewGroup) {
            toggleViewVisibility(v, visibility);
        }
    }

    @SuppressLint("NewApi")
    protected void toggleViewVisibility(View view, int visibility) {
        view.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(300).start();
            trySetProjectName(view);
        }
    }

    /**
     * Fills the configured project name only when the revealed field is the project name, it is
     * empty, and no default was set since the last type selection; later reveals keep what the
     * user left, even an empty field.
     */
    protected void trySetProjectName(View view) {
        if (view == projectName && projectName.getText().length() == 0 && !projectNameHasBeenSet) {
            projectNameHasBeenSet = true;
            projectName.setText(Bitacora.configuration.getProjectName());
        }
    }

    /**
     * Each field gets the shared focus listener and the model-writing watcher; the Next-action
     * handler is added only on request, and comments and assignee ask without it. On read-only
     * entries the field is disabled and, if it has a background, given the disabled border.
     */
    protected void setupEditText(EditText editText, boolean setupEditorActionListener) {
        setupFocusListener(editText);
        setupTextWatcher(editText);
        if (setupEditorActionListener) {
            setupEditorActionListener(editText);
        }

        Bitacora.typefaces.set(editText, Typefaces.Style.Regular);
        if (!isEditable) {
            editText.setEnabled(false);
            if (editText.getBackground() != null) {
                showAsDisabledIfNotEditable(editText);
            }
        }
    }

    private void setupFocusListener(EditText editText) {
        editText.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Centering is posted so it runs after the focus change has finished, and it is dropped if
        // another field took focus meanwhile. Losing focus re-checks the new-entry mark;
        // everything after the tag index applies only to tag editors.
        if (!(v instanceof EditText)) {
            return;
        }

        final EditText editText = (EditText) v;
        if (hasFocus) {
            lastFocusedEditText = editText;
            Bitacora.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (editText == lastFocusedEditText) {
                        activity.smoothCenterToView(editText);
                    }
                }
            });
        } else {
            fixNewEntryBackgroundOnEditText(editText);
            if (lastFocusedEditText == editText) {
                lastFocusedEditText = null;
            }
        }

        // Tag position is where the editor's parent sits after tagsLabel. For a field outside
        // tagsContainer indexOfChild gives -1, so the result is negative and the method stops;
        // with the label at child 2, a tag view at child 4 gives index 1.
        int tagIndex = tagsContainer.indexOfChild((View) v.getParent()) - tagsContainer.indexOfChild(tagsLabel) - 1;
        if (tagIndex < 0) {
            return;
        }

        // A tag left empty when it loses focus is deleted, with its view removal posted so it
        // happens after this focus callback returns; the new-tag button returns if other tags
        // remain. Otherwise the tag is restyled, and focusing an empty tag hides the new-tag
        // button while it is blank.
        if (!hasFocus && editText.getText().length() == 0) {
            deleteTag(tagIndex, true);

            if (isEditable && projectEntry.getTags().length > 0) {
                tagsNewButton.setVisibility(View.VISIBLE);
            }
        } else {
            adaptTagView((View) v.getParent(), String.valueOf(editText.getText()), false);

            if (hasFocus && editText.getText().length() == 0) {
                tagsNewButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("NewApi")
    protected void setupTextWatcher(final EditText editText) {
        if (textWatchers.containsKey(editText)) {
            return;
        }

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                saveEditTextContentsToModel(editText, editText.getText().toString());
                fixNewEntryBackgroundOnEditText(editText);
                ViewGroupIndex viewGroupIndex = getViewGroupIndex(editText);
                if (viewGroupIndex != null) {
                    getNextViewAndEnsureItsGroupVisibility(editText, viewGroupIndex.groupIndex + 1);
                }
                activity.checkSubmitButtonEnabledState();
            }
        };
        textWatchers.put(editText, tw);
        editText.addTextChangedListener(tw);
    }

    protected void setupEditorActionListener(final EditText editText) {
        // Only the Next action moves on, but returning true consumes every editor action,
        // including ones the field would otherwise handle itself.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    moveToNextView(editText);
                }
                return true;
            }
        });
    }

    @SuppressLint("NewApi")
    protected void setEditTextBackgroundColor(View view, int color, int width) {
        float radius = activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(width, color);
        gradientDrawable.setCornerRadius(radius);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(gradientDrawable);
        } else {
            view.setBackgroundDrawable(gradientDrawable);
        }
    }

    /**
     * Project name and sublocation are optional in a layout, while comments, attachments, assignee
     * container, open state, money, signature and tags are used without a null check. Sublocation
     * suggestions are built from the project name read just above, and setupAttachments and
     * setupTags render the lists the constructor loaded.
     */
    protected void adaptCommonEntryTypeFields(View view) {
        projectName = ((AutoCompleteTextView) view.findViewById(R.id.edit_project_entry_project_name));
        if (projectName != null) {
            projectName.setText(getEntry().getProjectName());
            projectName.setAdapter(new ExtraItemsAutocompleteAdapter(new ProjectNameAutocompleteAdapter(activity), activity, "project_name", ownerIdForExtraOptions));
            projectName.setMinimumWidth(500);
            setupNewEntryMarkableAutocompleteText(projectName);
        }

        sublocation = ((AutoCompleteTextView) view.findViewById(R.id.edit_project_entry_sublocation));
        if (sublocation != null) {
            sublocation.setText(getEntry().getSublocation());

            // Suggestions are scoped to the entry's current project; saveEditTextContentsToModel
            // rebuilds this adapter whenever the project name changes.
            setSublocationAutocompleteAdapter(sublocation, projectEntry.getProjectName());
            setupNewEntryMarkableAutocompleteText(sublocation);
        }

        comments = view.findViewById(R.id.edit_project_entry_comments);
        showAsDisabledIfNotEditable(comments);

        commentsEditText = (EditText) view.findViewById(R.id.edit_project_entry_comments_edittext);
        commentsEditText.setText(getEntry().getComments());
        setupEditText(commentsEditText, false);
        setupCommentsEditText();

        commentsAttachments = (ImageView) view.findViewById(R.id.edit_project_entry_comments_attachment);
        attachmentsContainer = (ViewGroup) view.findViewById(R.id.attachments_container);
        attachmentsProgressbar = view.findViewById(R.id.attachments_progressbar);
        setupAttachments();

        userAssigned = view.findViewById(R.id.edit_project_entry_user_assigned);
        showAsDisabledIfNotEditable(userAssigned);

        userAssignedEditText = (AutoCompleteTextView) userAssigned.findViewById(R.id.edit_project_entry_user_assigned_edittext);
        if (userAssignedEditText != null) {
            setupUserAssigned();

            setUserAutocompleteAdapter(userAssignedEditText);

            setupEditText(userAssignedEditText, false);
        }

        openState = view.findViewById(R.id.edit_project_entry_open_state);
        setupOpenState();

        money = (ImageView) view.findViewById(R.id.edit_project_entry_money);
        // The money icon is always hidden here.
        money.setVisibility(View.GONE);
        signature = (ImageView) view.findViewById(R.id.edit_project_entry_signature);
        // An entry with remote id 0 keeps the signature button hidden, since the share request is
        // built from the remote id; the click listener is attached either way.
        if (projectEntry.getRemoteId() == 0){
            signature.setVisibility(View.GONE);
        }
        setupSignature();

        setupTags(view);
    }

    /**
     * Routes a field's text into the entry by identity; fields other than these four are not
     * written by this method.
     */
    protected void saveEditTextContentsToModel(EditText editText, String content) {
        if (editText == projectName) {
            getEntry().setProjectName(content);
            // A new project rebinds sublocation suggestions to that project and re-checks the
            // sublocation marker, since a value known in one project may be new in another. A
            // layout may have no sublocation field.
            if (sublocation != null) {
                // Null sublocation is also harmless on the next line, which returns at once for
                // anything that is not an AutoCompleteTextView.
                setSublocationAutocompleteAdapter(sublocation, content);
            }
            fixNewEntryBackgroundOnEditText(sublocation);
        } else if (editText == sublocation) {
            getEntry().setSublocation(content);
        } else if (editText == userAssignedEditText) {
            getEntry().setAssigneeName(content);
        } else if (editText == commentsEditText) {
            getEntry().setComments(content);
        }
    }

    protected void setupCommentsEditText() {
        // Comments use italic while empty and regular once they have text, set now and on each
        // change by a second watcher that runs alongside the model watcher from setupEditText.
        Bitacora.typefaces.set(commentsEditText, commentsEditText.getText().length() > 0 ? Typefaces.Style.Regular : Typefaces.Style.Italic);
        this.commentsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    Bitacora.typefaces.set(commentsEditText, Typefaces.Style.Italic);
                } else {
                    Bitacora.typefaces.set(commentsEditText, Typefaces.Style.Regular);
                }
            }
        });
    }

    protected void setupSignature(){
        signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Spanish and Portuguese device languages map to "es"; every other language maps
                // to "en".
                String lang = Locale.getDefault().getLanguage();
                final String sLang = (lang.equals("es") || lang.equals("pt")) ? "es" : "en" ;
                RequestSender requestSender = new RequestSender();
                String url = "entries/"+projectEntry.getRemoteId() +"/share";
                // Asks the server for a share hash of the entry's remote id. On HTTP 200 with a
                // hash_id, a browser view opens with the session token, entry hash and locale; 200
                // without hash_id does nothing. Any other status shows "Error" plus the status,
                // with the server's error text if present or else the generic message.
                requestSender.get(url, null, new RequestSender.Listener() {
                    @Override
                    public void requestSenderFinished(JSONObject json, int httpStatus) {
                        if(httpStatus == 200){
                            if(json != null && json.has("hash_id")){
                                String hash_id= json.optString("hash_id", "");
                                String token = Bitacora.session.getToken();
                                Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.fieldlog.example/auth?token="+Uri.encode(token)+
                                        "&url=/entry/" + hash_id + "&locale="+sLang));
                                activity.startActivity(intent);
                            }
                        }else{
                            String errorSubtitle = activity.getApplicationContext().getString(R.string.error_general);
                            if(json != null && json.has("error")){
                                errorSubtitle =  json.optString("error","");
                            }
                            AlertUtil.showMessage(activity,"Error "+httpStatus, errorSubtitle);
                        }
                    }
                });

            }
        });
    }

    protected void setupUserAssigned() {
        // Tapping the assignee control closes the keyboard and flips the row between collapsed
        // icon and open text field.
        userAssigned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                toggleAssigneeRowVisibility();
            }
        });

        adaptToUserAssigned();
    }

    /**
     * The flag is set to the opposite of the wanted state because toggleAssigneeRowVisibility
     * flips it before applying. A null or empty name gives true, flipped to false, so the field is
     * hidden; a non-empty name gives false, flipped to true, so the field shows with the name
     * filled in.
     */
    private void adaptToUserAssigned() {
        String assigneeName = projectEntry.getAssigneeName();
        isShowingAssigneeRow = assigneeName == null || assigneeName.length() < 1;
        toggleAssigneeRowVisibility();

        if (isShowingAssigneeRow) {
            userAssignedEditText.setText(assigneeName);
        }
    }

    private void toggleAssigneeRowVisibility() {
        isShowingAssigneeRow = !isShowingAssigneeRow;

        ImageView userAssignedIcon = (ImageView) userAssigned.findViewById(R.id.edit_project_entry_user_assigned_icon);
        userAssignedIcon.setImageResource(isShowingAssigneeRow ? R.drawable.user : R.drawable.user_off);

        userAssignedEditText.setVisibility(isShowingAssigneeRow ? View.VISIBLE : View.GONE);

        // The 30 dp row height in pixels: at density 2.0 it is 60 px. An open row spans the full
        // width; a collapsed one wraps its icon.
        int height = (int) (30 * activity.getResources().getDisplayMetrics().density);
        if (isShowingAssigneeRow) {
            userAssigned.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            userAssigned.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }
    }

    protected void setupOpenState() {
        // Tapping opens the open-state editor only for editable entries not yet saved, id 0. When
        // the open state has no start day, the entry gets a day first: its own if already set,
        // else the configured day.
        if (isEditable && projectEntry.getId() == 0) {
            openState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if (projectEntry.getOpenState().getStartDay() == 0) {
                        projectEntry.setDay(projectEntry.getDay() == 0 ? Bitacora.configuration.getDay() : projectEntry.getDay());
                    }
                    activity.editOpenState(EditProjectEntryHelper.this);
                }
            });
        }

        adaptToOpenState();

        // Show the edit button for saved open entries
        if (projectEntry.getId() > 0 && isEditable) {
            if (projectEntry.getOpenState().isOpen()) {
                // The button for saved open entries triggers the activity's submit action rather
                // than the open-state editor.
                activity.showEditOpenEntryButton(R.drawable.edit_active, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.submitButtonPressed();
                    }
                });
            }
        }


    }

    private void adaptToOpenState() {
        TextView openStateTextView = (TextView) openState.findViewById(R.id.edit_project_entry_open_state_textview);
        View openStateProgressive = openState.findViewById(R.id.edit_project_entry_open_state_progressive);
        ImageView openStateIcon = (ImageView) openState.findViewById(R.id.edit_project_entry_open_state_icon);

        // An open entry shows its short description on a full-width row, plus the progressive
        // marker only if progressive; a closed entry shows just the off icon on a wrapped row.
        boolean isActive = projectEntry.getOpenState().isOpen();

        openStateTextView.setVisibility(isActive ? View.VISIBLE : View.GONE);
        openStateProgressive.setVisibility(isActive && projectEntry.getOpenState().isProgressive() ? View.VISIBLE : View.GONE);

        final int height = (int) (30 * activity.getResources().getDisplayMetrics().density);
        if (isActive) {
            openStateTextView.setText(projectEntry.getOpenState().getShortDescription(activity));
            openState.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            openState.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }

        openStateIcon.setImageResource(isActive ? R.drawable.open_entry : R.drawable.open_entry_off);
    }

    public void didEditOpenState(OpenState state) {
        // Copies into the entry's existing OpenState object instead of replacing it, so any code
        // holding that object keeps seeing the current values; the control is then re-rendered.
        projectEntry.getOpenState().copy(state);
        adaptToOpenState();
    }

    protected void setupAttachments() {
        // Read-only entries hide the add button; existing attachments are rendered from index 0
        // with the fade-in.
        if (!isEditable) {
            commentsAttachments.setVisibility(View.GONE);
        }

        commentsAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mFirebaseAnalytics.logEvent("CLICK_ADD_ATTACHMENTS",null);

                fbEventClickAttach();
                hideKeyboard();

                // Request code built as described at the constants. A false result from
                // checkPermissions opens the add dialog at once; on a true result it is not opened
                // here, and onRequestPermissionsResult opens the same dialog for the
                // new-attachment code.
                int requestCode = GET_STORAGE_PERMISSION_FOR_NEW_ATTACHMENT + 10 *activity.getRequestCodeForEditHelper(EditProjectEntryHelper.this);
                if (!StorageHelper.checkPermissions(activity, requestCode)) {
                    attachmentManager.showAddAttachmentDialog(activity, activity.getRequestCodeForEditHelper(EditProjectEntryHelper.this));
                }
            }
        });

        adaptToAttachments(0, true);
    }



    private void fbEventClickAttach(){
        // Logs a named click event through the app events logger for the current context.
        AppEventsLogger.newLogger(context).logEvent("Click Attach");
    }

    private void fbEventAddedAttachments(){
        // Logs one event per attachment added from a picker result.
        AppEventsLogger.newLogger(context).logEvent("Added Attachment");
    }





    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the gallery, each current attachment is synced to its table; for editable
        // entries the editable fields of the gallery's copy are matched by equals and copied onto
        // the local attachments, and the list is re-rendered from index 0 without animation.
        if(requestCode==SHOW_GALLERY_REQUEST_CODE){
            for(Attachment a : projectEntry.getAttachments()){
                new AttachmentTable().syncAttachment(a);
            }
            if(data != null && isEditable){
                if(data.hasExtra("project_entry")){
                    ProjectEntry projectEntryToSync = data.getParcelableExtra("project_entry");
                    for(Attachment remoteAttachment : projectEntryToSync.getAttachments()){
                        for(Attachment localAttachment : projectEntry.getAttachments()){
                            if(localAttachment.equals(remoteAttachment)){
                                localAttachment.copyEditableFields(remoteAttachment);
                                break;
                            }
                        }
                    }
                }
            }
            adaptToAttachments(0,false);
        }else if(isEditable && resultCode == Activity.RESULT_OK) {
            Uri[] uris = attachmentManager.getUrisFromResult(requestCode, resultCode, data);
            if (uris == null || uris.length == 0) {
                return;
            }

            // LinkedHashSet keeps the current order and drops new attachments equal to existing
            // ones. startIndex is the count before adding, so only new views fade in: with three
            // existing and two picked, views 3 and 4 fade in at 500 and 600 ms.
            final Set<Attachment> attachmentSet = new LinkedHashSet<>(Arrays.asList(projectEntry.getAttachments()));
            final List<Attachment> newAttachmentList = new ArrayList<>();
            final int startIndex = attachmentSet.size();
            for (Uri uri : uris) {
                if (uri == null) {
                    continue;
                }

                Attachment attachment = new Attachment();
                attachment.setLocalUri(uri);
                attachment.setName(UriUtils.getDisplayName(activity, uri));
                // Picked files are already local, so they are flagged as downloaded.
                attachment.setDownloadDone(true);
                attachmentSet.add(attachment);
                newAttachmentList.add(attachment);

                mFirebaseAnalytics.logEvent("ATTACHMENT_ADDED",null);
                fbEventAddedAttachments();
            }

            attachmentsProgressbar.setVisibility(View.VISIBLE);

            // The entry's list is replaced only in the compression callback; until then the
            // progress bar shows and the picked attachments are not in the entry.
            new ImageCompressionTask(activity.getApplicationContext(), new ImageCompressionTask.Callback() {
                @Override
                public void didCompressImages() {
                    projectEntry.setAttachments(attachmentSet.toArray(new Attachment[attachmentSet.size()]));
                    adaptToAttachments(startIndex, true);
                    attachmentsProgressbar.setVisibility(View.GONE);
                }
            }).execute(newAttachmentList.toArray(new Attachment[newAttachmentList.size()]));
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The download branch opens the pending attachment and then clears it; the new-attachment
        // branch shows the add dialog.
        if (requestCode == GET_STORAGE_PERMISSION_FOR_DOWNLOADING_ATTACHMENT) {
            openGalleryForAttachment(attachmentToOpenAterPermissionsGranted);
            attachmentToOpenAterPermissionsGranted = null;
        } else if (requestCode == GET_STORAGE_PERMISSION_FOR_NEW_ATTACHMENT) {
            attachmentManager.showAddAttachmentDialog(activity, activity.getRequestCodeForEditHelper(this));
        }
    }

    /**
     * Existing child views are reused by position and missing ones inflated transparent. The start
     * is clamped to the child count: with 2 children and startIndex 5 rendering begins at 2. Fade
     * delays use i - startIndex when animating, and all groups are revealed once any attachment
     * exists.
     */
    protected void adaptToAttachments(final int startIndex, final boolean animate) {
        // Never start past the attachment views that already exist
        int index = (attachmentsContainer.getChildCount() < startIndex) ?
                attachmentsContainer.getChildCount()
                : startIndex;

        Attachment[] attachments = projectEntry.getAttachments();
        for (int i = index; i < attachments.length; i++) {
            final View attachmentView;
            if (attachmentsContainer.getChildCount() > i) {
                attachmentView = attachmentsContainer.getChildAt(i);
            } else {
                attachmentView = LayoutInflater.from(activity).inflate(R.layout.attachment, attachmentsContainer, false);
                attachmentsContainer.addView(attachmentView);
                attachmentView.setAlpha(0f);
            }

            final Attachment attachment = attachments[i];
            adaptAttachmentView(attachmentView, attachment, (animate ? (i - startIndex) : 0));
        }

        if (attachments.length > 0 && viewGroups != null) {
            for (int i = 0; i < viewGroups.length; i++) {
                toggleGroupVisibility(viewGroups[i], View.VISIBLE);
            }
        }
    }

    private void adaptAttachmentView(final View attachmentView, final Attachment attachment, int attachmentIndex) {

        // Type detection and thumbnail loading both use the URI returned by fixExifOrientation,
        // not the stored one directly.
        final Uri uri = UriUtils.fixExifOrientation(activity, attachment.getLocalUri());

        final ImageView thumbnail = (ImageView) attachmentView.findViewById(R.id.attachment_thumbnail);
        final TextView name = (TextView) attachmentView.findViewById(R.id.attachment_name);
        final TextView comments = (TextView) attachmentView.findViewById(R.id.attachment_comments);
        final View delete = attachmentView.findViewById(R.id.attachment_delete);
        final View contentContainer = attachmentView.findViewById(R.id.attachment_content_container);

        final boolean isImage = uri != null && UriUtils.isImage(activity, uri);

        thumbnail.setVisibility(isImage ? View.VISIBLE : View.GONE);
        name.setVisibility(isImage ? View.GONE : View.VISIBLE);
        // Images show a thumbnail instead of the name; the comments line appears only when the
        // attachment has comments.
        comments.setVisibility((attachment.getComments() != null) ? View.VISIBLE : View.GONE);

        // Fade-in starts 500 ms plus 100 ms per position, and the thumbnail loads 100 ms after
        // that; position 2 fades at 700 ms and loads at 800 ms.
        Bitacora.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attachmentView.animate().alpha(1f).setDuration(300).start();
            }
        }, attachmentIndex * 100 + 500);

        if (isImage) {
            Bitacora.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Picasso.get()
                            .load(uri)
                            .fit()
                            .centerCrop()
                            .into(thumbnail, new Callback.EmptyCallback() {
                                @Override
                                public void onError(Exception e) {
                                    // When the image fails to load, the thumbnail is hidden and
                                    // the file name shown instead.
                                    thumbnail.setVisibility(View.GONE);
                                    name.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }, attachmentIndex * 100 + 600);

        }

        name.setText(attachment.getName());
        comments.setText(attachment.getComments());

        delete.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is looked up by identity at click time, because earlier removals shift
                // positions; an attachment no longer in the entry leaves the index equal to the
                // length and nothing is removed.
                int index = 0;
                for (Attachment a : projectEntry.getAttachments()) {
                    if (a == attachment) {
                        break;
                    }
                    index++;
                }
                if (index < projectEntry.getAttachments().length) {
                    removeAttachment(index);
                }
            }
        });

        contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission pattern as adding: on a true result the attachment is stored and
                // opened from onRequestPermissionsResult instead of now.
                int requestCode = GET_STORAGE_PERMISSION_FOR_DOWNLOADING_ATTACHMENT + 10 * activity.getRequestCodeForEditHelper(EditProjectEntryHelper.this);
                if (StorageHelper.checkPermissions(activity, requestCode)) {
                    attachmentToOpenAterPermissionsGranted = attachment;
                    return;
                }

                openGalleryForAttachment(attachment);
            }
        });
    }

    /**
     * Nothing opens when the entry has no attachments. The gallery gets the entry, the
     * attachment's position by identity (0 when not found, for example for null) and the editable
     * flag; its result comes back through the SHOW_GALLERY_REQUEST_CODE branch.
     */
    private void openGalleryForAttachment(Attachment attachment) {
        if (projectEntry.getAttachments() == null || projectEntry.getAttachments().length <= 0) {
            return;
        }
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("project_entry", projectEntry);
        int index = 0;
        for (Attachment a : projectEntry.getAttachments()) {
            if (a == attachment) {
                break;
            }
            index++;
        }

        intent.putExtra("index", index == projectEntry.getAttachments().length ? 0 : index);
        intent.putExtra("is_editable", isEditable);

        int requestCode = SHOW_GALLERY_REQUEST_CODE + 10 * activity.getRequestCodeForEditHelper(EditProjectEntryHelper.this);

        activity.startActivityForResult(intent, requestCode);
    }

    private void removeAttachment(int index) {

        // List and view are removed at the same index, which relies on container children being in
        // attachment order as adaptToAttachments builds them; the set removes the attachment by
        // equals.
        if (attachmentsContainer.getChildCount() <= index) {
            return;
        }

        Set<Attachment> attachments = new LinkedHashSet<>(Arrays.asList(projectEntry.getAttachments()));
        attachments.remove(projectEntry.getAttachments()[index]);
        projectEntry.setAttachments(attachments.toArray(new Attachment[attachments.size()]));

        attachmentsContainer.removeViewAt(index);
    }

    protected void setupTags(View view) {
        tagsContainer = (ViewGroup) view.findViewById(R.id.edit_project_entry_tags_container);
        tagsNewButton = tagsContainer.findViewById(R.id.edit_project_entry_tags_new);
        tagsLabel = tagsContainer.findViewById(R.id.edit_project_entry_tags_label);
        // The label adds a tag only when the entry has none; after that, new tags come from the
        // new-tag button.
        tagsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (projectEntry.getTags().length == 0) {
                    addTag();
                }
            }
        });
        tagsNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTag();
            }
        });

        // Read-only entries lose the new-tag button, get a 5 dp right margin on the label, and
        // hide the label when there are no tags.
        if (!isEditable) {
            tagsNewButton.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tagsLabel.getLayoutParams();
            lp.rightMargin = (int) (5 * activity.getResources().getDisplayMetrics().density);
            if (projectEntry.getTags().length == 0) {
                tagsLabel.setVisibility(View.GONE);
            }
        }

        adaptToTags();
    }

    protected void adaptToTags() {
        // The offsets assume three fixed children before the tag views, the label at index 2, and
        // one after them, the new-tag button; removal at count - 2 takes the last tag view. With 6
        // children there are 2 tag views, and an entry with 1 tag loses child 4.
        int childrenCount = tagsContainer.getChildCount() - 4;
        int tagCount = projectEntry.getTags().length;

        while (tagCount < childrenCount) {
            tagsContainer.removeViewAt(tagsContainer.getChildCount() - 2);
            childrenCount--;
        }

        while (tagCount > childrenCount) {
            addTagView();
            childrenCount++;
        }

        for (int i = 0; i < tagCount; i++) {
            adaptTagView(tagsContainer.getChildAt(i + 3), projectEntry.getTags()[i].getName(), true);
        }

        // Any tag makes all flow groups visible, as attachments do.
        if (tagCount > 0 && viewGroups != null) {
            for (int i = 0; i < viewGroups.length; i++) {
                toggleGroupVisibility(viewGroups[i], View.VISIBLE);
            }
        }

        fixTagsLabelColor();
    }

    protected void addTag() {
        // The view is added, styled empty, focused and given the keyboard, and then a blank Tag is
        // appended so the tag array again has one entry per tag view.
        View tagView = addTagView();
        adaptTagView(tagView, "", false);
        tagView.requestFocus();
        showKeyboard(tagView.findViewById(R.id.edit_project_entry_tag_edittext));
        Tag[] tags = new Tag[projectEntry.getTags().length + 1];
        System.arraycopy(projectEntry.getTags(), 0, tags, 0, projectEntry.getTags().length);
        tags[tags.length - 1] = new Tag();
        projectEntry.setTags(tags);
        fixTagsLabelColor();
    }

    protected void deleteTag(final int index, boolean delayedDeletion) {
        // Delayed removal is used from the focus callback; the tag array is rebuilt skipping
        // index. With no tags left the new-tag button hides, leaving the label as the way to add
        // one.
        if (delayedDeletion) {
            Bitacora.handler.post(new Runnable() {
                @Override
                public void run() {
                    tagsContainer.removeViewAt(index + 3);
                }
            });
        } else {
            tagsContainer.removeViewAt(index + 3);
        }

        Tag[] oldTags = projectEntry.getTags();
        Tag[] tags = new Tag[oldTags.length - 1];
        int destinationIndex = 0;
        for (int i = 0; i < oldTags.length; i++) {
            if (i != index) {
                tags[destinationIndex++] = oldTags[i];
            }
        }

        projectEntry.setTags(tags);

        if (projectEntry.getTags().length == 0) {
            tagsNewButton.setVisibility(View.GONE);
        }

        fixTagsLabelColor();
    }

    protected void fixTagsLabelColor() {
        // Green label while tags exist, a fixed color otherwise.
        int color = projectEntry.getTags().length > 0 ? ContextCompat.getColor(activity, R.color.bitacora_green_2) : 0xff939598;
        ((TextView) tagsLabel).setTextColor(color);
    }

    protected View addTagView() {
        View tagView = LayoutInflater.from(activity).inflate(R.layout.edit_project_entry_tag, tagsContainer, false);
        // Inserted just before the last child, so new tags land after existing ones and ahead of
        // the new-tag button.
        tagsContainer.addView(tagView, tagsContainer.getChildCount() - 1);

        AutoCompleteTextView tagEditText = (AutoCompleteTextView) tagView.findViewById(R.id.edit_project_entry_tag_edittext);
        tagEditText.setOnFocusChangeListener(this);
        Bitacora.typefaces.set(tagEditText, Typefaces.Style.Regular);

        setTagAutocompleteAdapter(tagEditText);

        final View v = tagView;
        tagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The index is worked out from the view's current position on every change, so it
                // stays right after earlier tags are deleted. The new-tag button shows only when
                // this tag has text and the entry is editable.
                int index = tagsContainer.indexOfChild(v) - tagsContainer.indexOfChild(tagsLabel) - 1;
                projectEntry.getTags()[index].setName(String.valueOf(editable));
                adaptTagView(v, String.valueOf(editable), false);
                tagsNewButton.setVisibility(editable.length() != 0 && isEditable ? View.VISIBLE : View.GONE);
            }
        });

        View delete = tagView.findViewById(R.id.edit_project_entry_tag_delete);
        final AutoCompleteTextView et = tagEditText;
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = tagsContainer.indexOfChild(v) - tagsContainer.indexOfChild(tagsLabel) - 1;
                // A focused tag is cleared and the keyboard hidden; hideKeyboard moves focus away,
                // so onFocusChange then sees an empty tag losing focus and deletes it. An
                // unfocused tag is deleted at once.
                if (et.hasFocus()) {
                    et.setText("");
                    hideKeyboard();
                } else {
                    deleteTag(index, false);
                }
            }
        });
        if (!isEditable) {
            delete.setVisibility(View.GONE);
            tagEditText.setEnabled(false);
        }

        return tagView;
    }

    @SuppressLint("NewApi")
    protected void adaptTagView(View tagView, String text, boolean fillEditText) {
        EditText editText = (EditText) tagView.findViewById(R.id.edit_project_entry_tag_edittext);

        if (fillEditText) {
            editText.setText(text);
        }

        if (text == null || text.isEmpty() || editText.hasFocus()) {
            editText.setMinimumWidth((int) (500 * activity.getResources().getDisplayMetrics().density));
            if (Build.VERSION.SDK_INT >= 16) {
                editText.setBackground(null);
            } else {
                editText.setBackgroundDrawable(null);
            }
        } else {
            editText.setMinimumWidth(0);
            int borderWidth = activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border);
            setEditTextBackgroundColor(editText, isEditable ? 0xff000000 : 0xffdddddd, borderWidth);
        }
    }

    private void setTagAutocompleteAdapter(AutoCompleteTextView tagEditText) {
        // Tag suggestions come from the configured organization's tags.
        setAutocompleteAdapter(tagEditText, "tag_name", new TagCursorProvider(Bitacora.configuration.getOrganizationId()), null);
    }

    protected void setUserAutocompleteAdapter(AutoCompleteTextView userAssignedEditText) {
        setAutocompleteAdapter(userAssignedEditText, "name", new UserCursorProvider(), null);
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    protected void hideKeyboard() {
        // Moving focus to fieldsLayout first lets the focused field run its blur handling, such as
        // new-entry marking or deleting an empty tag, before the keyboard closes.
        fieldsLayout.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

    }

    @Override
    public void keyboardStatusDidChange(KeyboardStatus keyboardStatus) {
        // When the keyboard closes, the last focused field loses focus and runs its blur handling;
        // when it opens, that field is centered again.
        if (lastFocusedEditText != null) {
            if (!keyboardStatus.isKeyboardVisible()) {
                lastFocusedEditText.clearFocus();
                lastFocusedEditText = null;
            } else {
                activity.smoothCenterToView(lastFocusedEditText);
            }
        }
    }


    protected void setAutocompleteAdapter(AutoCompleteTextView autoCompleteTextView, String key, CursorAutocompleteAdapter.CursorProvider cursorProvider, CursorAutocompleteAdapter.Options options) {
        // Wraps the cursor-backed suggestions in an adapter that carries the key and this helper's
        // owner id; addExtraItems and addRemovedItems later pick their items by that key.
        CursorAutocompleteAdapter defaultAdapter = new CursorAutocompleteAdapter(activity, cursorProvider, options);
        autoCompleteTextView.setAdapter(new ExtraItemsAutocompleteAdapter(defaultAdapter, activity, key, ownerIdForExtraOptions));
    }

    protected void setAutocompleteAdapter(AutoCompleteTextView autoCompleteTextView, String key, List<ProjectEntryExtensionTable> projectEntryExtensionTables) {
        ProjectEntryTable.SqlFieldQueryOptions options = getSuggestionsOptions(key);
        setAutocompleteAdapter(autoCompleteTextView, key, new EntryFieldSuggestionsCursorProvider(options, projectEntryExtensionTables), null);
    }

    protected void setAutocompleteAdapter(AutoCompleteTextView autoCompleteTextView, String key, ProjectEntryExtensionTable projectEntryTable){
        // Single-table form of the list overload.
        List<ProjectEntryExtensionTable> projectEntryTables= new ArrayList<ProjectEntryExtensionTable>();
        projectEntryTables.add(projectEntryTable);
        setAutocompleteAdapter(autoCompleteTextView,key,projectEntryTables);
    }

    protected void setAutocompleteAdapterForProject(AutoCompleteTextView autoCompleteTextView, String entry, String key, List<ProjectEntryExtensionTable> projectEntryExtensionTables) {
        // The key is the project name plus "_" plus the field key, so project "North" gives
        // "North_sublocation", the same form addExtraItems checks against the entry's current
        // project name. An unknown name gives a null project and unrestricted suggestions.
        Project project = Bitacora.projectsHolder.getProjectWithName(entry);
        ProjectEntryTable.SqlFieldQueryOptions options = getSuggestionsOptionsForProject(project, key);
        setAutocompleteAdapter(autoCompleteTextView, entry + "_" + key, new EntryFieldSuggestionsCursorProvider(options, projectEntryExtensionTables), null);
    }

    protected void setSublocationAutocompleteAdapter(AutoCompleteTextView autoCompleteTextView, String entry) {
        setAutocompleteAdapterForProject(autoCompleteTextView, entry, "sublocation", DbContract.getProjectEntryExtensionTables());

    }

    protected ProjectEntryTable.SqlFieldQueryOptions getSuggestionsOptions(String fieldName) {
        ProjectEntryTable.SqlFieldQueryOptions options = new ProjectEntryTable.SqlFieldQueryOptions();
        options.fieldName = fieldName;
        return options;
    }

    protected ProjectEntryTable.SqlFieldQueryOptions getSuggestionsOptionsForProject(Project project, String fieldName) {
        // Suggestions are limited to one project only when it exists with a positive id; otherwise
        // the options carry just the field name.
        ProjectEntryTable.SqlFieldQueryOptions options = getSuggestionsOptions(fieldName);
        if (project != null && project.getId() > 0) {
            options.projects = new ArrayList<>();
            options.projects.add(project);
        }
        return options;
    }


    public void addExtraItems(ExtraItemsAutocompleteAdapter adapter, EditProjectEntryHelper editProjectEntryHelper, List<String> items) {
        // Puts the entry's current values into the suggestion list for a matching key, skipping
        // null and empty ones; the sublocation key only matches while the adapter was built for
        // the entry's current project name.
        String key = adapter.getKey();
        if (key.equals("project_name")) {
            addExtraItem(items, getEntry().getProjectName());
        } else if (key.equals(getEntry().getProjectName() + "_sublocation")) {
            addExtraItem(items, getEntry().getSublocation());
        } else if (key.equals("tag_name")) {
            for (Tag t : getEntry().getTags()) {
                addExtraItem(items, t.getName());
            }
        }
    }

    public void addRemovedItems(ExtraItemsAutocompleteAdapter adapter, List<String> items) {
        // For tag suggestions the entry's current tag names go into the removed list; other keys
        // add nothing.
        if (adapter.getKey().equals("tag_name")) {
            for (Tag t : getEntry().getTags()) {
                items.add(t.getName());
            }
        }
    }

    protected void addExtraItem(List<String> items, String item) {
        if (item != null && !item.isEmpty()) {
            items.add(item);
        }
    }

    public boolean isOwnerOfExtraItemsAutocompleteAdapter(ExtraItemsAutocompleteAdapter adapter) {
        return adapter.getOwnerId().equals(ownerIdForExtraOptions);
    }


    // New entries markers

    protected void setupNewEntryMarkableAutocompleteText(AutoCompleteTextView v) {
        // Registers the field and computes its initial mark from its current text.
        newEntryMarkableAutocompleteTextViews.add(v);
        fixNewEntryBackgroundOnEditText(v);
    }

    protected void fixNewEntryBackgroundOnEditText(EditText editText) {
        // Only registered autocomplete fields whose adapter is an AutocompleteAdapter take part;
        // others are ignored.
        if (!(editText instanceof AutoCompleteTextView)) {
            return;
        }

        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) editText;

        if (!newEntryMarkableAutocompleteTextViews.contains(autoCompleteTextView)) {
            return;
        }

        if (!(autoCompleteTextView.getAdapter() instanceof AutocompleteAdapter)) {
            return;
        }

        AutocompleteAdapter autocompleteAdapter = (AutocompleteAdapter) autoCompleteTextView.getAdapter();
        String data = String.valueOf(autoCompleteTextView.getText());
        boolean markedAsNewEntry = markedAsNewEntryAutocompleteTextViews.contains(autoCompleteTextView);
        // While an unmarked field has focus, marking waits until it loses focus; a marked field
        // can still be unmarked while typing, as soon as its text matches a suggestion.
        if (!markedAsNewEntry && autoCompleteTextView.isFocused()) {
            return;
        }

        // Empty text, or text found among the adapter's items, clears a mark: the field returns to
        // the normal border and leaves the themed list, so later theme changes no longer recolor
        // it.
        if (data.isEmpty() || autocompleteAdapter.getAllItems().contains(data)) {
            if (!markedAsNewEntry) {
                return;
            }
            markedAsNewEntryAutocompleteTextViews.remove(autoCompleteTextView);
            fixNewEntriesMarkerVisibility();
            setEditTextBackgroundColor(autoCompleteTextView, 0xff000000, activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border));
            themedColoredViews.remove(autoCompleteTextView);
            return;
        }

        if (markedAsNewEntry) {
            return;
        }

        // Text that matches no suggestion marks the field with a theme-colored border at the
        // new-entry width and adds it to the themed list. A value typed that is not among the
        // suggestions becomes marked once the field loses focus.
        markedAsNewEntryAutocompleteTextViews.add(autoCompleteTextView);
        fixNewEntriesMarkerVisibility();
        setEditTextBackgroundColor(autoCompleteTextView, getThemeColor(), activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border_new_entry));
        themedColoredViews.add(autoCompleteTextView);
    }

    protected void fixNewEntriesMarkerVisibility() {
        // Does nothing when visibility is unchanged; each time it toggles, the marker frame is
        // redrawn in the current theme color.
        int visibility = markedAsNewEntryAutocompleteTextViews.size() > 0 ? View.VISIBLE : View.GONE;
        View newEntriesMarker = view.findViewById(R.id.multi_type_project_entry_new_entries_marker);
        if (newEntriesMarker.getVisibility() == visibility) {
            return;
        }

        View frame = view.findViewById(R.id.multi_type_project_entry_new_entries_marker_frame);
        int radius = activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border_new_entry);
        setEditTextBackgroundColor(frame, getThemeColor(), radius);

        newEntriesMarker.setVisibility(visibility);
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean editable) {
        // Only affects views set up after the call; views already bound keep their enabled state
        // and borders.
        isEditable = editable;
    }

    protected void showAsDisabledIfNotEditable(View view) {
        // Read-only entries get the disabled border at the standard width; editable ones keep
        // their current background.
        if (!isEditable) {
            setEditTextBackgroundColor(view, 0xffdddddd, activity.getResources().getDimensionPixelSize(R.dimen.field_background_radius_border));
        }
    }

    /**
     * Changes the day on the entry of the most recently constructed helper, not on any particular
     * instance, so a helper must have been constructed first.
     */
    public static void setUpdateDay(int day){

        projectEntryBU.setDay(day);

    }
}
