package com.minelix.bitacora.util;

import android.view.View;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Tapping the TextView cycles through the options in map insertion order, showing each option's
 * label.
 */
public class OptionTextViewHelper {
	
	/******************************** CALLBACK INTERFACE ********************************/
	
	public interface Listener {
		void optionTextViewDidChangeOption(TextView optionTextView, Object newOption);
	}
	
	/******************************** GLOBAL VARIABLES ********************************/
	
	LinkedHashMap<Object, String> options;
	TextView textView;
	Listener listener;
	Object selectedOption;
	boolean enabled = true;
	
	/******************************** CONSTRUCTOR ********************************/
	
	public OptionTextViewHelper(TextView optionTextView, LinkedHashMap<Object, String> options, Listener listener) {
		textView = optionTextView;
		this.options = options;
		this.listener = listener;
		optionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOption();
			}
		});
	}
	
	/******************************** METHODS ********************************/
	
	public void selectOption(Object option) {
		selectedOption = option;
		textView.setText(options.get(option));
	}
	
	private void toggleOption() {
		if(enabled) {
			// pick the option after the selected one, wrapping around to the first
			Iterator<Object> iterator = options.keySet().iterator();
			Object nextOption = null;
			while(iterator.hasNext()) {
				Object key = iterator.next();
				if(nextOption == null) {
					nextOption = key;
				}
				// Keys are compared with equals, as the map looks up the label. If selectedOption is
				// the last key or matches none, the first key is chosen, e.g. A,B,C goes C to A.
				if(key.equals(selectedOption) && iterator.hasNext()) {
					nextOption = iterator.next();
				}
			}
			selectOption(nextOption);
			// The listener is only called on a tap, never from selectOption.
			listener.optionTextViewDidChangeOption(textView, selectedOption);
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
