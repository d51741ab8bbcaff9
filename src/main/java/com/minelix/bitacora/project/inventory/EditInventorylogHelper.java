/*
 * Runs the edit form for one inventory entry, which is an incoming, movement or outgoing record of
 * an item. adaptEntryTypeHeader and adaptEntryTypeFields inflate their layouts and bind the views.
 * adaptToInventorylog copies the model into those views, and adaptToCurrentInventorylogType shows
 * or hides sections and sets the focus flow and the required fields for the current type. Tapping
 * the header cycles the type and reruns that adaptation. Edits go back into the shared
 * Inventorylog through saveEditTextContentsToModel, and numeric text is turned into longs by a
 * two-decimal DecimalLongConverter.
 */
package com.minelix.bitacora.project.inventory;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.project.entry.autocomplete.ProjectNameAutocompleteAdapter;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.util.DecimalInputFilter;
import com.minelix.bitacora.util.DecimalLongConverter;
import com.minelix.bitacora.util.OptionTextViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class EditInventorylogHelper extends EditProjectEntryHelper {
    /**
     * This is the same object the base class holds as projectEntry, kept here with its concrete
     * type; every handler below reads and writes the entry through it.
     */
    private Inventorylog inventorylog;

    /// Views
    // Project name and sublocation are in the base class.
    private EditText quantity;
    private AutoCompleteTextView itemName;
    private AutoCompleteTextView sourceProjectName;
    private AutoCompleteTextView sourceSublocation;
    private TextView sourceProjectLabel;
    private TextView destProjectLabel;
    /**
     * The source and destination layouts contain the same project name and sublocation views, so
     * each field must be looked up inside its own layout.
     */
    private View sourceProjectLayout;
    private View destProjectLayout;
    /**
     * The incoming and outgoing groups are shown or hidden as whole blocks by
     * adaptToCurrentInventorylogType.
     */
    private View incomingLayout1;
    private View incomingLayout2;
    private View outgoingLayout;
    private View outgoingLayout2;
    private EditText costIncoming;
    private TextView costIncomingLabel;
    private TextView saleIncomingLabel;
    private EditText saleOutgoing;
    private TextView saleOutgoingLabel;
    /**
     * The two payment status views share one listener and always show the same option, since the
     * model has a single payment status.
     */
    private TextView paymentStatusIncoming;
    private TextView paymentStatusOutgoing;
    private TextView totalIncomingLabel;
    private TextView totalOutgoingLabel;
    private AutoCompleteTextView provider;
    /**
     * The recipient has no field of its own in the model; it reads and writes the provider value,
     * just like provider does.
     */
    private AutoCompleteTextView recipient;
    private AutoCompleteTextView reason;
    private TextView recipientLabel;

    private OptionTextViewHelper paymentStatusHelperIncoming;
    private OptionTextViewHelper paymentStatusHelperOutgoing;

    // Auxiliary
    private DecimalLongConverter twoDecimalsLongConverter = new DecimalLongConverter(2);
    /**
     * Built with 2 and attached to the quantity, cost and sale fields, to match the two-decimal
     * converter used to parse them.
     */
    private DecimalInputFilter twoDecimalsInputFilter = new DecimalInputFilter(2);

    public EditInventorylogHelper(BaseEditProjectEntryActivity activity, View view, Inventorylog inventorylog) {
        super(activity, view, inventorylog);
        this.inventorylog = inventorylog; // This saves casting each usage.
        // Stores the entry's type in the global configuration as the type for new inventory
        // entries; the header toggle does the same each time it changes the type.
        Bitacora.configuration.setNewInventorylogEntryType(inventorylog.getInventorylogType());
    }

    @Override
    public void setProjectNameFromId() {
        super.setProjectNameFromId();

        // After the base class resolves the destination, this resolves the source project. A
        // source id of 0 means there is no source. An id that is not found in projectsHolder
        // leaves the stored source name unchanged.
        Inventorylog inventorylog = (Inventorylog)projectEntry;
        if (inventorylog.getSourceProjectId() != 0L) {
            Project sourceProject = Bitacora.projectsHolder.getProjectWithId(inventorylog.getSourceProjectId());
            if (sourceProject != null) {
                inventorylog.setSourceProjectName(sourceProject.getName());
                inventorylog.setSourceProjectId(sourceProject.getId());
            }
        }
    }

    @Override
    protected String getEntryTypeTitle() {
        // The inventory title string in upper case, using the default locale of toUpperCase().
        return activity.getString(R.string.inventory).toUpperCase();
    }

    @Override
    protected void adaptEntryTypeHeader() {
        // Create inventory-switcher complement
        final View complementView = LayoutInflater.from(activity).inflate(R.layout.edit_inventorylog_entry_type_complement, typeHeaderLayout, false);
        // The layout is inflated with attachToRoot false and then added by hand. The complement is
        // filled once here even when toggling is not allowed.
        typeHeaderLayout.addView(complementView);
        adaptEntryTypeHeaderComplementToCurrentState(complementView);

        // Then, setup the click listener for the next type.
        if (activity.allowToggleEntryType()) {
            complementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tells the activity that tutorial step 2 was reached, since the user has now
                    // switched the type.
                    activity.setTutorialStep(2);

                    // The model type must change first, because both adapt methods read it. The
                    // order is: set the next type, remember it for new entries, redraw the header,
                    // then rebuild the fields.
                    inventorylog.setInventorylogType(InventorylogType.next(inventorylog.getInventorylogType()));
                    Bitacora.configuration.setNewInventorylogEntryType(inventorylog.getInventorylogType());
                    adaptEntryTypeHeaderComplementToCurrentState(complementView);
                    adaptToCurrentInventorylogType();
                }
            });
        }
    }

    /**
     * Maps the type to a label and an icon. Any type that is neither INCOMING nor MOVEMENT falls
     * into the outgoing branch. For example, MOVEMENT gives the movement string and the movement
     * drawable.
     */
    private void adaptEntryTypeHeaderComplementToCurrentState(View view) {
        final TextView textView = view.findViewById(R.id.edit_inventorylog_entry_type_complement_textview);
        final int textRes;
        final ImageView icon = view.findViewById(R.id.edit_inventorylog_entry_type_complement_imageview);
        final int iconRes;

        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            textRes = R.string.incoming;
            iconRes = R.drawable.entry;
        } else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            textRes = R.string.movement;
            iconRes = R.drawable.movement;
        } else { // Outgoing
            textRes = R.string.outgoing;
            iconRes = R.drawable.exit;
        }

        textView.setText(textRes);
        icon.setImageResource(iconRes);
        // getThemeColor derives its color from the same type, so the theme color is refreshed
        // after every change of type.
        didUpdateThemeColor();
    }

    @Override
    protected void adaptEntryTypeFields() {
        // findAllViews must run right after this inflation: every later step uses fields it
        // assigns, and the inflated view is already attached to fieldsLayout.
        View fieldsView = LayoutInflater.from(activity).inflate(R.layout.edit_inventory, fieldsLayout, false);
        fieldsLayout.addView(fieldsView);

        findAllViews();
        // The extra themed views are added here and removed again in didDeselectEntryType.
        themedColoredViews.addAll(getExtraThemedColoredViews());

        quantity.setFilters(new InputFilter[]{ twoDecimalsInputFilter });
        // Item name suggestions come from the "item_name" key of the entry's extension table.
        // Provider and recipient below both use the "provider" key.
        setAutocompleteAdapter(itemName, "item_name", inventorylog.getExtensionTable());
        setupNewEntryMarkableAutocompleteText(itemName);

        // Both project name fields use the "project_name" key; addExtraItems below matches that
        // key to add the source project to the suggestions.
        ExtraItemsAutocompleteAdapter projectNameAdapter = new ExtraItemsAutocompleteAdapter(new ProjectNameAutocompleteAdapter(activity), activity, "project_name", ownerIdForExtraOptions);
        projectName.setAdapter(projectNameAdapter);
        setupNewEntryMarkableAutocompleteText(projectName);

        // Each sublocation adapter is scoped to its own project's current name. The source one is
        // scoped again whenever the source project name is saved.
        setSublocationAutocompleteAdapter(sublocation, inventorylog.getProjectName());
        setupNewEntryMarkableAutocompleteText(sublocation);
        sourceProjectName.setAdapter(new ExtraItemsAutocompleteAdapter(new ProjectNameAutocompleteAdapter(activity), activity, "project_name", ownerIdForExtraOptions));
        setupNewEntryMarkableAutocompleteText(sourceProjectName);
        setSublocationAutocompleteAdapter(sourceSublocation, inventorylog.getSourceProjectName());
        setupNewEntryMarkableAutocompleteText(sourceSublocation);

        // The price setup installs the input filters and the label click listener before
        // adaptToInventorylog writes any values.
        setupPriceLabels();

        // Both use the provider table: as provider in the incoming case and as recipient in the outgoing case.
        setAutocompleteAdapter(provider, "provider", inventorylog.getExtensionTable());
        setupNewEntryMarkableAutocompleteText(provider);
        setAutocompleteAdapter(recipient, "provider", inventorylog.getExtensionTable());
        setupNewEntryMarkableAutocompleteText(recipient);

        // The LinkedHashMap keeps the options in insertion order: not applicable, not paid, paid.
        LinkedHashMap<Object, String> options = new LinkedHashMap<>();
        options.put(InventorylogType.PaymentStatus.NA, activity.getString(R.string.not_applicable));
        options.put(InventorylogType.PaymentStatus.NOTPAID, activity.getString(R.string.not_paid));
        options.put(InventorylogType.PaymentStatus.PAID, activity.getString(R.string.paid));

        // Whichever view the user changes, both helpers select the same option and the model is
        // updated. The option is a key of the map above, cast to Byte for the model.
        OptionTextViewHelper.Listener optionSelectedListener = new OptionTextViewHelper.Listener() {
            @Override
            public void optionTextViewDidChangeOption(TextView optionTextView, Object selectedOption) {
                paymentStatusHelperIncoming.selectOption(selectedOption);
                paymentStatusHelperOutgoing.selectOption(selectedOption);
                inventorylog.setPaymentStatus((Byte) selectedOption);
            }
        };

        paymentStatusHelperIncoming = new OptionTextViewHelper(paymentStatusIncoming, options, optionSelectedListener);
        paymentStatusHelperOutgoing = new OptionTextViewHelper(paymentStatusOutgoing, options, optionSelectedListener);
        // When the entry is not editable, both selectors are disabled and drawn as disabled.
        paymentStatusHelperIncoming.setEnabled(isEditable);
        paymentStatusHelperOutgoing.setEnabled(isEditable);
        showAsDisabledIfNotEditable(paymentStatusIncoming);
        showAsDisabledIfNotEditable(paymentStatusOutgoing);

        // Values are filled first, then the type is applied. For incoming the type step empties
        // the source fields, and for outgoing it empties the destination fields, so text in a
        // hidden section is cleared.
        adaptToInventorylog();
        adaptToCurrentInventorylogType();

        setupEditText(commentsEditText, false);

        // Entries with a remote id of 0 hide the signature view, but setupSignature still runs on
        // it.
        signature = fieldsView.findViewById(R.id.edit_project_entry_signature);
        if (projectEntry.getRemoteId() == 0) {
            signature.setVisibility(View.GONE);
        }
        setupSignature();

        commentsAttachments.setImageResource(R.drawable.attachment_blue);
        setupAttachments();
    }

    @Override
    public void didDeselectEntryType() {
        super.didDeselectEntryType();
        // The views are removed by the same membership that getExtraThemedColoredViews added to
        // themedColoredViews, so adding and removing stay in step.
        themedColoredViews.removeAll(getExtraThemedColoredViews());
    }

    /**
     * Builds a new list on each call. removeAll matches by equality, so a new list holding the
     * same view objects removes exactly what was added.
     */
    private List<View> getExtraThemedColoredViews() {
        List<View> themedColoredViews = new ArrayList<>();
        themedColoredViews.add(totalIncomingLabel);
        themedColoredViews.add(totalOutgoingLabel);
        themedColoredViews.add(sourceProjectLabel);
        themedColoredViews.add(destProjectLabel);
        themedColoredViews.add(paymentStatusIncoming);
        themedColoredViews.add(paymentStatusOutgoing);
        themedColoredViews.add(recipientLabel);
        return themedColoredViews;
    }

    /**
     * Assigns the inventory views and the base-class fields that this layout provides. It must run
     * before any method that touches them.
     */
    private void findAllViews() {
        quantity = view.findViewById(R.id.edit_inventory_quantity);
        itemName = view.findViewById(R.id.edit_inventory_item_name);

        // The source and destination layouts contain the same project fields,
        // so each field is looked up inside its own layout.
        sourceProjectLayout = view.findViewById(R.id.edit_inventory_source_project_layout);
        // findViewById returns the first match, so these ids are searched only inside the source
        // layout to avoid getting the destination's views.
        sourceProjectName = sourceProjectLayout.findViewById(R.id.edit_project_entry_project_name);
        sourceSublocation = sourceProjectLayout.findViewById(R.id.edit_project_entry_sublocation);
        sourceProjectLabel = view.findViewById(R.id.edit_inventory_source_project_label);

        destProjectLayout = view.findViewById(R.id.edit_inventory_destination_project_layout);
        // The destination views are stored in the base-class projectName and sublocation fields,
        // so base-class project handling works on the destination.
        projectName = destProjectLayout.findViewById(R.id.edit_project_entry_project_name);
        sublocation = destProjectLayout.findViewById(R.id.edit_project_entry_sublocation);
        destProjectLabel = view.findViewById(R.id.edit_inventory_destination_project_label);

        outgoingLayout2 = view.findViewById(R.id.edit_inventory_outgoing_2);
        recipientLabel = view.findViewById(R.id.edit_inventory_destination_project_label_2);

        // Sets the starting visibility for the type when the views are bound;
        // adaptToCurrentInventorylogType sets it again each time the type changes.
        if (inventorylog.getInventorylogType() == InventorylogType.OUTGOING)
            destProjectLayout.setVisibility(View.GONE);
        else
            destProjectLayout.setVisibility(View.VISIBLE);

        incomingLayout1 = view.findViewById(R.id.edit_inventory_incoming_1);
        incomingLayout2 = view.findViewById(R.id.edit_inventory_incoming_2);
        outgoingLayout = view.findViewById(R.id.edit_inventory_outgoing);

        costIncoming = view.findViewById(R.id.edit_inventory_incoming_cost);
        costIncomingLabel = view.findViewById(R.id.edit_inventory_incoming_cost_label);
        saleIncomingLabel = view.findViewById(R.id.edit_inventory_incoming_sale_label);

        saleOutgoing = view.findViewById(R.id.edit_inventory_outgoing_sale);
        saleOutgoingLabel = view.findViewById(R.id.edit_inventory_outgoing_sale_label);

        paymentStatusIncoming = view.findViewById(R.id.edit_inventory_incoming_payment_status);
        paymentStatusOutgoing = view.findViewById(R.id.edit_inventory_outgoing_payment_status);

        totalIncomingLabel = view.findViewById(R.id.edit_inventory_incoming_total_label);
        totalOutgoingLabel = view.findViewById(R.id.edit_inventory_outgoing_total_label);

        provider = view.findViewById(R.id.edit_inventory_incoming_provider);
        recipient = view.findViewById(R.id.edit_inventory_outgoing_recipient);

        reason = view.findViewById(R.id.edit_inventory_reason);

        userAssigned = super.view.findViewById(R.id.edit_project_entry_user_assigned);
        showAsDisabledIfNotEditable(userAssigned);
        userAssignedEditText = userAssigned.findViewById(R.id.edit_project_entry_user_assigned_edittext);
        // The assignee setup and its autocomplete run only if the layout has the edit text.
        if (userAssignedEditText != null) {
            setupUserAssigned();
            setUserAutocompleteAdapter(userAssignedEditText);
        }

        this.comments = super.view.findViewById(R.id.edit_project_entry_comments);
        showAsDisabledIfNotEditable(this.comments);
        commentsEditText = super.view.findViewById(R.id.edit_project_entry_comments_edittext);
        setupCommentsEditText();
        commentsAttachments = super.view.findViewById(R.id.edit_project_entry_comments_attachment);
        attachmentsContainer = super.view.findViewById(R.id.attachments_container);
        attachmentsProgressbar = super.view.findViewById(R.id.attachments_progressbar);
        openState = super.view.findViewById(R.id.edit_project_entry_open_state);
        setupOpenState();
        money = super.view.findViewById(R.id.edit_project_entry_money);
        // The base money view is always hidden here; inventory prices use the cost and sale fields
        // instead.
        money.setVisibility(View.GONE);
        tagsContainer = super.view.findViewById(R.id.edit_project_entry_tags_container);
        setupTags(super.view);
    }

    // - Inventories entry type specific methods
    private void setupPriceLabels() {
        costIncoming.setFilters(new InputFilter[]{ twoDecimalsInputFilter });
        saleOutgoing.setFilters(new InputFilter[]{ twoDecimalsInputFilter });

        // Tapping a total label toggles between unit and total price.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is ignored for entries that cannot be edited. After flipping the
                // flag, adaptPriceLabels reads both prices from the model again, so the fields
                // show the model's values for the new mode.
                if (isEditable) {
                    inventorylog.setPriceIsUnit(! inventorylog.isPriceUnit(), true);
                    adaptPriceLabels();
                }
            }
        };

        totalIncomingLabel.setOnClickListener(onClickListener);
        totalOutgoingLabel.setOnClickListener(onClickListener);
    }

    private void adaptPriceLabels() {
        // Both price fields are always rewritten, even though only one of them is visible for a
        // given type.
        costIncoming.setText(twoDecimalsLongConverter.getString(inventorylog.getCostPrice()));
        saleOutgoing.setText(twoDecimalsLongConverter.getString(inventorylog.getSalePrice()));

        // Both labels read "unit" when isPriceUnit() is true and "total" otherwise; the second
        // line states the same condition negated.
        totalIncomingLabel.setText(inventorylog.isPriceUnit() ? R.string.unit : R.string.total);
        totalOutgoingLabel.setText(!inventorylog.isPriceUnit() ? R.string.total : R.string.unit);
    }

    // - Edit inventory stuff

    private void adaptToInventorylog() {
        // Quantity is stored as a long and shown through the two-decimal converter, the same one
        // that parses it back in saveEditTextContentsToModel.
        quantity.setText(twoDecimalsLongConverter.getString(inventorylog.getQuantity()));
        itemName.setText(inventorylog.getItemName());
        projectName.setText(inventorylog.getProjectName());
        sublocation.setText(inventorylog.getSublocation());
        sourceProjectName.setText(inventorylog.getSourceProjectName());
        sourceSublocation.setText(inventorylog.getSourceSublocation());

        adaptPriceLabels();
        provider.setText(inventorylog.getProvider());
        // The recipient shows the provider value because outgoing entries keep the recipient in
        // that same model field.
        recipient.setText(inventorylog.getProvider());
        reason.setText(inventorylog.getReason());

        // Base class items.
        userAssignedEditText.setText(inventorylog.getAssigneeName());
        // Watches the assignee text after it is set, so loading the saved name is not fed back as
        // an edit.
        setupTextWatcher(userAssignedEditText);
        commentsEditText.setText(inventorylog.getComments());

        // Both selectors start on the stored payment status.
        paymentStatusHelperIncoming.selectOption(inventorylog.getPaymentStatus());
        paymentStatusHelperOutgoing.selectOption(inventorylog.getPaymentStatus());
    }

    private void adaptToCurrentInventorylogType() {
        // Types: 1 incoming, 2 movement, 3 outgoing
        int incomingAndOutgoingVisibility = inventorylog.getInventorylogType() == InventorylogType.INCOMING ? View.VISIBLE : View.GONE;

        // These three are VISIBLE only when the type is INCOMING, and GONE for movement and
        // outgoing.
        incomingLayout1.setVisibility(incomingAndOutgoingVisibility);
        incomingLayout2.setVisibility(incomingAndOutgoingVisibility);
        destProjectLabel.setVisibility(incomingAndOutgoingVisibility);

        int sourceProjectLayoutVisibility;
        // The source project is hidden only for incoming entries; movement and outgoing entries
        // both have a source.
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            sourceProjectLayoutVisibility = View.GONE;
        } else {
            sourceProjectLayoutVisibility = View.VISIBLE;
        }

        sourceProjectLayout.setVisibility(sourceProjectLayoutVisibility);

        // -- Outgoing layout visibility
        int outgoingVisibility = inventorylog.getInventorylogType() == InventorylogType.OUTGOING ? View.VISIBLE : View.GONE;

        // The outgoing sale, recipient and reason views appear only for OUTGOING.
        outgoingLayout.setVisibility(outgoingVisibility);
        outgoingLayout2.setVisibility(outgoingVisibility);
        reason.setVisibility(outgoingVisibility);

        // Setup destination project layout visibility.
        if (inventorylog.getInventorylogType() == InventorylogType.OUTGOING) {
            // Outgoing entries have no destination, so its text is emptied before the layout is
            // hidden.
            projectName.setText("");
            sublocation.setText("");
            destProjectLayout.setVisibility(View.GONE);
        } else {
            destProjectLayout.setVisibility(View.VISIBLE);
        }

        // -- Setup flow
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            // Incoming entries have no source, so its text is emptied. The flow then lists, in
            // order, the views that take part for this type.
            sourceProjectName.setText("");
            sourceSublocation.setText("");
            setupFlow(new View[][] {
                    {
                        quantity,
                        itemName,

                        // Project name
                        projectName, sublocation,

                        // Price
                        totalIncomingLabel, costIncomingLabel, costIncoming,

                        // Provider
                        provider, paymentStatusIncoming,

                        comments, tagsContainer
                    }
            });
        } else if (inventorylog.getInventorylogType() == InventorylogType.OUTGOING) {
            // The destination text is emptied again here, on top of the visibility step above,
            // before the outgoing flow is built.
            projectName.setText("");
            sublocation.setText("");
            setupFlow(new View[][] {
                    {
                        quantity,
                        itemName,

                        // Source project name
                        sourceProjectLabel, sourceProjectName, sourceSublocation,

                        // Destination project name
                        destProjectLabel, projectName, sublocation,

                        // Price and recipient
                        totalOutgoingLabel, saleOutgoingLabel, saleOutgoing,
                        recipientLabel, recipient, paymentStatusOutgoing,

                        reason, comments, tagsContainer
                    }
            });
        } else { // Movement
            // Movement has no price, provider or payment views, so its flow covers only quantity,
            // item, both projects, comments and tags.
            setupFlow(new View[][] {
                    {
                        quantity,
                        itemName,

                        // Source project name
                        sourceProjectLabel, sourceProjectName, sourceSublocation,

                        // Destination project name
                        destProjectLabel, projectName, sublocation,

                        comments, tagsContainer

                    }
            });
        }

        // The list is rebuilt on every type change. For example, MOVEMENT requires item name,
        // quantity, destination and source (four fields), while OUTGOING requires item name,
        // quantity and source.
        requiredFields = new ArrayList<>();
        requiredFields.add(itemName);
        requiredFields.add(quantity);

        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            requiredFields.add(projectName);
        } else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            requiredFields.add(projectName);
            requiredFields.add(sourceProjectName);
        } else if (inventorylog.getInventorylogType() == InventorylogType.OUTGOING) {
            requiredFields.add(sourceProjectName);
        }

        // The required set may have just changed, so the submit button state is checked again.
        activity.checkSubmitButtonEnabledState();

        // Typing in the item name moves the tutorial to step 1. This listener is registered each
        // time this method runs.
        itemName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.setTutorialStep(1);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected EditText getFirstField() {
        // Quantity is the first field for every inventory type.
        return quantity;
    }

    @Override
    protected int getThemeColor() {
        final int colorRes;

        // Green for incoming and black for movement; any other type, meaning outgoing, gets red.
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            colorRes = R.color.bitacora_green;
        } else if (inventorylog.getInventorylogType() == InventorylogType.MOVEMENT) {
            colorRes = R.color.bitacora_black;
        } else {
            colorRes = R.color.bitacora_red;
        }

        return ContextCompat.getColor(activity, colorRes);
    }

    @Override
    public boolean isReadyToSubmit() {
        // On top of the base checks, the stored quantity must be above 0. A quantity of 0 blocks
        // submission even when every required field is filled.
        return super.isReadyToSubmit() && inventorylog.getQuantity() > 0;
    }

    @Override
    protected void trySetProjectName(View focusView) {
        // Incoming entries use the base behaviour. Other types fill the source project with the
        // configured project name instead, only when the source field gains focus while empty.
        if (inventorylog.getInventorylogType() == InventorylogType.INCOMING) {
            super.trySetProjectName(focusView);
        } else {
            if (focusView == sourceProjectName && sourceProjectName.getText().length() == 0 && ! projectNameHasBeenSet) {
                // The flag is shared with the base class, so once any project name has been
                // prefilled, no further prefill happens.
                projectNameHasBeenSet = true; // Only set once
                sourceProjectName.setText(Bitacora.configuration.getProjectName());
            }
        }
    }

    // - Focus
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a numeric field loses focus, its text is parsed to a long and formatted again with
        // the two-decimal converter, so it shows the same form the model stores.
        super.onFocusChange(v, hasFocus);
        if (!hasFocus && (v == costIncoming || v == saleOutgoing || v == quantity)) { // Incoming: costIncoming, Outgoing: saleOutgoing
            EditText editText = (EditText) v; // Assume is always EditText
            String text = String.valueOf(editText.getText());
            editText.setText(twoDecimalsLongConverter.getString(twoDecimalsLongConverter.getLong(text)));
        }
    }

    // - Value change
    // Overrides
    @Override
    protected void saveEditTextContentsToModel(EditText editText, String content) {
        // The base class handles its own fields first. Here the field is matched by identity, and
        // at most one branch runs.
        super.saveEditTextContentsToModel(editText, content);

        if (editText == quantity) {
            inventorylog.setQuantity(twoDecimalsLongConverter.getLong(content));
        } else if (editText == itemName) {
            inventorylog.setItemName(content);
        } else if (editText == sourceProjectName) {
            inventorylog.setSourceProjectName(content);

            // Don't forget autocomplete stuff
            setSublocationAutocompleteAdapter(sourceSublocation, content);
            fixNewEntryBackgroundOnEditText(sourceSublocation);
        } else if (editText == sourceSublocation) {
            inventorylog.setSourceSublocation(content);
        } else if (editText == costIncoming) {
            inventorylog.setCostPrice(twoDecimalsLongConverter.getLong(content));
        } else if (editText == saleOutgoing) {
            // The field is rewritten only when its text differs from the content, so an identical
            // value never resets it.
            if (! String.valueOf(saleOutgoing.getText()).equals(content)) {
                saleOutgoing.setText(content);
            }
            inventorylog.setSalePrice(twoDecimalsLongConverter.getLong(content));
        } else if (editText == provider || editText == recipient) {
            // Both views write the single provider field, so editing the recipient of an outgoing
            // entry changes the same value that provider shows.
            inventorylog.setProvider(content);
        } else if (editText == reason) {
            inventorylog.setReason(content);
        } else if (editText == userAssignedEditText) {
            inventorylog.setAssigneeName(content);
        }
    }

    // Source project name and sublocation get extra options too
    @Override
    public void addExtraItems(ExtraItemsAutocompleteAdapter adapter, EditProjectEntryHelper helper, List<String> extraItems) {
        // For movement and outgoing entries, the source values join the suggestions. For example,
        // with source project "Depot", the adapter keyed "project_name" gains "Depot" and the
        // adapter keyed "Depot_sublocation" gains the source sublocation.
        super.addExtraItems(adapter, helper, extraItems);

        if (inventorylog.getInventorylogType() != InventorylogType.INCOMING) {
            String key = adapter.getKey();
            if (key.equals("project_name")) {
                addExtraItem(extraItems, inventorylog.getSourceProjectName());
            } else if (key.equals(inventorylog.getSourceProjectName() + "_sublocation")) {
                addExtraItem(extraItems, inventorylog.getSourceSublocation());
            }
        }
    }
}
