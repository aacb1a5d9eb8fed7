package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class MenuItemAttributesContainer extends ICFragment {
    public interface ItemControlsListener extends ICFragment.EventListener {
        void onSaveButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onDeleteButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onDuplicateButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onVoidButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer);

        void onViewRecipeButtonClicked(MenuItemAttributesContainer menuItemAttributesContainer, String recipeId);

        void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer,
                                        DBOrderItem originalItem, DBOrderItem duplicatedItem);
    }
}
