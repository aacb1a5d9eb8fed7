/*
 * Base for self-ordering product detail screens: it binds one order item to a form with a quantity
 * picker, a running total and an add or apply button, while subclasses supply the layout and keep
 * any extra item state. setOrderItem and onViewCreated both call modelToForm, which fills the form
 * only once the view, the item, its order and its product are all present. Each quantity edit is
 * written back into the item through invalidateTotal, so the item changes live. Closing restores
 * the quantity captured at bind time, and add-to-cart hands this fragment to the listener, which
 * can read the item through formToModel.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class BaseProductDetailsFragment extends FormFragment implements View.OnClickListener {
    protected DBOrder mOrder;
    protected DBOrderItem mOrderItem;
    protected DBProductService mProductService;

    private Button mCloseButton;
    private TextView mProductNameTextView;
    private QuantityFormItem mProductQuantityItem;
    private TextView mTotalTextView;
    private Button mAddToCartButton;

    private View mProductImageContainer;
    private NetworkImageView mProductImageView;
    private TextView mImageOverlay;

    /**
     * Quantity the item had when it was last bound; resetItemState writes it back, because edits
     * are applied to the item as they happen.
     */
    private double mOriginalQuantity;

    //region Lifecycle

    public void setOrder(DBOrder order){
        mOrder = order;
    }

    public void setOrderItem(DBOrderItem orderItem){
        mOrderItem = orderItem;
        // Order and product are derived from the item, so a null item clears both and modelToForm
        // then does nothing.
        mOrder = mOrderItem != null ? mOrderItem.getOrder() : null;
        mProductService = mOrderItem != null ? mOrderItem.getProductService() : null;
        modelToForm();
    }

    protected abstract int getLayoutId();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(getLayoutId(), container, false);

        mCloseButton = view.findViewById(R.id.close_button);
        mProductNameTextView = view.findViewById(R.id.product_name);
        mProductQuantityItem = view.findViewById(R.id.product_quantity);
        mTotalTextView = view.findViewById(R.id.product_total);
        mAddToCartButton = view.findViewById(R.id.add_to_cart_button);

        mProductImageContainer = view.findViewById(R.id.product_image_container);
        mProductImageView = view.findViewById(R.id.product_image_view);
        mImageOverlay = view.findViewById(R.id.image_text_overlay);

        mCloseButton.setOnClickListener(this);
        mAddToCartButton.setOnClickListener(this);

        // Quantity 1 is the picker's lower bound.
        mProductQuantityItem.setMinValue(1);
        mProductQuantityItem.setFragmentManager(getFragmentManager());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        modelToForm();
    }

    protected boolean modelToForm(){
        // Returns false and changes nothing when called before the view exists or before an item
        // is set; since setOrderItem and onViewCreated both call this, whichever runs last fills
        // the form.
        if (getView() == null || mOrder == null || mOrderItem == null || mProductService == null){
            return false;
        }

        // Subclasses snapshot their own item state here, before the form is filled from the model.
        saveItemState();

        // An item already in the order is being edited, so the button reads Apply rather than Add
        // to cart.
        String buttonText = mOrder.getItems().contains(mOrderItem) ?
                LocalizationManager.getString(R.string.app_general_apply) :
                LocalizationManager.getString(R.string.check_in_add_to_cart);

        mAddToCartButton.setText(buttonText);

        String name = String.format("%s/%s", mOrderItem.getDisplayName(), Money.formatCurrency(mOrderItem.price));
        mProductNameTextView.setText(name);

        // Example: an item is bound with quantity 2, the user raises it to 4 and then closes;
        // resetItemState puts 2 back into the item.
        mOriginalQuantity = mOrderItem.quantity;
        mProductQuantityItem.setValue(mOrderItem.quantity);

        invalidateTotal();

        return true;
    }

    protected void showProductImage(DBProductService product) {
        mProductImageContainer.setVisibility(View.VISIBLE);
        // Clears any image from an earlier product before the new URL is chosen.
        mProductImageView.setImageUrl(null, null);

        // The e-commerce image takes precedence and the plain image URL is the fallback; with
        // neither, the image view is hidden and the product name is shown as overlay text.
        String imageUrl = product.ecommerceImageUrl != null ? product.ecommerceImageUrl : product.imageUrl;

        if (imageUrl != null) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();

            mProductImageView.setImageUrl(imageUrl, imageLoader);
            mProductImageView.setVisibility(View.VISIBLE);
            mImageOverlay.setText(null);
        } else {
            mProductImageView.setVisibility(View.GONE);
            mImageOverlay.setText(product.name);
        }
    }

    public void invalidateTotal() {
        if (mOrderItem== null) {
            return;
        }

        // Copies the picker value into the item first, so the recalculated total reflects the
        // current edit.
        invalidateItemState();

        mOrderItem.recalculateTotal(true);
        mTotalTextView.setText(
                String.format("%s%s", LocalizationManager.getString(R.string.self_ordering_order_total), Money.formatCurrency(mOrderItem.getVisibleTotal()))
        );
    }

    //endregion


    //region Data processing

    protected void invalidateItemState(){
        mOrderItem.quantity = mProductQuantityItem.getValue();
    }

    protected abstract void saveItemState();

    protected void resetItemState(){
        mOrderItem.quantity = mOriginalQuantity;
        mOrderItem.recalculateTotal();
    }

    public DBOrderItem formToModel() {
        mOrderItem.quantity = mProductQuantityItem.getValue();
        return mOrderItem;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object formValue) {
        invalidateTotal();
    }

    //endregion


    //region Interfaces

    public interface EventListener extends ICFragment.EventListener {
        void onCloseButtonClick();
        void onAddToCart(BaseProductDetailsFragment productDetailsFragment);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void onClick(View view) {
        EventListener listener = getListener();
        // Without a listener, clicks are ignored, including the rollback on close.
        if (listener == null) {
            return;
        }

        if (view == mCloseButton) {
            listener.onCloseButtonClick();
            // Runs after the listener is notified, then rolls the item back to the quantity
            // captured in modelToForm.
            resetItemState();
        }
        if (view == mAddToCartButton) {
            listener.onAddToCart(this);
        }
    }

    //endregion
}
