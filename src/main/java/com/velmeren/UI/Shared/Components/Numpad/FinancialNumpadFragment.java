package com.velmeren.UI.Shared.Components.Numpad;

/**
 * A numpad for money: two fraction digits shown as currency.
 */
public class FinancialNumpadFragment extends NumpadFragment {
    public FinancialNumpadFragment() {
        super();
        setStyle(Style.FINANCIAL);
        setFractionalPartLength(2);
    }
}
