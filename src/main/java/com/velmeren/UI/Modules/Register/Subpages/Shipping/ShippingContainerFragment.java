/*
 * Hosts ShippingFragment inside its own NavigationFragment stack and puts Cancel and Done buttons
 * in its navigation bar. setOrder and setShippingOption pass straight through to the inner
 * fragment. Done checks the order and the form's values. If the order's items have mixed shipping
 * options it first asks whether to update them, then writes the form into the order, closes, and
 * reports the change to the listener. Cancel only closes, with no write.
 */
package com.velmeren.UI.Modules.Register.Subpages.Shipping;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ShippingContainerFragment extends RegisterSubPageFragment {
    //region EventListener interface
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onOrderShippingDidChange(DBOrder order);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
    //endregion

    private final NavigationFragment mShippingNavigation = new NavigationFragment();
    /**
     * Created once with the container, so setOrder and setShippingOption can be called before the
     * view exists and still reach it.
     */
    private final ShippingFragment mShippingFragment = new ShippingFragment();

    public ShippingContainerFragment() {
        super();

        setTitleResId(R.string.ic_local_shipping);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        // The inner fragment keeps its own copy of the order, which its formToModel writes into
        // when Done is applied.
        mShippingFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shipping_container, container, false);

        // Both buttons take their look from theme attributes rather than from the layout.
        FontRobotoMediumGlyphButton cancelBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        Button doneBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        mShippingFragment.getNavigationItem().setTitle(R.string.register_subpage_shipping);
        mShippingFragment.getNavigationItem().setLeftButton(cancelBtn);
        mShippingFragment.getNavigationItem().setRightButton(doneBtn);
        mShippingFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The inner fragment becomes the root of the nested stack without animation. The stack is
        // put into shipping_container through the child fragment manager, so it is tied to this
        // fragment.
        mShippingNavigation.pushFragmentAnimated(mShippingFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.shipping_container, mShippingNavigation)
                .commit();

        return rootView;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The inner fragment lives in a nested stack, so the appear event is passed on to it by
        // hand.
        mShippingFragment.didAppear();
    }

    public void setShippingOption(Shipping.Type type) {
        mShippingFragment.setShippingOption(type);
    }

    //region Event handlers
    private void onDoneClicked() {
        // Nothing happens without an order or when the inner form fails validation; the page stays
        // open.
        DBOrder order = getOrder();
        if (order == null || !mShippingFragment.validateItemValues()) {
            return;
        }

        // formToModel runs first, so the order is already updated when the close and change events
        // reach the listener.
        final Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                mShippingFragment.formToModel();
                notifyListenerOnCloseEvent();
                notifyListenerOfChange();
            }
        };

        // Item updating defaults to on; only the first dialog handler below turns it off.
        mShippingFragment.setShouldUpdateItems(true);

        // If the order has no mixed shipping options, the form is applied right away without
        // asking.
        if (!order.hasItemsWithMixedShippingOptions()) {
            actionRunnable.run();
            return;
        }

        // Both handlers close the dialog and then apply the form. The first turns item updating
        // off before applying, and the second applies with it still on.
        ICAlertDialog.confirm(R.string.app_general_please_confirm,
                R.string.shipping_confirm_update_items_prompt,
                R.string.shipping_confirm_update_items_no,
                R.string.shipping_confirm_update_items_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShippingFragment.setShouldUpdateItems(false);
                        dialog.dismiss();
                        actionRunnable.run();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        actionRunnable.run();
                    }
                }).show();
    }
    //endregion

    private void notifyListenerOfChange() {
        // Sends the order as it stands after formToModel; this is a no-op when no listener is
        // attached.
        if (getListener() != null) {
            getListener().onOrderShippingDidChange(getOrder());
        }
    }
}
