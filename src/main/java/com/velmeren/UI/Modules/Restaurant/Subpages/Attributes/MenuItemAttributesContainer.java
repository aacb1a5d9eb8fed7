/*
 * Builds the page for one order item. A navigation stack holds ProductAttributesFragment with
 * cancel and save buttons. Below it sit an options list for each menu modifier and the delete,
 * duplicate and void buttons. The buttons and the attributes page's own requests go to
 * mAttributesListener, which passes the container itself to the listener set on it. The owner then
 * reads the item and form back through getOrderItem and getAttributesFragment. Choosing a modifier
 * option writes it onto the item's modifier at once, before any save. setOrderItem must be called
 * before the view is created, because showModifierOptions reads the item.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * An order item's attributes page with the options of its menu modifiers; its buttons go to the ItemControlsListener.
 */
public class MenuItemAttributesContainer extends ICFragment {
    /**
     * Each call carries the container, so the receiver can reach the item and the form it holds.
     */
    public interface ItemControlsListener extends ICFragment.EventListener {
        void onSaveButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onDeleteButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onDuplicateButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onVoidButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onViewRecipeButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer, String recipeId);

        void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer,
                                        DBOrderItem originalItem, DBOrderItem duplicatedItem);
    }

    /**
     * The attributes page and its navigation stack are created with the container and reused each
     * time the view is built.
     */
    private final NavigationFragment mAttributesNavigation = new NavigationFragment();
    private final ProductAttributesFragment mAttributesFragment = new ProductAttributesFragment();
    /**
     * The options fragments now added, kept so the next showModifierOptions can remove them.
     */
    private final List<ModifierOptionsFragment> mOptionsFragments = new ArrayList<>();
    private DBOrderItem mOrderItem;

    @Override
    public ItemControlsListener getListener() {
        // The cast assumes the listener set here is an ItemControlsListener; any other type throws
        // ClassCastException on first use.
        return (ItemControlsListener) super.getListener();
    }

    public ProductAttributesFragment getAttributesFragment() {
        return mAttributesFragment;
    }

    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        mAttributesFragment.setOrderItem(orderItem);
        // Once the view exists, the option lists are rebuilt at once; before that, onViewCreated
        // builds them.
        if (getView() != null) {
            showModifierOptions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_item_attributes_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Cancel removes this container from its own fragment manager without calling the
                // listener.
                getFragmentManager().beginTransaction().remove(MenuItemAttributesContainer.this).commit();
            }
        });
        FontRobotoMediumGlyphButton saveButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttributesListener.onSaveButtonClicked(MenuItemAttributesContainer.this);
            }
        });
        // Zero right padding and both buttons go onto the attributes page's navigation bar before
        // the page is pushed.
        mAttributesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mAttributesFragment.getNavigationItem().setLeftButton(cancelButton);
        mAttributesFragment.getNavigationItem().setRightButton(saveButton);

        view.findViewById(R.id.delete_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttributesListener.onDeleteButtonClicked(MenuItemAttributesContainer.this);
            }
        });
        view.findViewById(R.id.duplicate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttributesListener.onDuplicateButtonClicked(MenuItemAttributesContainer.this);
            }
        });
        view.findViewById(R.id.void_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttributesListener.onVoidButtonClicked(MenuItemAttributesContainer.this);
            }
        });

        // The attributes page's save and delete requests go through the same listener as the
        // buttons.
        mAttributesFragment.setListener(mAttributesListener);
        // Pushed without animation as the stack's first page, then the stack is placed into
        // attributes_container.
        mAttributesNavigation.pushFragmentAnimated(mAttributesFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.attributes_container, mAttributesNavigation).commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showModifierOptions();
    }

    /** One options list for each of the item's menu modifiers that has options; the chosen one is kept on the modifier. */
    private void showModifierOptions() {
        // Old lists are removed and new ones added in one transaction, so a rebuild never shows
        // both at once.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (ModifierOptionsFragment optionsFragment : mOptionsFragments) {
            transaction.remove(optionsFragment);
        }
        mOptionsFragments.clear();

        for (final DBOrderItemMenuModifier modifier : mOrderItem.getMenuModifiers()) {
            // A modifier with no option id, or whose option is not found, gets no list.
            DBMenuModifierOption modifierOption = modifier.modifierOptionId == null ? null
                    : DBMenuModifierOption.findById(DBMenuModifierOption.class, modifier.modifierOptionId);
            if (modifierOption == null) {
                continue;
            }

            final ModifierOptionsFragment optionsFragment = new ModifierOptionsFragment();
            optionsFragment.setSelectedOption(modifier.modifierOptionValue);
            optionsFragment.setModifierOption(modifierOption);
            optionsFragment.setListener(new ModifierOptionsFragment.EventListener() {
                @Override
                public void onOptionSelected(String selectedOption) {
                    // The choice is stored on the modifier and the item is told it changed
                    // straight away. The fragment is then given the option again so it redraws
                    // with the new selection.
                    modifier.modifierOptionValue = selectedOption;
                    mOrderItem.onItemChanged();
                    optionsFragment.setSelectedOption(selectedOption);
                    optionsFragment.setModifierOption(modifierOption);
                }
            });
            mOptionsFragments.add(optionsFragment);
            transaction.add(R.id.modifier_options_container, optionsFragment);
        }
        transaction.commit();
    }

    /** The attributes page's requests and the buttons go to the container's listener. */
    private final ProductAttributesFragment.EventListener mAttributesListener = new ProductAttributesFragment.EventListener() {
        @Override
        public void onOrderItemDeleteRequest(DBOrderItem item) {
            // A delete or save request from the attributes page acts like the container's delete
            // or save button.
            onDeleteButtonClicked(MenuItemAttributesContainer.this);
        }

        @Override
        public void onOrderItemSaveRequest(DBOrderItem item) {
            onSaveButtonClicked(MenuItemAttributesContainer.this);
        }

        @Override
        public void onSearchProductInOtherLocations(String sku) {
        }

        @Override
        public void onSaveButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
            // With no listener set on the container, the click is dropped.
            if (getListener() != null) {
                getListener().onSaveButtonClicked(MenuItemAttributesContainer.this);
            }
        }

        @Override
        public void onDeleteButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
            if (getListener() != null) {
                getListener().onDeleteButtonClicked(MenuItemAttributesContainer.this);
            }
        }

        @Override
        public void onDuplicateButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
            if (getListener() != null) {
                getListener().onDuplicateButtonClicked(MenuItemAttributesContainer.this);
            }
        }

        @Override
        public void onVoidButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer) {
            if (getListener() != null) {
                getListener().onVoidButtonClicked(MenuItemAttributesContainer.this);
            }
        }

        @Override
        public void onViewRecipeButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer, String recipeId) {
        }

        @Override
        public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer,
                                               DBOrderItem originalItem, DBOrderItem duplicatedItem) {
        }
    };
}
