/*
 * Hosts a printable form in a popup and, in print render mode, prints it. onCreateView marks the
 * form's print mode from the receipt settings. It then places the form directly in the container
 * when printing, or inside a navigation fragment when only showing it. When printing,
 * onViewCreated posts print(), which renders one bitmap per printer at that printer's width and
 * sends it. Every outcome (success, error or no bitmap) goes through onPrinterDone, which counts
 * down mPendingPrinters on the main thread and dismisses the popup at zero. Settings given after
 * onCreateView do not change the mode already chosen there.
 */
package com.velmeren.UI.Shared.Components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a printable form in a popup, or, in a print render mode, lays the form out at each
 * printer's width, sends the picture to the printers and closes when they are done.
 */
public abstract class PrintablePopupFragment extends PopupFragment {
    /**
     * Width in pixels used when a printer reports no printable width, or one of zero or less.
     */
    private static final int DEFAULT_PRINTABLE_WIDTH = 576;

    /**
     * setReceiptSettings swaps null for a default instance, so isPrintMode can read the render
     * mode without a null check.
     */
    protected ReceiptSettings mSettings = new ReceiptSettings();
    private List<Printer> mPrinters = new ArrayList<>();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Printers not yet finished; print() sets it to the printer count, and only onPrinterDone's
     * main-thread runnable decrements it.
     */
    private int mPendingPrinters;

    protected abstract PrintableFormFragment getPrintableFragment();

    /**
     * Hook called in onCreateView after the loading text is set and before the form fragment is
     * committed, so subclasses can reach views of the inflated popup.
     */
    protected void performAdditionalSetup(View inflatedView) {
    }

    protected int getLoadingTextRes() {
        return R.string.printable_popup_printing;
    }

    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings == null ? new ReceiptSettings() : settings;
    }

    public void setPrinters(List<Printer> printers) {
        mPrinters = printers == null ? new ArrayList<Printer>() : printers;
    }

    protected boolean isPrintMode() {
        return ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_printable, container, false);
        // print() calls getPrintableFragment again and renders that instance, so it needs to
        // return the fragment committed here.
        PrintableFormFragment printableFragment = getPrintableFragment();
        printableFragment.setPrintMode(isPrintMode());

        TextView loadingTextView = (TextView) view.findViewById(R.id.printable_loading_text_view);
        loadingTextView.setText(LocalizationManager.getString(getLoadingTextRes()));
        // The loading text shows only while printing; in display mode it takes no space.
        loadingTextView.setVisibility(isPrintMode() ? View.VISIBLE : View.GONE);

        performAdditionalSetup(view);

        if (isPrintMode()) {
            getChildFragmentManager().beginTransaction().replace(R.id.printable_container, printableFragment).commit();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.printable_container, mNavigationFragment).commit();
            // Pushed without animation, so the form appears at once inside the navigation
            // fragment.
            mNavigationFragment.pushFragmentAnimated(printableFragment, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isPrintMode()) {
            // Printed once the form has been created and filled
            view.post(new Runnable() {
                @Override
                public void run() {
                    print();
                }
            });
        }
    }

    private void print() {
        // With no printers there is nothing to wait for, so the popup closes at once, even if
        // state was already saved.
        if (mPrinters.isEmpty()) {
            dismissAllowingStateLoss();
            return;
        }

        // The counter holds the full count before any printer starts, and onPrinterDone's
        // decrement is posted, so it cannot reach zero while this loop is still sending.
        mPendingPrinters = mPrinters.size();
        for (Printer printer : mPrinters) {
            Integer printableWidth = printer.getPrintableWidth();
            Bitmap bitmap = getPrintableFragment().renderBitmap(
                    printableWidth == null || printableWidth <= 0 ? DEFAULT_PRINTABLE_WIDTH : printableWidth);
            // A form with no view or no height still counts as done, so the popup can still close.
            if (bitmap == null) {
                onPrinterDone();
                continue;
            }

            printer.printImage(bitmap, new Callback<Printer>() {
                @Override
                public void onSuccess(Printer result) {
                    onPrinterDone();
                }

                @Override
                public void onError(Exception exception) {
                    // The error is logged and toasted, but the printer still counts as done, so
                    // one failure does not keep the popup open.
                    LogManager.log(exception);
                    ICAlertDialog.toastError(exception.getMessage());
                    onPrinterDone();
                }
            });
        }
    }

    private void onPrinterDone() {
        // Posting to the main looper runs every decrement and the dismissal on the UI thread,
        // whatever thread the printer callback used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPendingPrinters--;
                // The comparison uses <= so that extra calls after zero still match; isAdded skips
                // the dismissal once the popup is no longer attached.
                if (mPendingPrinters <= 0 && isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }
}
