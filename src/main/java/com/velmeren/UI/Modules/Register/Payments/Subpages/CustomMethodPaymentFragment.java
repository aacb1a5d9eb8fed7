package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

/**
 * A payment with one of the company's own tenders; the method's id is kept by the payment.
 */
public class CustomMethodPaymentFragment extends BaseProcessingPaymentFragment {
}
