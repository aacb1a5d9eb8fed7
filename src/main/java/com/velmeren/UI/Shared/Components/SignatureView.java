/*
 * Signature capture panel with a drawing area, an agreement text, and clear and accept buttons.
 * Accepting a non-empty drawing passes its base64 form to the EventListener, while an empty
 * drawing only shakes the button and shows a warning toast. Callers switch to State.Wait while
 * handling a submission, which disables input and shows the progress view through invalidateView.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SignatureView extends FrameLayout {
    /**
     * Wait disables the drawing area and both buttons and shows the progress view; Default
     * re-enables them and hides it.
     */
    public enum State {
        Default,
        Wait
    }

    protected State mState = State.Default;

    private DrawingView mDrawingView;

    private Button mClearButton;

    private Button mAcceptButton;

    private EventListener mListener;

    private TextView mSignatureTextView;

    private FrameLayout mProgressBar;

    public interface EventListener {
        void onSignatureSubmitted(String signature);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.instanceInitialize(context, attrs);
    }

    /**
     * The new state is applied to the views at once.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    protected State getState() {
        return mState;
    }

    public EventListener getListener() {
        return mListener;
    }
    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    /**
     * Also reports empty when the layout has no drawing view.
     */
    public boolean isEmpty() {
        return mDrawingView == null || mDrawingView.isEmpty();
    }

    public String getSignature() {
        return mDrawingView == null ? "" : mDrawingView.base64Representation();
    }

    protected void invalidateView() {
        boolean isWaitingState = getState() == State.Wait;

        // The progress view is optional in the layout; the buttons and the drawing view are used
        // without null checks.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isWaitingState ? View.VISIBLE : View.INVISIBLE);
        }

        mClearButton.setEnabled(!isWaitingState);
        mAcceptButton.setEnabled(!isWaitingState);
        mDrawingView.setEnabled(!isWaitingState);
    }

    protected void instanceInitialize(Context context, AttributeSet attrs) {
        // Index 0 of the styleable can replace the layout, so a custom layout must still provide
        // drawing_view, clear_button, accept_button and agreement_text_view.
        TypedArray theme = this.getContext().obtainStyledAttributes(attrs, R.styleable.SignatureView, 0, 0);
        int layoutId = theme.getResourceId(0, getLayoutResource());
        theme.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);

        this.mDrawingView = findViewById(R.id.drawing_view);
        this.mClearButton = findViewById(R.id.clear_button);
        this.mAcceptButton = findViewById(R.id.accept_button);

        mSignatureTextView = findViewById(R.id.agreement_text_view);

        mProgressBar = findViewById(R.id.signatureProgressBar);

        // The company's own signature text wins when it is set and non-empty; otherwise the
        // localized default agreement is shown.
        DBCompany company = DBCompany.currentCompany();
        String agreementText = company != null && !TextUtils.isEmpty(company.signatureText)
                ? company.signatureText
                : LocalizationManager.getString(R.string.tips_signature_agreement);

        mSignatureTextView.setText(agreementText);
        // Lets a long agreement scroll inside its text view.
        mSignatureTextView.setMovementMethod(new ScrollingMovementMethod());

        this.mClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawingView.clear();
            }
        });

        this.mAcceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignatureView.this.onAcceptButtonPressed();
            }
        });

        // Applies the initial Default state to the views just found.
        invalidateView();
    }

    protected void onAcceptButtonPressed() {
        // Nothing here switches to Wait; the listener decides whether to set that state while it
        // processes the signature.
        if (this.mDrawingView.isEmpty()) {
            this.mAcceptButton.startAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.tips_signature_empty_warning);
        } else {
            this.notifyListenerWithSignature(this.getSignature());
        }
    }

    /**
     * Without a listener the signature is dropped.
     */
    private void notifyListenerWithSignature(String signature) {
        if (this.getListener() != null) {
            this.getListener().onSignatureSubmitted(signature);
        }
    }

    /**
     * Default layout, used unless the styled attribute names another; subclasses may override it.
     */
    protected int getLayoutResource() {
        return R.layout.view_signature;
    }
}
