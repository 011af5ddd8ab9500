package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's receipt of a bought SKU; see PurchasingManager. */
public class Receipt {

	public enum ItemType { ENTITLED }

	private final String sku;
	private final ItemType itemType;

	Receipt(String sku, ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}
}
