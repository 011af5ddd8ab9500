package com.telrozo.PVRShell;

/** Stand-in for the Market billing service's constants; see BillingService. */
public class Consts {

	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
