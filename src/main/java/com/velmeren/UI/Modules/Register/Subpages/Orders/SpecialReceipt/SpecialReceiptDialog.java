/*
 * Prints a product's special receipt text through a printable popup. renderAndPrintReceipt builds
 * the dialog and hands the product and copy index to the inner receipt fragment. It then sets
 * print render mode and the target printers and shows the dialog. getPrintableFragment supplies
 * that inner fragment as the content to print.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Prints a product's own receipt (its special receipt text), numbered when several copies go out.
 */
public class SpecialReceiptDialog extends PrintablePopupFragment {
    public static class SpecialReceiptFragment extends PrintableFormFragment {
        private DBProductService mProduct;
        /**
         * Zero hides the copy label; a positive value shows it, e.g. 3 gives #3.
         */
        private int mCopyIndex;
        private View mReceiptView;

        /**
         * Must be called before the view is created, because onCreateView reads the product
         * directly.
         */
        public void setReceipt(DBProductService product, int copyIndex) {
            mProduct = product;
            mCopyIndex = copyIndex;
        }

        @Override
        protected View getPrintableView() {
            return mReceiptView;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_special_receipt, container, false);
            mReceiptView = view.findViewById(R.id.receipt_container);

            TextView titleTextView = view.findViewById(R.id.title_text_view);
            TextView textTextView = view.findViewById(R.id.receipt_text_view);
            TextView copyTextView = view.findViewById(R.id.copy_index_text_view);

            titleTextView.setText(mProduct.name);
            textTextView.setText(mProduct.specialReceiptText);
            copyTextView.setVisibility(mCopyIndex > 0 ? View.VISIBLE : View.GONE);
            copyTextView.setText(String.format("#%d", mCopyIndex));

            return view;
        }
    }

    /**
     * Created along with the dialog, so the factory can configure it before the dialog is shown.
     */
    private final SpecialReceiptFragment mReceiptFragment = new SpecialReceiptFragment();

    public static void renderAndPrintReceipt(DBProductService product, FragmentManager fragmentManager,
                                             HashSet<Printer> printers, int copyIndex) {
        SpecialReceiptDialog dialog = new SpecialReceiptDialog();
        dialog.mReceiptFragment.setReceipt(product, copyIndex);
        dialog.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT));
        // The printer set is copied into a list for the dialog.
        dialog.setPrinters(new ArrayList<>(printers));
        // The tag joins sku and copy index; e.g. sku AB12 with copy 2 gives specialReceipt_AB12_2.
        dialog.show(fragmentManager, String.format("specialReceipt_%s_%d", product.sku, copyIndex));
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mReceiptFragment;
    }
}
