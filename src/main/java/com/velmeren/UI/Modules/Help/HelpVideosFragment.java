/*
 * Lists the videos not marked deleted from the local database, ordered by sortOrder, in a
 * horizontal TwoWayView. Each item shows a thumbnail loaded through Volley and its topic title. A
 * click moves the cursor to the clicked position, reloads that row as a DBVideo by its _id and
 * passes it to the listener.
 */
package com.velmeren.UI.Modules.Help;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBVideo;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import org.lucasr.twowayview.TwoWayView;

public class HelpVideosFragment extends CursorFragment {

    public interface EventListener extends ICFragment.EventListener {
        public void onVideoSelected(DBVideo video);
    }

    /**
     * The listener must implement HelpVideosFragment.EventListener, or this cast throws.
     */
    @Override
    public HelpVideosFragment.EventListener getListener() {
        return (HelpVideosFragment.EventListener)super.getListener();
    }

    private TwoWayView mGridView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_videos_fragment, container, false);

        mGridView = (TwoWayView)view.findViewById(R.id.gridView);
        mGridView.setItemMargin(40);
        mGridView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                notifyListenerCategorySelectedAtIndex(position);
            }
        });
        return view;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        String sort = "sortOrder";
        String where =  "isDeleted == 0";

        String[] columns = new String[] {"_id", "id", "isDeleted",
                "sortOrder", "videoTopic",
                "thumbnailUrl", "videoUrl"};

        return new CursorRequest(DBVideo.class, columns, where, null, sort);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);

        return inflater.inflate(R.layout.item_help_video, viewGroup, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        NetworkImageView imageView = (NetworkImageView)view.findViewById(R.id.image_view);
        TextView titleTextView = (TextView)view.findViewById(R.id.title_text_view);

        imageView.setImageUrl(null, null);

        ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
        String imageUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));

        String videoName = cursor.getString(cursor.getColumnIndex("videoTopic"));
        if (imageUrl != null) {
            // Placeholder and error resources of 0 mean nothing is shown while loading or on
            // failure.
            imageLoader.get(imageUrl, ImageLoader.getImageListener(imageView,
                    0,
                    0));

            imageView.setImageUrl(imageUrl, imageLoader);
        }
        titleTextView.setText(videoName);
    }

    /**
     * Does nothing if there is no listener or cursor yet. It assumes that adapter positions match
     * cursor row order, so position 2 reads the third row of the sorted query.
     */
    private void notifyListenerCategorySelectedAtIndex(int index) {
        if (getListener() != null && getCursor() != null) {
            getCursor().moveToPosition(index);
            long videoId = getCursor().getLong(getCursor().getColumnIndex("_id"));

            // The row is loaded again as a full model, not built from the cursor's subset of
            // columns, and the result may be null.
            DBVideo video = DBVideo.load(DBVideo.class, videoId);
            getListener().onVideoSelected(video);
        }
    }
}
