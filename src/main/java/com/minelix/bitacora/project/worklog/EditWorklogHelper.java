/*
 * Builds and drives the edit form for a worklog entry. The constructor records the entry's worklog
 * type as the default for new entries. adaptEntryTypeHeader shows that type and, when the activity
 * allows it, cycles it on click. adaptEntryTypeFields fills every field from the worklog and wires
 * decimal filters, autocomplete, the done-key flow and the payment-status picker. Cost, sale,
 * provider, payment status and the unit/total label share one show/hide toggle on the money icon.
 * Text edits flow back into the worklog through saveEditTextContentsToModel, and decimal fields
 * are rewritten in canonical form when they lose focus.
 */
package com.minelix.bitacora.project.worklog;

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
import com.minelix.bitacora.project.entry.autocomplete.ExtraItemsAutocompleteAdapter;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.util.DecimalInputFilter;
import com.minelix.bitacora.util.DecimalLongConverter;
import com.minelix.bitacora.util.OptionTextViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class EditWorklogHelper extends EditProjectEntryHelper
{
	EditText cost, sale, quantity;
	TextView totalLabel, costLabel, saleLabel, paymentStatus;
	AutoCompleteTextView title, provider;

	Worklog worklog;
	
	/**
	 * Both use two decimal places, matching the cents storage of quantity and prices in Worklog.
	 */
	DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);
	DecimalInputFilter decimalInputFilter = new DecimalInputFilter(2);
	private OptionTextViewHelper paymentStatusHelper;

	public EditWorklogHelper(BaseEditProjectEntryActivity act, final View v, Worklog item)
	{
		super(act, v, item);
		this.worklog = item;
		// A later new Worklog reads this setting in its no-arg constructor, so it starts with the
		// same type as the entry being edited.
		Bitacora.configuration.setNewWorklogEntryType(item.getWorklogType());
	}

	@Override
	public String getEntryTypeTitle() {
		return activity.getString(R.string.worklog).toUpperCase();
	}

	@Override
	public void adaptEntryTypeHeader() {
		final View v = LayoutInflater.from(activity).inflate(R.layout.edit_worklog_entry_type_complement, typeHeaderLayout, false);
		typeHeaderLayout.addView(v);

		adaptEntryTypeHeaderComplementToCurrentState(v);

		// Without permission to toggle, the header only displays the type and has no click
		// listener.
		if (activity.allowToggleEntryType()) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// switch entry type
					worklog.setWorklogType(WorklogType.next(worklog.getWorklogType()));
					// Keeps the default for new entries in step with each toggle, not just with
					// the type at construction.
					Bitacora.configuration.setNewWorklogEntryType(worklog.getWorklogType());
					adaptEntryTypeHeaderComplementToCurrentState(v);
				}
			});
		}
	}

	private void adaptEntryTypeHeaderComplementToCurrentState(View v) {
		TextView textView = (TextView) v.findViewById(R.id.edit_worklog_entry_type_complement_textview);
		ImageView imageView = (ImageView) v.findViewById(R.id.edit_worklog_entry_type_complement_imageview);

		// Any type other than OFFERED is shown as received, with the exit icon.
		textView.setText(worklog.getWorklogType() == WorklogType.OFFERED ? R.string.offered : R.string.received);
		imageView.setImageResource(worklog.getWorklogType() == WorklogType.OFFERED ? R.drawable.entry : R.drawable.exit);
	}

	@Override
	public void adaptEntryTypeFields()
	{
		View v = LayoutInflater.from(activity).inflate(R.layout.edit_worklog, fieldsLayout, false);
		fieldsLayout.addView(v);

		// A fresh list on each inflation, so only projectName and title end up required.
		requiredFields = new ArrayList<>();

		adaptCommonEntryTypeFields(v);

		requiredFields.add(projectName);
		commentsAttachments.setImageResource(R.drawable.attachment_blue);

		this.quantity = (EditText) v.findViewById(R.id.edit_worklog_quantity);
		quantity.setFilters(new InputFilter[]{ decimalInputFilter });
		quantity.setText(decimalLongConverter.getString(worklog.getQuantity()));

		this.title = (AutoCompleteTextView) v.findViewById(R.id.edit_worklog_title);
		title.setText(worklog.getTitle());
		setAutocompleteAdapter(title, "title", worklog.getExtensionTable());
		setupNewEntryMarkableAutocompleteText(title);
		requiredFields.add(title);

		this.totalLabel = (TextView) v.findViewById(R.id.edit_worklog_total_label);

		this.cost = (EditText) v.findViewById(R.id.edit_worklog_cost);
		this.sale = (EditText) v.findViewById(R.id.edit_worklog_sale);
		// The money icon is the show/hide toggle that setupMoneyToggleFields wires up.
		money.setVisibility(View.VISIBLE);

		costLabel = (TextView) v.findViewById(R.id.edit_worklog_cost_label);
		saleLabel = (TextView) v.findViewById(R.id.edit_worklog_sale_label);

		this.provider = (AutoCompleteTextView) v.findViewById(R.id.edit_worklog_provider);
		provider.setText(worklog.getProvider());
		setAutocompleteAdapter(provider, "provider", worklog.getExtensionTable());
		setupNewEntryMarkableAutocompleteText(provider);

		paymentStatus = (TextView) v.findViewById(R.id.edit_worklog_payment_status);

		// Must run after cost, sale, totalLabel, provider and paymentStatus are looked up, because
		// it reads them and toggles their visibility.
		setupMoneyToggleFields();

		// LinkedHashMap keeps insertion order, so the options stay NA, not paid, paid rather than
		// numeric order.
		LinkedHashMap<Object, String> paymentsMap = new LinkedHashMap<>();
		paymentsMap.put(WorklogType.PaymentStatus.NA, activity.getString(R.string.not_applicable));
		paymentsMap.put(WorklogType.PaymentStatus.NOTPAID, activity.getString(R.string.not_paid));
		paymentsMap.put(WorklogType.PaymentStatus.PAID, activity.getString(R.string.paid));

		OptionTextViewHelper.Listener listener = new OptionTextViewHelper.Listener()
		{
			@Override
			public void optionTextViewDidChangeOption(TextView textView, Object code) {
				paymentStatusHelper.selectOption(code);
				// The keys are the PaymentStatus byte constants boxed as Byte, so the code handed
				// back can be cast straight to Byte.
				worklog.setPaymentStatus((Byte) code);
			}
		};

		paymentStatusHelper = new OptionTextViewHelper(paymentStatus, paymentsMap, listener);
		paymentStatusHelper.setEnabled(isEditable);
		showAsDisabledIfNotEditable(paymentStatus);

		// The byte is boxed to Byte so it matches the map keys.
		paymentStatusHelper.selectOption(worklog.getPaymentStatus());

		themedColoredViews.add(paymentStatus);

		// sets the correct flow after done pressed on each of the text fields
		setupFlow(new View[][]{{quantity, title, projectName, sublocation, comments, tagsContainer}});

		// Cost, sale and provider are outside the done-key chain above, so they are configured on
		// their own.
		setupEditText(cost, false);
		setupEditText(sale, false);
		setupEditText(provider, false);

		title.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change to the title text moves the tutorial to step 1.
				activity.setTutorialStep(1);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected EditText getFirstField() {
		return quantity;
	}

	private void setupMoneyToggleFields()
	{
		themedColoredViews.add(totalLabel);

		cost.setFilters(new InputFilter[]{ decimalInputFilter });
		sale.setFilters(new InputFilter[]{ decimalInputFilter });

		adaptMoneyFields();

		totalLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditable) {
					// toggle unit/total button
					worklog.setPriceIsUnit(!worklog.isPriceUnit(), true);
					adaptMoneyFields();
				}
			}
		});

		money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePriceRowVisibility();
			}
		});

		// A price of -1 means unset. Any price, a payment status other than NA, or a provider
		// means the entry already has money data.
		isShowingPriceRow = worklog.getCostPrice() != -1 ||
				worklog.getSalePrice() != -1 ||
				worklog.getPaymentStatus() != WorklogType.PaymentStatus.NA ||
				!worklog.getProvider().isEmpty();
		// The value is inverted because togglePriceRowVisibility flips it again. Net effect: the
		// money row starts visible exactly when there is money data, and the icon is set to match.
		isShowingPriceRow = !isShowingPriceRow;
		togglePriceRowVisibility();
	}

	boolean isShowingPriceRow = false;
	private void togglePriceRowVisibility() {
		isShowingPriceRow = !isShowingPriceRow;
		money.setImageResource(isShowingPriceRow ? R.drawable.dollar : R.drawable.dollar_off);
		// All seven money views are shown or hidden together.
		for (View v : new View[]{totalLabel, costLabel, cost, saleLabel, sale, provider, paymentStatus}) {
			v.setVisibility(isShowingPriceRow ? View.VISIBLE : View.GONE);
		}
	}

	private void adaptMoneyFields() {
		sale.setText(decimalLongConverter.getString(worklog.getSalePrice()));
		cost.setText(decimalLongConverter.getString(worklog.getCostPrice()));
		totalLabel.setText(worklog.isPriceUnit() ? R.string.unit : R.string.total);
	}

	@Override
	protected int getThemeColor()
	{
		return ContextCompat.getColor(activity, R.color.bitacora_purple);
	}

	@Override
	protected void saveEditTextContentsToModel(EditText editText, String contentsString)
	{
		super.saveEditTextContentsToModel(editText, contentsString);
		
		if (editText == this.quantity) {
			// Quantity and prices are stored as longs in hundredths, using the same converter that
			// formatted them.
			worklog.setQuantity(decimalLongConverter.getLong(contentsString));
		}
		else if (editText == this.title) {
			worklog.setTitle(contentsString);
		}
		else if (editText == this.cost) {
			worklog.setCostPrice(decimalLongConverter.getLong(contentsString));
		}
		else if (editText == this.sale) {
			worklog.setSalePrice(decimalLongConverter.getLong(contentsString));
		}
		else if (editText == this.provider) {
			worklog.setProvider(contentsString);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);
		
		if (!hasFocus) {
			// Only the three decimal fields are reformatted. Any other field that loses focus
			// returns here.
			if (!(v == this.quantity || v == this.cost || v == this.sale))
				return;
			// Text is converted to a long and back, so it is rewritten in the converter's
			// two-decimal form.
			EditText editText = (EditText)v;
			
			// fix decimals
			editText.setText(decimalLongConverter.getString(decimalLongConverter.getLong(String.valueOf(editText.getText()))));
		}
	}

	@Override
	public void addExtraItems(ExtraItemsAutocompleteAdapter adapter, EditProjectEntryHelper editHelper, List<String> items)
	{
		super.addExtraItems(adapter, editHelper, items);
		// The keys match the ones passed to setAutocompleteAdapter, so each field's current value
		// is offered among its own suggestions.
		switch (adapter.getKey()) {
			case "title":
				addExtraItem(items, worklog.getTitle());
				break;
			case "provider":
				addExtraItem(items, worklog.getProvider());
				break;
		}
	}
}
