package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's item data answer; see PurchasingManager, which never sends one. */
public class ItemDataResponse {
}
