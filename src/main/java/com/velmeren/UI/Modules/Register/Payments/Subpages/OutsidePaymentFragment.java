package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

/**
 * A card payment taken on a terminal the app does not drive: only the amount is recorded.
 */
public class OutsidePaymentFragment extends BaseProcessingPaymentFragment {
}
