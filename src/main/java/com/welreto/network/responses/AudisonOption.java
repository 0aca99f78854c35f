/*
 * Gson maps a nested JSON object onto this model, and callers read it through getOptionKey.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of a settings item's "options": {"optionKey": {"value": "1", "label": "On"}}.
 */
public class AudisonOption extends BaseResponse {

	/**
	 * Null when the JSON lacks "optionKey".
	 */
	@SerializedName("optionKey")
	private OptionKey optionKey;

	public OptionKey getOptionKey() {
		return optionKey;
	}

	/**
	 * The value is the key compared with the item's currentValue and sent on save; the label is
	 * the text shown.
	 */
	public static class OptionKey implements Serializable {
		/**
		 * Kept as text even for numeric keys, so comparisons with currentValue are string
		 * comparisons.
		 */
		@SerializedName("value")
		private String value;

		@SerializedName("label")
		private String label;

		public String getValue() {
			return value;
		}

		public String getLabel() {
			return label;
		}
	}
}
