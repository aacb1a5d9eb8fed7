/*
 * Stores cart restrictions as discount rows whose automation settings limit item quantities in an
 * order. getRestrictionSettings builds a settings object from the stored settings JSON only for
 * the quantity restriction type. Any other type gets null, and the description then falls back to
 * the name. applyCartRestrictions first runs the inherited discount applicability check with the
 * Apply decision. It then gathers the affected items that break the limit under the condition
 * check mode and passes them to order.applyRestriction.
 */
package com.velmeren.DB.Models;

import android.util.SparseArray;

import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the DBDiscount table with its parent class, and rows are told apart by role, which
 * getCartRestrictions filters on.
 */
@Table(name = "DBDiscount", id = "_id")
public class DBCartRestriction extends DBDiscount {
    public static List<DBCartRestriction> getCartRestrictions() {
        return getDiscountsQuery(Role.CartRestriction, DBCartRestriction.class).execute();
    }

    /**
     * Falls back to the plain name when no settings object can be built, for example when
     * automation is disabled or the type is not a quantity restriction.
     */
    public String getDescription(List<DBOrderItem> orderItems) {
        RestrictionSettingsBase settings = this.getRestrictionSettings();
        if (settings != null) {
            return settings.getDescription(orderItems);
        }
        return this.getName();
    }

    public RestrictionSettingsBase getRestrictionSettings() {
        // Every automation value from CartRestriction upward counts as a restriction type, and
        // lower values give null. Each call parses the settings again and returns a new object.
        if (this.isAutomationEnabled && this.automationType >= AutomationType.CartRestriction.getValue()) {
            // Only QuantityRestriction has a case, so any other restriction type falls through to
            // null.
            switch (AutomationType.fromValue(this.automationType)) {
                case QuantityRestriction:
                    return new QuantityRestrictionSettings(this, this.automationSettings);
            }
        }
        return null;
    }

    public static class RestrictionSettingsBase extends AutomationSettingsBase {
        public RestrictionSettingsBase(DBDiscount discount, String settings) {
            super(discount, settings);
        }

        /**
         * If this returns false, the restriction's conditions do not match the order, and
         * subclasses skip checking items.
         */
        public boolean applyCartRestrictions(DBOrder order) {
            return tryToApplyDiscount(order, DBOrder.DiscountApplyDecision.Apply);
        }

        public String getDescription(List<DBOrderItem> orderItems) {
            return discount.getName();
        }
    }

    public static class QuantityRestrictionSettings extends RestrictionSettingsBase {
        public Integer maxQuantity;

        public QuantityRestrictionSettings(DBDiscount discount, String settings) {
            super(discount, settings);

            try {
                JSONObject data = new JSONObject(settings);

                // optInt gives 0 for a missing or non-numeric key, and the check below turns 0
                // into 1, so a missing key, bad JSON and an explicit zero all mean a limit of 1.
                maxQuantity = data.optInt("maxQuantity");
            } catch (JSONException ex) {
                maxQuantity = 1;
            }

            if (maxQuantity == 0) {
                maxQuantity = 1;
            }
        }

        @Override
        public String getDescription(List<DBOrderItem> orderItems) {
            // Puts each item on its own line as "- name (sku)", for example "- Shirt (SH1)" then
            // "- Hat (HT2)".
            String orderItemsDescriptions = ListHelper.join(orderItems, "\n", new ListHelper.ItemDelegate<DBOrderItem, Object>() {
                @Override
                public Object getItem(DBOrderItem item) {
                    return String.format("- %s (%s)", item.name, item.sku);
                }
            });
            // The localized format receives, in order, the restriction name, the limit and the
            // item list.
            return String.format(LocalizationManager.getString(R.string.quantity_cart_restriction_description_format),
                    discount.getName(), maxQuantity, orderItemsDescriptions);
        }

        @Override
        public boolean applyCartRestrictions(DBOrder order) {
            boolean isApplicable = super.applyCartRestrictions(order);
            if (!isApplicable) {
                return isApplicable;
            }

            List<DBOrderItem> orderItems = getAffectedItems(order);
            List<DBOrderItem> problemItems = new ArrayList<>();
            switch (conditionCheckMode) {
                // Each line is compared on its own, so with a limit of 2, lines of 3 and 1 flag
                // only the first.
                case PerLineItem: {
                    for (DBOrderItem item : orderItems) {
                        if (item.quantity > maxQuantity) {
                            problemItems.add(item);
                        }
                    }

                    break;
                }
                // Keeps a running total per productId in list order, so a product's lines are
                // flagged from the one that pushes its total past the limit. With a limit of 2 and
                // lines of 1 and 2, the totals are 1 then 3, and only the second line is flagged.
                case PerProduct: {
                    SparseArray<Double> productQuantities = new SparseArray<>();
                    for (DBOrderItem item : orderItems) {
                        Double productQuantity = Money.add(productQuantities.get(item.productId, 0.0), item.quantity);
                        if (productQuantity > maxQuantity) {
                            problemItems.add(item);
                        }

                        // append overwrites the product's earlier running total with the new one.
                        productQuantities.append(item.productId, productQuantity);
                    }

                    break;
                }
                // One running sum covers all affected items whatever their product. With a limit
                // of 3 and quantities 2, 2, 1, the sums are 2, 4, 5, so the second and third items
                // are flagged.
                case Aggregated: {
                    Double aggregatedQuantity = 0.0;
                    for (DBOrderItem item : orderItems) {
                        aggregatedQuantity = Money.add(aggregatedQuantity, item.quantity);
                        if (aggregatedQuantity > maxQuantity) {
                            problemItems.add(item);
                        }
                    }

                    break;
                }
            }

            // The result is true only when at least one item broke the limit, and passing the base
            // check is not enough. A mode outside these three cases leaves the list empty, which
            // gives false.
            isApplicable = !problemItems.isEmpty();
            // The settings hold only a DBDiscount reference, and applyRestriction needs the
            // cart-restriction type.
            if (isApplicable && discount instanceof DBCartRestriction) {
                order.applyRestriction((DBCartRestriction)discount, problemItems);
            }

            return isApplicable;
        }
    }
}
