package com.velmeren.UI.Modules.Register.Payments.Subpages;

/**
 * A card payment on the eMoney terminal of the company's merchant account.
 */
public class EMoneyPaymentFragment extends PinPadPaymentFragment {
}
