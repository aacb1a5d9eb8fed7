/*
 * Shows a help screen that plays a chosen video in a WebView as an embedded YouTube iframe, with a
 * HelpVideosFragment grid as the source of choices. Picking a video loads it and reveals a slider
 * bound to the music stream volume. A custom WebChromeClient moves fullscreen video into a
 * container supplied from outside and lets the back key leave fullscreen first.
 */
package com.velmeren.UI.Modules.Help;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBVideo;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;

public class HelpFragment extends ModuleDetailFragment implements HelpVideosFragment.EventListener {

    private ViewGroup mFullscreenVideoContainerView;

    public void setFullscreenVideoContainerView(ViewGroup fullscreenVideoContainerView){
        mFullscreenVideoContainerView = fullscreenVideoContainerView;
    }

    private WebView mWebView;
    private TextView mWelcomeTextView;

    private SeekBar mVolumeBar;
    private TextView mVolumeUpTextView;
    private TextView mVolumeDownTextView;


    private CustomWebChromeClient mClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the already inflated view, so the WebView, the slider and the child grid fragment
        // are set up only once.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_help, container, false);

        mWebView = (WebView)view.findViewById(R.id.web_view);
        mWelcomeTextView = (TextView)view.findViewById(R.id.welcome_text);

        mVolumeBar = (SeekBar) view.findViewById(R.id.volume_slider);
        mVolumeUpTextView = (TextView) view.findViewById(R.id.volume_up_text_view);
        mVolumeDownTextView = (TextView) view.findViewById(R.id.volume_down_text_view);

        // The volume controls stay hidden until onVideoSelected shows them.
        mVolumeUpTextView.setVisibility(View.INVISIBLE);
        mVolumeDownTextView.setVisibility(View.INVISIBLE);

        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Progress is set while the max is still the SeekBar default of 100, so a stream volume
        // above 100 would be clamped. Once setMax takes the stream's max volume, progress values
        // map one to one onto volume steps.
        mVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setVisibility(View.INVISIBLE);
        mVolumeBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        ViewGroup rootView = (ViewGroup)getView();
        mClient = new CustomWebChromeClient(mFullscreenVideoContainerView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        mWebView.setWebChromeClient(mClient);

        HelpVideosFragment fragment = new HelpVideosFragment();
        fragment.setListener(this);

        // The grid is placed into R.id.grid_container inside this fragment's own layout, and this
        // fragment becomes its listener.
        getFragmentManager().beginTransaction().replace(R.id.grid_container, fragment).commit();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the WebView pause and resume its own work along with
        // the fragment.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onBackPressed() {
        // While a fullscreen video is shown, back only leaves fullscreen and is not passed to the
        // base class.
        if (mClient.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onVideoSelected(DBVideo video) {
        // A null video, for example when a database row could not be loaded, leaves the current
        // page and controls unchanged.
        if (video == null) {
            return;
        }

        // Only the YouTube id changes between videos; the iframe fills the page width and 95% of
        // its height.
        String html = "<iframe class=\"youtube-player\" " +
                "style=\"border: 0; width: 100%; height: 95%; "+
                      "padding:0px; margin:0px\" " +
                "id=\"ytplayer\" type=\"text/html\" " +
                "src=\"http://www.youtube.com/embed/" + video.getYoutubeVideoId() +
                "\" frameborder=\"0\">\n" +
                "</iframe>\n";
        mWebView.loadData(html, "text/html", "UTF-8");
        mWelcomeTextView.setVisibility(View.GONE);

        mVolumeBar.setVisibility(View.VISIBLE);
        mVolumeUpTextView.setVisibility(View.VISIBLE);
        mVolumeDownTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps at most one fullscreen view at a time, added to mContentView, along with the callback
     * that must be told when it closes.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private ViewGroup mContentView;

        public CustomWebChromeClient(ViewGroup content){
            super();
            mContentView = content;
        }

        public boolean onBackPressed() {
            if (mCustomView == null) {
                return false;
            }

            // The callback is saved first because onHideCustomView clears mCustomViewCallback, and
            // the WebView still has to be told the view closed.
            CustomViewCallback callback = mCustomViewCallback;
            onHideCustomView();
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mContentView.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }

            // Clearing both fields ends fullscreen mode, so onBackPressed returns false again.
            mCustomView.setVisibility(View.GONE);
            mContentView.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback = null;
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skips changes made from code, such as setProgress at setup, so only a drag writes
            // the stream volume.
            if (!fromUser) return; //Only act on user input

            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            // Flags 0 set the volume without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Do Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //Do Nothing
        }
    };
}
