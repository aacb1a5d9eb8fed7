/*
 * Shows the tasks of the sync manager's current scenario as a list. Each row holds the task's
 * method and resource, a state label and a spinner. The adapter keeps no copy of the tasks; every
 * count, item and row is read live from the SyncManager singleton's current scenario. One
 * broadcast receiver listens for task start, finish, failure and sync stop. On each of these it
 * redraws the visible rows and scrolls to the task carried in the intent, and onResume also
 * redraws.
 */
package com.velmeren.UI.RootPage.Sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.List;

public class SyncScenarioFragment extends ICFragment {
	//region Events

	public interface EventListener extends ICFragment.EventListener { }

	/**
	 * Set by the host; this fragment only stores and returns it and adds no events of its own.
	 */
	private EventListener mListener;

	@Override
	public EventListener getListener() {
		return mListener;
	}

	public void setListener(EventListener listener) {
		mListener = listener;
	}

	//endregion

	//region Business logic

	private SyncScenario getSyncScenario() {
		return getSyncManager().getCurrentScenario();
	}

	private SyncManager getSyncManager() {
		return SyncManager.getInstance();
	}

	private List<WebTask> getTasks() {
		return getSyncScenario().getTasks();
	}

	/**
	 * Bounds-checked lookup that returns null instead of throwing when the index is negative or
	 * too large; for example, index 3 in a list of 3 tasks gives null.
	 */
	private WebTask getTaskByIndex(int index) {
		List<WebTask> tasks = getTasks();

		if (index >= 0 && index < tasks.size()) {
			return tasks.get(index);
		}

		return null;
	}

	/**
	 * Matching goes through the list's indexOf, so it depends on WebTask equality. A null task, a
	 * task not in the list, or any exception from the lookup all give -1, which the receiver
	 * treats as "no row to select".
	 */
	private int getIndexOfTask(WebTask task) {
		if (task == null) {
			return -1;
		}

		try {
			return getTasks().indexOf(task);
		} catch (Exception ignore) {
			return -1;
		}
	}

	private class TaskAdapter extends BaseAdapter {

		public TaskAdapter() {
		}

		@Override
		public int getCount() {
			// Re-read on every call, so the count follows the scenario that is current at layout
			// time.
			return getSyncScenario().getTasks().size();
		}

		@Override
		public WebTask getItem(int position) {
			return getTaskByIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a ViewHolder tag; only new rows are inflated, and
			// inflateViews attaches the tag that the cast below depends on.
			if (convertView == null) {
				convertView = inflateViews(parent);
			}

			WebTask task = getItem(position);

			// When the position is past the end of the task list, the row keeps whatever it showed
			// before.
			if (task != null) {
				final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				// Joins method and resource with one space; for example, method GET and resource
				// orders give "GET orders".
				final String name = String.format("%s %s",
						task.getMethodName(),
						task.getResource());
				viewHolder.nameTextView.setText(name);

				int state = getStateDescriptionForTask(task);
				viewHolder.stateTextView.setText(state);

				// Uses identity, not equals: the spinner shows only for the exact task object the
				// manager launched last, and only while that task is IN_PROGRESS.
				boolean isExecuting = getSyncManager().getLastLaunchedTask() == task
						&& task.getState() == WebTask.TaskState.IN_PROGRESS;
				viewHolder.roundProgressBar.setVisibility(isExecuting ? View.VISIBLE : View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Returns a string resource id for setText; DEFAULT and any state not listed show the
		 * empty string.
		 */
		private int getStateDescriptionForTask(WebTask task) {
			switch (task.getState()) {
				case DEFAULT: return R.string.empty;
				case IN_PROGRESS: return R.string.sync_task_executing;
				case FINISHED: return R.string.sync_task_finished;
				case FAILED: return R.string.sync_task_failed;
				default: return R.string.empty;
			}
		}

		private View inflateViews(ViewGroup parent) {
			View convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_web_task, parent, false);
			convertView.setTag(new ViewHolder(convertView));

			return convertView;
		}

		private class ViewHolder {
			public final TextView nameTextView;
			public final TextView stateTextView;
			public final ProgressBar roundProgressBar;
			public final ProgressBar progressBar;

			private ViewHolder(View view) {
				nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				stateTextView = (TextView)view.findViewById(R.id.stateTextView);
				roundProgressBar = (ProgressBar)view.findViewById(R.id.roundProgressBar);
				progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			}
		}
	}

	//endregion

	//region Views

	private ListView mListView;

	private BroadcastReceiver mSyncTaskDidChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws first so every visible row shows current states, then scrolls only when the
			// intent's task is found in the list.
			invalidateView();

			WebTask task = (WebTask)intent.getSerializableExtra("SYNC_TASK_KEY");

			int index = getIndexOfTask(task);
			if (index >= 0) {
				mListView.setSelection(index);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		mListView = (ListView)rootView.findViewById(R.id.listView);
		mListView.setAdapter(new TaskAdapter());

		return rootView;
	}

	@Override
	protected void observeBroadcasts(boolean observe) {
		// The same receiver is added or removed for all four sync notifications, according to the
		// flag.
		BroadcastManager.observeBroadcasts(observe, mSyncTaskDidChangeReceiver,
				"SYNC_TASK_DID_START",
				"SYNC_TASK_DID_FINISH",
				"SYNC_TASK_DID_FAIL",
				"SYNC_DID_STOP");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every resume so the rows show the task states as they are now.
		invalidateView();
	}

	private void invalidateView() {
		mListView.invalidateViews();
	}

	//endregion
}
