/*
 * Lists Astro reward programs, one row each with name, progress and an apply button, and reports
 * the chosen reward to its listener. Rewards can arrive before or after the view exists:
 * setPrograms stores them and tries to bind, and onViewCreated binds again. Whichever of the two
 * runs last attaches a fresh adapter once both the list and the view are present. Tapping a row's
 * apply button calls onAstroRewardSelected on the listener, which getListener casts to this
 * fragment's EventListener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;
import java.util.Locale;

public class AstroRewardsFragment extends ICFragment {

    /**
     * Null until onCreateView runs, which is why bindData checks getView before touching it.
     */
    private ListView mListView;
    private List<GetAstroRewardsTask.AstroReward> mRewards;

    /**
     * May be called before the view exists; in that case binding waits until onViewCreated.
     */
    public void setPrograms(List<GetAstroRewardsTask.AstroReward> rewards) {
        mRewards = rewards;
        bindData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    private void bindData() {
        // A non-null getView means onCreateView has already run, so mListView is set by then.
        if (mRewards != null && getView() != null) {
            // Each bind creates a new adapter that wraps the list reference itself, without
            // copying it.
            AstroRewardsAdapter adapter = new AstroRewardsAdapter(mRewards);
            mListView.setAdapter(adapter);
        }
    }

    private class AstroRewardsAdapter extends BaseAdapter {
        /**
         * Shadows the fragment's field of the same name and is always non-null, because bindData
         * builds an adapter only for a non-null list.
         */
        private final List<GetAstroRewardsTask.AstroReward> mRewards;

        public AstroRewardsAdapter(List<GetAstroRewardsTask.AstroReward> rewards) {
            mRewards = rewards;
        }

        @Override
        public int getCount() {
            return mRewards.size();
        }

        @Override
        public GetAstroRewardsTask.AstroReward getItem(int position) {
            return mRewards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated views, and inflateViews stores the ViewHolder in
            // the tag that is read back here.
            View rowView = convertView == null ? inflateViews(parent) : convertView;
            ViewHolder holder = (ViewHolder) rowView.getTag();

            final GetAstroRewardsTask.AstroReward item = getItem(position);
            holder.nameView.setText(item.programName);
            // Renders progress as current over target; for example, 3 and 10 give "3/10".
            holder.quantityView.setText(String.format(Locale.getDefault(), "%d/%d", item.currentQuantity, item.targetQuantity));
            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned whether or
            // not a reward can be applied.
            holder.applyButton.setVisibility(item.isValid ? View.VISIBLE : View.INVISIBLE);
            // The listener is set again on every bind because a recycled row's button would
            // otherwise report the item it showed before.
            holder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked at click time, so one set after binding is still
                    // used.
                    if (getListener() != null) {
                        getListener().onAstroRewardSelected(item);
                    }
                }
            });
            return rowView;
        }

        private View inflateViews(ViewGroup parent) {
            // attachToRoot is false because the ListView adds the returned row itself.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_astro_reward, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.name_text_view);
            holder.quantityView = (TextView) rowView.findViewById(R.id.quantity_text_view);
            holder.applyButton = (TextView) rowView.findViewById(R.id.applyButton);

            rowView.setTag(holder);
            return rowView;
        }

        protected class ViewHolder {
            public TextView nameView;
            public TextView quantityView;
            public TextView applyButton;
        }
    }

    @Override
    public EventListener getListener() {
        // The cast throws ClassCastException if the listener set on this fragment does not
        // implement this EventListener.
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onAstroRewardSelected(GetAstroRewardsTask.AstroReward reward);
    }
}
