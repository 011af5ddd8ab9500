package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's purchase-updates position; see PurchasingManager. */
public enum Offset {
	BEGINNING
}
