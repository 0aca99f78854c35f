/*
 * Gson model of one settings category: a label, an ID and a list of items. Each item carries a
 * label, a type, a current value and option objects of the caller's type T, which AudisonSystem
 * supplies when it nests these categories.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AudisonSettings<T> extends BaseResponse {

	@SerializedName("categoryLabel")
	private String categoryLabel;

	@SerializedName("categoryID")
	private String categotyId;

	@SerializedName("items")
	private List<AudisonItem<T>> items;

	public String getCategotyId() {
		return categotyId;
	}

	public String getCategoryLabel() {
		return categoryLabel;
	}

	public List<AudisonItem<T>> getItems() {
		return items;
	}

	/**
	 * Declares its own T, which hides the outer T; the outer items list ties both to the same
	 * type.
	 */
	public class AudisonItem<T> implements Serializable {
		@SerializedName("itemID")
		private String itemId;

		@SerializedName("itemLabel")
		private String itemLabel;

		@SerializedName("type")
		private int type;

		@SerializedName("currentValue")
		private int currentValue;

		@SerializedName("options")
		private List<T> audisonOptionList;

		public String getItemId() {
			return itemId;
		}

		public String getItemLabel() {
			return itemLabel;
		}

		public int getType() {
			return type;
		}

		/**
		 * type and currentValue can be overwritten after parsing, while the other fields stay as
		 * Gson read them.
		 */
		public void setType(int type) {
			this.type = type;
		}

		public List<T> getAudisonOptionList() {
			return audisonOptionList;
		}

		public int getCurrentValue() {
			return currentValue;
		}

		public void setCurrentValue(int currentValue) {
			this.currentValue = currentValue;
		}
	}
}
