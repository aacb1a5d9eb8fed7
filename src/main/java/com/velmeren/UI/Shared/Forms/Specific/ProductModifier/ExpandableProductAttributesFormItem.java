/*
 * Edits a product's attributes as one string of "Name: value" pairs. setProductService builds the
 * ordered attribute map from the product's attribute names, with one text field per attribute.
 * setValue parses a stored string into that map, and each field's watcher writes its sanitized
 * text back and recomposes the string. Clicking the title row expands or collapses the fields and
 * reports the start or end of editing to the listener.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of a product (its comma-separated attribute names), each given a value in its
 * own field once the row is expanded. The value reads "Name: value, Name: value" and leaves out
 * empty ones; with required attributes every one needs a value.
 */
public class ExpandableProductAttributesFormItem extends TitleValueFormItem<String> implements View.OnClickListener {
    private static final String PAIR_SEPARATOR = ", ";
    private static final String NAME_SEPARATOR = ": ";

    private TextView mValueTextView;
    private ViewGroup mAttributesContainer;
    private MaterialGlyphView mAccessoryView;
    private boolean mExpanded;
    private DBProductService mProductService;
    /**
     * Insertion-ordered, so the rows and the composed value follow the order of the product's
     * attribute names.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public ExpandableProductAttributesFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_expandable_product_attributes;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mAttributesContainer = (ViewGroup) findViewById(R.id.attributes_container);
        mAccessoryView = (MaterialGlyphView) findViewById(R.id.accessoryView);
        findViewById(R.id.title_value_container).setOnClickListener(this);
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        mAttributes.clear();
        if (productService != null && !TextUtils.isEmpty(productService.attributeNames)) {
            // Names are trimmed, blank ones are skipped, and a repeated name keeps a single entry.
            for (String name : productService.attributeNames.split(",")) {
                if (!TextUtils.isEmpty(name.trim())) mAttributes.put(name.trim(), "");
            }
        }
        rebuildFields();
        // Clears the value without notifying listeners; every map value is empty at this point.
        setValue(null, false, true, false);
    }

    @Override
    public void setValue(String value) {
        // Every attribute is reset first, so an attribute absent from the string ends up empty.
        for (String name : mAttributes.keySet()) {
            mAttributes.put(name, "");
        }
        if (!TextUtils.isEmpty(value)) {
            for (String pair : value.split(PAIR_SEPARATOR)) {
                // Searches for ":" alone, so a pair like "Size:L" without the space after the
                // colon still parses.
                int separator = pair.indexOf(NAME_SEPARATOR.trim());
                // Skips pairs with no colon or with nothing before it.
                if (separator <= 0) continue;
                String name = pair.substring(0, separator).trim();
                // Names the product doesn't have are dropped.
                if (mAttributes.containsKey(name)) {
                    mAttributes.put(name, pair.substring(separator + 1).trim());
                }
            }
        }
        rebuildFields();
        // Stores the recomposed string, not the given one; for example, "Size: L, Weight: 2" with
        // only Size defined is stored as "Size: L".
        super.setValue(composeValue());
    }

    private String composeValue() {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            if (!TextUtils.isEmpty(attribute.getValue())) {
                pairs.add(attribute.getKey() + NAME_SEPARATOR + attribute.getValue());
            }
        }
        // Null, not an empty string, when no attribute has a value.
        return pairs.isEmpty() ? null : TextUtils.join(PAIR_SEPARATOR, pairs);
    }

    @Override
    public boolean validateValue() {
        if (!super.validateValue()) return false;
        // Without a product, or when the product has no required attributes, any value passes.
        if (mProductService == null || !mProductService.hasRequiredAttributes()) return true;
        for (String attributeValue : mAttributes.values()) {
            if (TextUtils.isEmpty(attributeValue)) return false;
        }
        return true;
    }

    private void rebuildFields() {
        if (mAttributesContainer == null) return;

        // All rows are rebuilt from the map each time, so the fields always match mAttributes.
        mAttributesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            View row = inflater.inflate(R.layout.item_product_attribute, mAttributesContainer, false);
            ((TextView) row.findViewById(R.id.attribute_name)).setText(attribute.getKey());
            EditText valueEditText = (EditText) row.findViewById(R.id.attribute_value);
            // The text is set before the watcher is attached, so filling the field doesn't write
            // back into the map.
            valueEditText.setText(attribute.getValue());
            valueEditText.setEnabled(isInEditableState());
            valueEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The separators of the value can't be part of an attribute value
                    mAttributes.put(attribute.getKey(), s.toString().replace(",", " ").replace(":", " ").trim());
                    // Calls the parent setValue directly, skipping this class's override, which
                    // would rebuild every row and replace the field being typed in.
                    ExpandableProductAttributesFormItem.super.setValue(composeValue());
                }
            });
            mAttributesContainer.addView(row);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        if (mValueTextView == null) return;

        mValueTextView.setText(getValue());
        // The fields show only while expanded.
        mAttributesContainer.setVisibility(mExpanded ? VISIBLE : GONE);
        // Rows aren't rebuilt here; they are only enabled or disabled to match the editable state.
        for (int i = 0; i < mAttributesContainer.getChildCount(); i++) {
            mAttributesContainer.getChildAt(i).findViewById(R.id.attribute_value).setEnabled(isInEditableState());
        }
        mAccessoryView.setText(mExpanded ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right);
    }

    @Override
    public void onClick(View view) {
        // Expanding reports the start of editing and collapsing reports its end.
        mExpanded = !mExpanded;
        invalidateView();
        if (mExpanded) {
            notifyListenerOfStartEditing();
        } else {
            notifyListenerOfEndEditing();
        }
    }
}
