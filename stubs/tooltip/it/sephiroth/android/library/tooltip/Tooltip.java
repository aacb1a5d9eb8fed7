// Stands in for the target-tooltip library (not served here): a text popup under an anchor view that closes on touch or after a time.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private static final SparseArray<TooltipView> sShown = new SparseArray<>();

    private Tooltip() {
    }

    /**
     * Only BOTTOM exists in this stub. The library's Gravity also offers other sides, such as TOP,
     * LEFT and RIGHT.
     */
    public enum Gravity {
        BOTTOM
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public static final class ClosePolicy {
        private boolean mInsideClose;
        private boolean mInsideConsume;
        private boolean mOutsideClose;
        private boolean mOutsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            mInsideClose = close;
            mInsideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            mOutsideClose = close;
            mOutsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {
        private final int mId;
        private View mAnchor;
        private ClosePolicy mClosePolicy = new ClosePolicy();
        private long mCloseAfter;
        private long mActivateDelay;
        private long mShowDelay;
        private CharSequence mText;
        private int mMaxWidth;
        private int mStyleId;
        private boolean mArrow = true;

        public Builder(int id) {
            mId = id;
        }

        /**
         * The gravity is ignored here, so the popup always drops below the anchor. The library
         * instead places it on the side the gravity names.
         */
        public Builder anchor(View view, Gravity gravity) {
            mAnchor = view;
            return this;
        }

        /** closeAfter: milliseconds until the tooltip closes by itself, 0 for never. */
        public Builder closePolicy(ClosePolicy policy, long closeAfter) {
            mClosePolicy = policy;
            mCloseAfter = closeAfter;
            return this;
        }

        public Builder activateDelay(long delay) {
            mActivateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            mShowDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        public Builder withStyleId(int styleId) {
            mStyleId = styleId;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            mArrow = arrow;
            return this;
        }

        /** No overlay is drawn over the anchor here. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder mBuilder;
        private final PopupWindow mPopup;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private long mShownAt;

        private final Runnable mShowRunnable = new Runnable() {
            @Override
            public void run() {
                View anchor = mBuilder.mAnchor;
                if (anchor == null || anchor.getWindowToken() == null) {
                    return;
                }
                TooltipView previous = sShown.get(mBuilder.mId);
                if (previous != null) {
                    previous.hide();
                }
                sShown.put(mBuilder.mId, TooltipView.this);
                mShownAt = SystemClock.uptimeMillis();
                mPopup.showAsDropDown(anchor);
                if (mBuilder.mCloseAfter > 0) {
                    mHandler.postDelayed(mHideRunnable, mBuilder.mCloseAfter);
                }
            }
        };

        private final Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            mBuilder = builder;
            Context themed = builder.mStyleId != 0 ? new ContextThemeWrapper(context, builder.mStyleId) : context;

            TextView textView = new TextView(themed);
            textView.setText(builder.mText);
            if (builder.mMaxWidth > 0) {
                textView.setMaxWidth(builder.mMaxWidth);
            }
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            // Fixed dark grey and white override any colours from the withStyleId theme. The
            // library instead draws the tooltip in the colours its style sets.
            textView.setBackgroundColor(Color.DKGRAY);
            textView.setTextColor(Color.WHITE);

            LinearLayout content = new LinearLayout(themed);
            content.setOrientation(LinearLayout.VERTICAL);
            if (builder.mArrow) {
                content.addView(arrowView(themed, padding), new LinearLayout.LayoutParams(2 * padding, padding));
            }
            content.addView(textView);

            mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.setOutsideTouchable(true);
            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ClosePolicy policy = mBuilder.mClosePolicy;
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                    if (!outside && event.getAction() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (SystemClock.uptimeMillis() - mShownAt < mBuilder.mActivateDelay) {
                        return false;
                    }
                    if (outside ? policy.mOutsideClose : policy.mInsideClose) {
                        hide();
                    }
                    return outside ? policy.mOutsideConsume : policy.mInsideConsume;
                }
            });
        }

        private static View arrowView(Context context, int size) {
            Path path = new Path();
            path.moveTo(0, size);
            path.lineTo(size, 0);
            path.lineTo(2 * size, size);
            path.close();
            ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 2 * size, size));
            arrow.getPaint().setColor(Color.DKGRAY);
            View view = new View(context);
            view.setBackground(arrow);
            return view;
        }

        public void show() {
            mHandler.removeCallbacks(mShowRunnable);
            mHandler.postDelayed(mShowRunnable, mBuilder.mShowDelay);
        }

        private void hide() {
            mHandler.removeCallbacks(mShowRunnable);
            mHandler.removeCallbacks(mHideRunnable);
            if (sShown.get(mBuilder.mId) == this) {
                sShown.remove(mBuilder.mId);
            }
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            }
        }
    }
}
