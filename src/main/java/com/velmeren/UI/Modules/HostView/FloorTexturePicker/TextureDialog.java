/*
 * Shows a dialog without a title bar that holds a texture picker inside a navigation fragment,
 * with a cancel button on the left and a done button on the right of the picker's navigation bar.
 * The caller sets the title and listener before the view is created. Pressing done passes the
 * picker's chosen full-size image resource to the listener and then closes the dialog.
 */
package com.velmeren.UI.Modules.HostView.FloorTexturePicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class TextureDialog extends DialogFragment {
    public interface EventListener {
        void onRoomNameAndTextureSubmitted(int imageResId);
    }

    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final TexturePickerFragment mTextureFragment = new TexturePickerFragment();
    private EventListener mListener;
    /**
     * String resource id for the navigation title; it is read only in onCreateView, so setTitle
     * must come before the dialog is shown to take effect.
     */
    int mTitle = R.string.empty;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public TexturePickerFragment getTextureFragment() {
        return mTextureFragment;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int title) {
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested on the window before content is attached, which
        // is why it happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_floor_texture_dialog, container, false);

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_navigationdonebutton_style);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneButtonPressed();
            }
        });

        mTextureFragment.getNavigationItem().setTitle(getTitle());
        mTextureFragment.getNavigationItem().setLeftButton(closeButton);
        mTextureFragment.getNavigationItem().setRightButton(doneButton);

        // The picker becomes the navigation fragment's content, and the navigation fragment goes
        // into containerView of the inflated layout through the child fragment manager, so both
        // are tied to this dialog's lifecycle.
        mNavigationFragment.pushFragmentAnimated(mTextureFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.containerView, mNavigationFragment).commit();

        return view;
    }

    private void onDoneButtonPressed() {
        // With no listener set, pressing done does nothing and the dialog stays open; otherwise
        // the selection is reported before dismissing.
        if (getListener() == null) return;

        getListener().onRoomNameAndTextureSubmitted(mTextureFragment.getTextureImageRes());
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null) return;

        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);

        // Sizes the dialog window to its content instead of the default dialog width; this is
        // skipped when the fragment has no dialog, as when it is embedded rather than shown as a
        // dialog.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
