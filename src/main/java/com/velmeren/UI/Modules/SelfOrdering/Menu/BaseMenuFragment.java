/*
 * Base class for the self ordering menu screen. Its header shows the item count, the order total
 * and the company logo. Search edits go to the subclass through onSearchChanged, and a chosen
 * product opens an item details popup built with the subclass's product details fragment. One
 * DBOrder is shared by reference with the lazily created shopping cart child fragment and with the
 * popups, and each change to the order is followed by invalidateView, which redraws the header,
 * the related product suggestions and the cart. The order must be supplied through setOrder or
 * initWithNewOrder before products are picked.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.RelatedProductInfo;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public abstract class BaseMenuFragment extends ICFragment implements
        SelfOrderingShoppingCartFragment.EventListener, DiscountPopupFragment.EventListener {

    /**
     * startOver is called from the start over button, and onCheckOut is forwarded from the
     * shopping cart.
     */
    public interface EventListener extends ICFragment.EventListener {
        void startOver();

        void onProductSelected(DBProductService productService);

        void onCheckOut(DBOrder order);
    }

    /**
     * Related product suggestions gathered from items added to the order. A suggestion is removed
     * when it is picked, and the whole list is cleared only by onClearOrder.
     */
    private List<RelatedProductInfo> mRelatedProducts = new ArrayList<>();

    private View mStartOverButton;
    private NetworkImageView mLogoImageView;
    private TextView mItemsCountTextView;
    private TextView mTotalTextView;
    private View mCartIconView;
    private ClearableEditText mSearchEditText;
    private MaterialGlyphButton mExpandOrderButton;
    private View mExpandCartLayout;
    private RecyclerView mRelatedProductsRecyclerView;
    private View mRelatedProductsContainer;

    private View mShoppingCartContainer;
    private SelfOrderingShoppingCartFragment mShoppingCartFragment;

    /**
     * The order being built. The cart fragment holds the same reference, so initWithNewOrder must
     * also repoint the cart.
     */
    private DBOrder mOrder;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_menu, container, false);

        mItemsCountTextView = rootView.findViewById(R.id.order_items_count_text_view);
        mCartIconView = rootView.findViewById(R.id.cart_icon);
        mTotalTextView = rootView.findViewById(R.id.total_sum_text_view);
        mSearchEditText = rootView.findViewById(R.id.search_edit_text);
        mStartOverButton = rootView.findViewById(R.id.start_over_button);
        mLogoImageView =  rootView.findViewById(R.id.logo_image_view);
        mExpandOrderButton = rootView.findViewById(R.id.expand_order_button);
        mExpandCartLayout = rootView.findViewById(R.id.order_items_count_container);

        mRelatedProductsContainer = rootView.findViewById(R.id.related_products_container);
        mRelatedProductsRecyclerView = rootView.findViewById(R.id.related_products_recycler_view);

        mShoppingCartContainer = rootView.findViewById(R.id.shopping_cart_container);

        mRelatedProductsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mStartOverButton.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().startOver();
            }
        });

        mExpandCartLayout.setOnClickListener(v -> {
            toggleShoppingCart();
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only afterTextChanged forwards the text, so the subclass gets the full phrase after
            // every edit, including an empty string when the field is cleared.
            @Override
            public void afterTextChanged(Editable s) {
                onSearchChanged(s.toString());
            }
        });

        // This draws the header now only if setOrder was called before the view was created,
        // because invalidateView returns early without an order.
        invalidateView();

        loadImageLogo();

        return rootView;
    }

    /**
     * Hides or shows the cart depending on its current visibility and flips the arrow icon to
     * match. The cart fragment is created and wired to the current order only the first time it is
     * shown.
     */
    private void toggleShoppingCart() {
        boolean isCartVisible = mShoppingCartContainer.getVisibility() == View.VISIBLE;
        if(isCartVisible) {
            mShoppingCartContainer.setVisibility(View.GONE);
            mExpandOrderButton.setIcon(R.string.ic_expand_more);
        } else {
            mShoppingCartContainer.setVisibility(View.VISIBLE);
            mExpandOrderButton.setIcon(R.string.ic_expand_less);

            if(mShoppingCartFragment == null) {
                mShoppingCartFragment = new SelfOrderingShoppingCartFragment();
                mShoppingCartFragment.setOrder(mOrder);
                mShoppingCartFragment.setListener(this);
            }

            // Each time the cart is shown, a replace is committed and a back stack entry is added.
            getChildFragmentManager().beginTransaction().replace(R.id.shopping_cart_container, mShoppingCartFragment).addToBackStack(null).commit();
        }
    }

    private void loadImageLogo() {
        DBCompany company = DBCompany.currentCompany();
        // The old bitmap is cleared first, so no stale logo stays when the company has no image
        // URL.
        mLogoImageView.setImageBitmap(null);

        ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
        if(company != null && company.imageUrl != null) {
            // The Volley image listener uses 0 for both the default and the error resource, so no
            // placeholder image is set. The URL is then also given to the NetworkImageView.
            imageLoader.get(company.imageUrl, ImageLoader.getImageListener(mLogoImageView, 0, 0));
            mLogoImageView.setImageUrl(company.imageUrl, imageLoader);
        }
    }

    /**
     * Pops the view to 120% scale and then animates it back to 100% when the first animation ends.
     */
    private void animateScaleView(View view) {
        view.animate().scaleX(1.2f).scaleY(1.2f).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f);
            }
        });
    }

    private void invalidateView() {
        // Returns early until the views are bound and an order exists, so it is safe to call from
        // either setOrder timing.
        if (mItemsCountTextView == null || mOrder == null) {
            return;
        }

        int itemsCount = mOrder.getItemsAbsCount();

        String totalText = LocalizationManager.getString(R.string.payment_dialog_title, Money.formatCurrency(mOrder.getTotal()));
        String itemsText = LocalizationManager.getQuantityString(R.plurals.items, itemsCount);
        // Formats the count and the plural word, for example 3 becomes "3 " followed by the plural
        // form for 3. Locale.US keeps the digits in ASCII.
        String itemsCountText = String.format(Locale.US, "%d %s", itemsCount, itemsText);

        String prevItemsCountText = mItemsCountTextView.getText().toString();
        // Animates only when a previous text existed and it changed. For example, "2 items" to "3
        // items" pops the counter and the cart icon, while the first fill does not.
        if(!TextUtils.isEmpty(prevItemsCountText) && !Objects.equals(prevItemsCountText, itemsCountText)) {
            animateScaleView(mItemsCountTextView);
            animateScaleView(mCartIconView);
        }

        mItemsCountTextView.setText(itemsCountText);
        mTotalTextView.setText(totalText);

        if(mRelatedProducts.isEmpty()) {
            mRelatedProductsContainer.setVisibility(View.GONE);
        } else {
            mRelatedProductsContainer.setVisibility(View.VISIBLE);
        }

        // A new adapter is built on each refresh instead of notifying the old one of changes.
        mRelatedProductsRecyclerView.setAdapter(new RelatedProductsAdapter(getActivity(), mRelatedProducts));

        if(mShoppingCartFragment != null) {
            mShoppingCartFragment.invalidateView();
        }
    }

    /**
     * Closes the cart if it is open, then opens a details popup. A kit opens one popup per kit
     * product, each creating its own order item.
     */
    protected void onProductServiceSelected(DBProductService productService) {
        if(mShoppingCartContainer.getVisibility() == View.VISIBLE) {
            onCloseShoppingCart();
        }

        if(!productService.isKit) {
            showProductPopup(productService);
        } else {
            for(DBProductService service : productService.getKitProducts()) {
                showProductPopup(service);
            }
        }
    }

    /**
     * A method that must be implemented by subclasses
     * @return An instance of a product details fragment
     */
    protected abstract BaseProductDetailsFragment createProductDetailsFragment();

    /**
     * Creates the order item with mOrder.addProductService before the popup opens. If this throws,
     * the stack trace is printed and no popup is shown.
     */
    protected void showProductPopup(DBProductService productService) {
        try {
            DBOrderItem newOrderItem = mOrder.addProductService(productService, false);
            showProductPopup(newOrderItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used both for new items and for existing items clicked in the cart.
     */
    protected void showProductPopup(DBOrderItem orderItem) {
        SelfOrderingItemDetailsPopup popup = new SelfOrderingItemDetailsPopup();
        popup.setProductDetailsFragment(createProductDetailsFragment());
        popup.setOrderItem(orderItem);
        popup.setListener(new SelfOrderingItemDetailsPopup.EventListener() {
            @Override
            public void onAddItemToCart(DBOrderItem orderItem) {
                try {
                    // The contains check keeps an item that is being edited from the cart from
                    // being added a second time.
                    if(!mOrder.getItems().contains(orderItem)) {
                        mOrder.addItem(orderItem);
                    }

                    // Suggestions are refreshed from the item's product, then the order is
                    // notified of the change, then the view is redrawn.
                    invalidateRelatedProducts(orderItem.getProductService());
                    mOrder.onOrderChanged();
                    invalidateView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        popup.show(getChildFragmentManager(), String.format(Locale.US,
                "Self ordering popup for product: %s", orderItem.name));
    }

    /**
     * A method to be implemented by subclasses to handle a search phrase change
     * @param searchPhrase A new search phrase
     */
    protected abstract void onSearchChanged(String searchPhrase);

    /**
     * Loads non-deleted DBRelatedProduct rows whose productId1 is this product. It skips rows
     * whose productId2 is already in the order or has no matching product, and adds the remaining
     * rows to the suggestions.
     */
    private void invalidateRelatedProducts(DBProductService productService) {
        if(productService == null) {
            return;
        }

        List<DBRelatedProduct> products = new Select().from(DBRelatedProduct.class)
                .where("isDeleted = 0")
                .and("productId1 = ?", productService.id)
                .execute();

        for(DBRelatedProduct relatedProduct : products) {
            if(orderContainsProduct(mOrder, relatedProduct.productId2)) {
                continue;
            }

            DBProductService service = SyncableEntity.findById(DBProductService.class, relatedProduct.productId2);
            if(service != null) {
                // A missing image URL or price on the loaded row is filled in from the related
                // product itself, and the image is converted through convertToLargeImageUrl.
                if(TextUtils.isEmpty(relatedProduct.imageUrl)) {
                    String imageUrl = LocalizationManager.convertToLargeImageUrl(service.imageUrl);
                    relatedProduct.imageUrl = imageUrl;
                }

                if(relatedProduct.price == null) {
                    relatedProduct.price = service.price;
                }

                RelatedProductInfo relatedProductInfo = new RelatedProductInfo(relatedProduct);
                relatedProductInfo.setProductTitle(service.name);

                // Duplicates are found through RelatedProductInfo equality, so adding the same
                // product twice does not repeat a suggestion.
                if(!mRelatedProducts.contains(relatedProductInfo)) {
                    mRelatedProducts.add(relatedProductInfo);
                }
            }
        }
    }

    /**
     * Linear scan of the order's items. Items with a null productId never match, and
     * productId.equals compares against the boxed int.
     */
    private boolean orderContainsProduct(DBOrder order, int productId) {
        for(DBOrderItem orderItem : order.getItems()) {
            if(orderItem.productId != null && orderItem.productId.equals(productId)) {
                return true;
            }
        }

        return false;
    }

    private void onRelatedProductSelected(RelatedProductInfo relatedProduct) {
        // The suggestion is removed first, so it disappears even when its product can no longer be
        // found.
        mRelatedProducts.remove(relatedProduct);

        DBProductService productService = SyncableEntity.findById(DBProductService.class, relatedProduct.getProductId());
        if(productService == null) {
            return;
        }

        try {
            // A picked suggestion goes straight into the order without a details popup. Its own
            // related products are then added to the suggestions.
            mOrder.addProductService(productService, true);
            invalidateRelatedProducts(productService);
            invalidateView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class RelatedProductsAdapter extends BaseMenuItemsAdapter<RelatedProductsAdapter.ViewHolder, RelatedProductInfo> {

        RelatedProductsAdapter(Context context, List<RelatedProductInfo> items) {
            super(context, items);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_so_related_product, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RelatedProductInfo relatedProduct = mItems.get(position);

            holder.bindTitleAndImage(relatedProduct.getProductTitle(), relatedProduct.getImageUrl());

            // The layout may lack a price view, so the price is set only when one is found.
            if(holder.priceTextView != null) {
                holder.priceTextView.setText(relatedProduct.getProductPrice());
            }

            // Only a tap on the image selects the suggestion.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRelatedProductSelected(relatedProduct);
                }
            });
        }

        public class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {

            public final TextView priceTextView;

            public ViewHolder(View itemView) {
                super(itemView);

                priceTextView = itemView.findViewById(R.id.priceTextView);
            }
        }
    }

    @Override
    public void onCloseShoppingCart() {
        toggleShoppingCart();
    }

    @Override
    public void onClearOrder() {
        if(mOrder == null) {
            return;
        }

        // The order type is saved before the order is replaced and restored onto the new order
        // afterwards. Suggestions are reset along with the order.
        DBOrderType orderType = mOrder.getOrderType();

        initWithNewOrder();
        mOrder.setOrderType(orderType);
        mRelatedProducts.clear();

        invalidateView();
    }

    @Override
    public void onDeleteOrderItem(DBOrderItem orderItem) {
        mOrder.removeItem(orderItem);
        invalidateView();
    }

    @Override
    public void onClickOrderItem(DBOrderItem orderItem) {
        showProductPopup(orderItem);
    }

    @Override
    public void onCheckOut(DBOrder order) {
        if(getListener() != null) {
            getListener().onCheckOut(order);
        }
    }

    @Override
    public void onDiscountsChanged(boolean isPromo) {
    }

    @Override
    public void onShowDiscounts() {
        // Opens the discount popup with selection disabled, pre-filled with the discounts already
        // applied to the order.
        DiscountPopupFragment discountPopupFragment = new DiscountPopupFragment();
        discountPopupFragment.disableDiscountSelection();
        discountPopupFragment.setListener(this);
        discountPopupFragment.setOrder(mOrder);
        discountPopupFragment.setSelectedDiscounts(mOrder.getAppliedDiscounts());
        discountPopupFragment.show(getChildFragmentManager(), DiscountPopupFragment.class.getName());
    }

    @Override
    public void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> itemDiscounts) {
        if(mOrder == null) {
            return;
        }

        // Item-level discount lists are stored on each item before the order-level discounts are
        // applied, and a null map skips that step.
        if(itemDiscounts != null) {
            for(DBOrderItem orderItem : itemDiscounts.keySet()) {
                orderItem.setItemLevelDiscountsToApply(itemDiscounts.get(orderItem));
            }
        }

        mOrder.applyDiscounts(discounts);
        invalidateView();
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Replaces the order with a new one, assigns the guest customer if one exists and repoints the
     * cart. It does not redraw the view itself.
     */
    public void initWithNewOrder() {
        mOrder = new DBOrder();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if(guestCustomer != null) {
            mOrder.setCustomer(guestCustomer);
        }

        if(mShoppingCartFragment != null) {
            mShoppingCartFragment.setOrder(mOrder);
        }
    }

    public void setOrderType(DBOrderType orderType) {
        // Ignored when no order exists yet, so it must follow setOrder or initWithNewOrder.
        if(mOrder == null) {
            return;
        }

        mOrder.setOrderType(orderType);
    }
}
