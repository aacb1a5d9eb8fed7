/*
 * Lists the register's order options, each pairing an optional subpage fragment class with a
 * string resource for its title. toString turns that resource into localized text, so a constant
 * shows its title wherever it is rendered through toString.
 */
package com.velmeren.UI.Modules.Register;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Shipping.ShippingContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * The order options offered from the shopping cart's options button; an option with a subpage
 * class opens that page in the register's detail container.
 */
public enum SubpageType {
    Shipping(ShippingContainerFragment.class, R.string.register_subpage_shipping),
    Installments(InstallmentsContainerFragment.class, R.string.register_option_installments),
    Tips(TipsContainerFragment.class, R.string.register_option_tips),
    /**
     * A null subpage class marks an option that opens no subpage.
     */
    PreviewReceipt(null, R.string.register_option_preview_receipt),
    PrintCheck(null, R.string.register_option_print_check),
    SplitCheck(null, R.string.register_option_split_check),
    Valutec(null, R.string.register_option_valutec_balance),
    SearchInventory(SearchInventoryContainerFragment.class, R.string.register_subpage_search_inventory),
    ProductEdit(null, R.string.register_option_product_edit);

    /**
     * Null for the options without a subpage, so callers must check it before using it to create a
     * page.
     */
    public final Class<? extends RegisterSubPageFragment> subpageClass;
    public final int titleResId;

    SubpageType(Class<? extends RegisterSubPageFragment> subpageClass, int titleResId) {
        this.subpageClass = subpageClass;
        this.titleResId = titleResId;
    }

    @Override
    public String toString() {
        // The lookup runs on each call, so the text follows the current localization rather than
        // being fixed when the enum loads.
        return LocalizationManager.getString(titleResId);
    }
}
