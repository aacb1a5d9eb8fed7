/*
 * Edits up to three tip levels as percentages. The items are filled from TipsInfo's current
 * levels. On save, the positive values are stored as a JSON list in the company's DBTipSettings
 * record.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The percentages offered as tip levels, kept in the company's tip settings.
 */
public class TipSettingsFragment extends SettingsSubPageFragment {
    /**
     * Holds the three level items in screen order; onCreateView rebuilds it for each new view.
     */
    private final List<NumberInputFormItem> mLevelItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tip_settings, container, false);

        // Clearing first stops a second onCreateView from keeping items from an earlier view
        // alongside the new ones.
        mLevelItems.clear();
        for (int id : new int[]{R.id.tip_level_1_item, R.id.tip_level_2_item, R.id.tip_level_3_item}) {
            NumberInputFormItem item = (NumberInputFormItem) view.findViewById(id);
            item.setFragmentManager(getFragmentManager());
            mLevelItems.add(item);
        }

        ArrayList<DBTip.Level> levels = new TipsInfo(0, 0).getTipLevels();
        // Only as many levels as there are items are shown: extra levels are ignored, and items
        // without a level keep their default value.
        for (int i = 0; i < levels.size() && i < mLevelItems.size(); i++) {
            mLevelItems.get(i).setValue(levels.get(i).value);
        }

        return view;
    }

    @Override
    protected boolean onSave() {
        if (!super.onSave()) {
            return false;
        }

        ArrayList<DBTip.Level> levels = new ArrayList<>();
        for (NumberInputFormItem item : mLevelItems) {
            Double value = item.getValue();
            // Empty and non-positive values are dropped, not kept as gaps. For example, values 15,
            // 0 and 20 are saved as [15, 20], so 20 shows in the second item next time.
            if (value != null && value > 0) {
                DBTip.Level level = new DBTip.Level();
                // Every saved level is a percentage, whatever the level was before.
                level.isPercentage = true;
                level.value = value;
                levels.add(level);
            }
        }

        DBTipSettings settings = DBTipSettings.currentTipSettings();
        // A settings record with no company yet is given the session's current company before it
        // is saved.
        if (settings.companyId == null) {
            settings.companyId = UserSession.getInstance().getCurrentCompanyId();
        }
        // The levels are stored as a Gson JSON string in tipLevels, replacing the previous list.
        settings.tipLevels = new Gson().toJson(levels);
        // The save result becomes the page's result, so the saved toast shows only when the record
        // was written.
        return settings.saveWithoutRelations();
    }
}
