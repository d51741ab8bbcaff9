package com.minelix.bitacora.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.minelix.bitacora.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailEditText extends AutoCompleteTextView {
	
	/******************************** CONSTANTS ********************************/
	
	private static final String EMAIL_PROVIDERS_SHARED_PREFS = "email_providers";
	/**
	 * Short JSON keys of the stored data; renaming them makes every stored entry fail to parse and
	 * be skipped on load.
	 */
	private static final String PREFS_EMAIL_ENTRY_STRINGS = "e";
	private static final String EMAIL_ENTRY_KEY_STRING = "s";
	private static final String EMAIL_ENTRY_WEIGHT = "n";
	
	/******************************** GLOBAL VARIABLES ********************************/
	
	private ArrayAdapter<String> adapter;
	/**
	 * Index i holds the suggestion built from emailProviders index i, so both lists must keep the
	 * same order.
	 */
	private static List<String> adapterStrings; // these are synched to match emailProviders
	/**
	 * Each entry is [String provider starting with "@", Integer weight], kept heaviest first;
	 * index order decides suggestion order.
	 */
	private static List<List<Object>> emailProviders; // hold a set of keys (email provider strings) and integers
	/**
	 * Full text that last earned a weight, so leaving the field twice without editing counts once.
	 */
	private String lastAddedWeightEmail;
	
	/******************************** CONSTRUCTORS ********************************/
	
	public EmailEditText(Context context) {
		super(context);
		// The lists are static, so they load once per process and every instance shares them.
		if(emailProviders == null) {
			loadEmailProviders();
		}
		if(adapterStrings == null) {
			loadAdapterStrings();
		}
		adapter = new AutoCompleteAdapter(getContext(), R.layout.email_list_item);
		setAdapter(adapter);
		setLongClickable(false);
		// when text changes, refresh the suggestion strings
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateAdapterStrings();
				// update the adapter to redraw suggestions
				adapter.notifyDataSetChanged();
			}
		});
	}
	public EmailEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        if(emailProviders == null) {
        	loadEmailProviders();
        }
        if(adapterStrings == null) {
			loadAdapterStrings();
		}
		adapter = new AutoCompleteAdapter(getContext(), R.layout.email_list_item);
		setAdapter(adapter);
		setLongClickable(false);
		// when text changes, refresh the suggestion strings
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateAdapterStrings();
				// update the adapter to redraw suggestions
				adapter.notifyDataSetChanged();
			}
		});
	}
	public EmailEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(emailProviders == null) {
        	loadEmailProviders();
        }
        if(adapterStrings == null) {
			loadAdapterStrings();
		}
		adapter = new AutoCompleteAdapter(getContext(), R.layout.email_list_item);
		setAdapter(adapter);
		setLongClickable(false);
		// when text changes, refresh the suggestion strings
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateAdapterStrings();
				// update the adapter to redraw suggestions
				adapter.notifyDataSetChanged();
			}
		});
    }
	
	/******************************** OVERRIDES ********************************/
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(!focused) {
        	tryAddWeightToSelectedEmailProvider();
        }
    }
	
	/******************************** METHODS ********************************/
	
	private void updateAdapterStrings() {
		if(!String.valueOf(getText()).contains("@")) {
			int emailProvidersSize = adapterStrings.size();
			for(int i = 0; i < emailProvidersSize; i++) {
			    // Loops over adapterStrings' size, which is fixed when the list is loaded.
			    adapterStrings.set(i, getText() + (String) emailProviders.get(i).get(0));
			}
		}
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// capture the back button to know when the keyboard will be dismissed
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing focus runs onFocusChanged(false), so Back records the provider weight just
			// as a focus change does.
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	private void tryAddWeightToSelectedEmailProvider() {
		// a well-formed email makes its provider one step heavier
		String[] splitEmail = String.valueOf(getText()).split("@");
		boolean correctAt = splitEmail.length == 2;
		if(correctAt) {
			String emailProvider = splitEmail[1];
			String[] splitEmailProvider = emailProvider.split(Pattern.quote("."));
			correctAt = splitEmailProvider.length > 1;
			if(correctAt) {
				for(String s : splitEmailProvider) {
					if(s.length() == 0) {
						correctAt = false;
						break;
					}
				}
				if(correctAt) {
					tryAddWeightToEmailProvider("@" + emailProvider);
				}
			}
		}
	}
	
	private void tryAddWeightToEmailProvider(String emailProvider) {
		// only add weight to last email if it changed
		String lastEmail = String.valueOf(getText());
		if(!lastEmail.equals(lastAddedWeightEmail)) {
			lastAddedWeightEmail = lastEmail;
			addWeightToEmailProvider(emailProvider);
		}
	}
	
    /**
     * Keeps the list sorted by descending weight. Scanning from the end, the provider gains one
     * and moves ahead of every entry no heavier than its new weight, stopping at the first heavier
     * one. Weights [3,2,2,1] with the last raised to 2 become [3,2*,2,2].
     */
    private void addWeightToEmailProvider(String emailProvider) {
	    // look for the existing email
	    boolean foundHeaviestProvider = false;
	    int currentProviderWeight = -1; // weight of the provider we're looking for
	    int destinationIndex = -1; // where the current provider will be moved to
	    int currentProviderIndex = -1; // where the current provider currently is in the list
	    for(int i = emailProviders.size() - 1; i >= 0; i--) {
	    	if(emailProviders.get(i).get(0).equals(emailProvider)) {
	    		// found the right provider, add weight to it and remember where it is
	    		currentProviderWeight = (int) emailProviders.get(i).get(1);
	    		currentProviderWeight++;
	    		destinationIndex = i;
	    		currentProviderIndex = i;
	    		foundHeaviestProvider = true;
	    	} else if(foundHeaviestProvider && (int) emailProviders.get(i).get(1) <= currentProviderWeight) {
	    		// provider is not heavier, move above it
	    		destinationIndex = i;
	    	} else if(foundHeaviestProvider) {
	    		// found weightier email provider
	    		break;
	    	}
	    }
	    // make a new email provider object
	    List<Object> newProvider = new ArrayList<Object>();
	    newProvider.add(emailProvider);
	    newProvider.add(currentProviderWeight);
	    if(foundHeaviestProvider) {
		    // replace email provider with itself and include the new weight in its object
		    emailProviders.remove(currentProviderIndex);
		    emailProviders.add(destinationIndex, newProvider);
		    saveEmailProviders();
	    } else {
	    	// add a completely new email provider and call this method again to re-run the loop and find new providers
	    	newProvider.set(1, 0);
	    	emailProviders.add(newProvider);
	    	// keep adapterStrings one to one with emailProviders, so the new provider is suggested
	    	adapterStrings.add(emailProvider);
	    	addWeightToEmailProvider(emailProvider);
	    }
    }
	
	private void loadAdapterStrings() {
		adapterStrings = new ArrayList<String>();
		int emailProvidersSize = emailProviders.size();
		for(int i = 0; i < emailProvidersSize; i++) {
			adapterStrings.add((String) emailProviders.get(i).get(0));
		}
    }
	
	private void loadEmailProviders() {
		// load emailProviders, falling back to defaults if needed
		JSONArray jsonArray = null;
		try {
			// A missing or unparsable string throws and falls back to the defaults; a stored "[]"
			// parses and leaves the list empty.
			jsonArray = new JSONArray(getPreferences().getString(PREFS_EMAIL_ENTRY_STRINGS, ""));
		} catch(JSONException e) {}
		if(jsonArray == null) {
			jsonArray = new JSONArray();
			String[] defaultValues = {"@gmail.com", "@yahoo.com", "@hotmail.com", "@outlook.com", "@live.com"};
			for(String s : defaultValues) {
				JSONObject mail = new JSONObject();
				try {
					mail.put(EMAIL_ENTRY_KEY_STRING, s);
					mail.put(EMAIL_ENTRY_WEIGHT, 1);
					jsonArray.put(mail);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
		int jsArraySize = jsonArray.length();
		// put all mails in the accounts arrayList
		emailProviders = new ArrayList<List<Object>>();
		for(int i = 0; i < jsArraySize; i++) {
			try {
				JSONObject mail = jsonArray.getJSONObject(i);
				List<Object> mailEntry = new ArrayList<Object>();
				mailEntry.add(mail.getString(EMAIL_ENTRY_KEY_STRING));
				mailEntry.add(mail.getInt(EMAIL_ENTRY_WEIGHT));
				emailProviders.add(mailEntry);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void saveEmailProviders() {
		JSONArray mailAccounts = new JSONArray();
		int emailProvidersSize = emailProviders.size();
		for(int i = 0; i < emailProvidersSize; i++) {
			try {
				JSONObject mail = new JSONObject();
				List<Object> mailEntry = emailProviders.get(i);
				mail.put(EMAIL_ENTRY_KEY_STRING, mailEntry.get(0));
				mail.put(EMAIL_ENTRY_WEIGHT, mailEntry.get(1));
				mailAccounts.put(mail);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		// apply() writes to disk asynchronously; the in-memory list is already updated.
		getPreferences().edit().putString(PREFS_EMAIL_ENTRY_STRINGS, mailAccounts.toString()).apply();
	}
	
	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(EMAIL_PROVIDERS_SHARED_PREFS, Context.MODE_PRIVATE);
	}
	
	/******************************** FILTERING IMPLEMENTATION ********************************/
	
	private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
		
		/**
		 * Only publishResults changes this list, so the dropdown's data changes only there.
		 */
		private List<String> resultList = new ArrayList<String>();
		private List<String> tempList = new ArrayList<String>();

	    public AutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
	    
	    @Override
		public int getCount() {
			return resultList.size();
		}
		
	    @Override
		public String getItem(int index) {
			return resultList.get(index);
		}
	    
	    @Override
	    public Filter getFilter() {
			return new Filter() {
			    @Override
			    protected Filter.FilterResults performFiltering(CharSequence constraint) {
			        Filter.FilterResults filterResults = new Filter.FilterResults();
			        if (constraint != null) {
						// refresh the adapterStrings to match the new entries
						updateAdapterStrings();
						// use temporary list to keep results
						tempList.clear();
						// find new matches and store them
						int adapterStringsSize = adapterStrings.size();
						for(int i = 0; i < adapterStringsSize; i++) {
							String adapterString = adapterStrings.get(i);
							// Matches against the widget's current text, not the constraint, so an
							// entry matches when the whole typed text is its prefix.
							if(adapterString.startsWith(String.valueOf(getText()))) {
								tempList.add(adapterString);
							}
						}
			            filterResults.values = tempList;
			            filterResults.count = tempList.size();
			        }
			        return filterResults;
			    }
			    @Override
			    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					resultList.clear();
					// tempList is copied rather than handed over, because the next filtering pass
					// clears and refills it.
					resultList.addAll(tempList);
			        if(results != null && results.count > 0) {
			            notifyDataSetChanged();
			        } else {
			            notifyDataSetInvalidated();
			        }
			    }
			};
		}
	}
	
}
