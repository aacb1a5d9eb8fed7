/*
 * Shows the choices of one modifier option as a single-choice list that starts with a localized
 * "none" row, and reports each tap to the listener as the chosen string, or null for "none".
 * setModifierOption and onViewCreated both call invalidateView, which builds the list only once
 * both a view and an option exist, so the two may come in either order. setSelectedOption only
 * stores the value that the adapter marks with the accent color and check mark; it does not
 * rebuild the list, so it takes effect on the next build or row bind.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModifierOptionsFragment extends ICFragment {

    /**
     * Receives the tapped choice; null means the "none" row was picked.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(String selectedOption);
    }

    @Override
    public ModifierOptionsFragment.EventListener getListener() {
        return (ModifierOptionsFragment.EventListener) super.getListener();
    }

    private DBMenuModifierOption mModifierOption;
    private ListView mModifierOptionsListView;
    /**
     * Compared by string equality with each row's text; null marks no row as selected.
     */
    private String mSelectedOption;

    public void setSelectedOption(String selectedOption) {
        mSelectedOption = selectedOption;
    }

    public void setModifierOption(DBMenuModifierOption modifierOption) {
        mModifierOption = modifierOption;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modifier_options_list, container, false);
        mModifierOptionsListView = (ListView) view.findViewById(R.id.modifier_options_list_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Splits the option string on comma-plus-space and puts the none row first, so "Rare, Medium,
     * Well" gives None, Rare, Medium, Well; a fresh adapter and click handler are installed on
     * every call.
     */
    private void invalidateView() {
        if (getView() != null && mModifierOption != null) {
            final List<String> options = new ArrayList<>();
            options.add(LocalizationManager.getString(R.string.none));
            options.addAll(Arrays.asList(mModifierOption.options.split(", ")));

            ModifiersAdapter adapter = new ModifiersAdapter(options);
            mModifierOptionsListView.setAdapter(adapter);
            mModifierOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the none row, so tapping it reports null; with the example
                    // list, tapping position 2 reports "Medium".
                    String selectedOption = position == 0 ? null : options.get(position);
                    EventListener listener = getListener();
                    if (listener != null) {
                        listener.onOptionSelected(selectedOption);
                    }
                }
            });
        }
    }

    public class ModifiersAdapter extends BaseAdapter {
        private final List<String> mOptions;
        
        /**
         * Resolved through getActivity when the adapter is constructed, which happens only from
         * invalidateView after the view exists.
         */
        int colorNormal = getActivity().getResources().getColor(R.color.ic_theme_default_text_color);
        int colorChecked = getActivity().getResources().getColor(R.color.ic_theme_accent_color);
        
        public ModifiersAdapter(List<String> options) {
            mOptions = options;
        }
        
        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public String getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every bind below resets text, color and check
            // visibility to keep a reused row from carrying stale selection state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_modifier_option, parent, false);
            }
            
            TextView nameView = (TextView) convertView.findViewById(R.id.name_text_view);
            View checkView = convertView.findViewById(R.id.check_view);
            final String item = getItem(position);
            final boolean isSelected = mSelectedOption != null && item.equals(mSelectedOption);

            nameView.setText(item);
            nameView.setTextColor(isSelected ? colorChecked : colorNormal);
            checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            
            return convertView;
        }
    }
}
