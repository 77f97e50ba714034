/*
 * Stacks child title bars vertically and animates their heights so that either all bars show or
 * only the chosen one does. When the layout is inflated, the first child is at full bar height,
 * the rest are at zero, and every child gets a click handler. A click while collapsed grows all
 * other bars to full height over 150 ms and reports onExpanded. A click while open calls
 * expandPanel for that child, which shrinks every other bar to zero, passes the child to the
 * listener stored by setOnClickListener and then reports onCollapsed. The expanded and
 * expandedIndex fields are the state that both paths share.
 */
package com.cynovia.commercial.sales.cvp.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.cynovia.sitibv.distributor.sales.cvp.R;

/**
 * Expanding panel with panel title bars only
 */
public class ExpandingPanel extends LinearLayout {
    /**
     * True while all title bars are shown; the grow step sets it and expandPanel clears it.
     */
    boolean expanded = false;
    /**
     * The child kept at bar height in both directions; the grow animation skips it because it is
     * already at full height.
     */
    int expandedIndex = 0;
    ExpandingPanelListener listener;
    int topLayoutHeight;
    /**
     * Receives the child chosen in expandPanel; it is set only through the overridden
     * setOnClickListener.
     */
    private OnClickListener clickListener;

    public ExpandingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingPanel(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public final int getExpandedIndex() {
        return expandedIndex;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            setEnabledRecursive(getChildAt(i), enabled);
        }
    }

    private static void setEnabledRecursive(final View layout, final boolean enabled) {
        layout.setEnabled(enabled);
        if (layout instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) layout;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    public final void setExpandingListener(ExpandingPanelListener expandingPanelListener) {
        listener = expandingPanelListener;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        // Bar height in pixels, read once here; both animations scale it by the animation
        // progress.
        topLayoutHeight = getContext().getResources().getDimensionPixelSize(R.dimen.top_layouts_height);
        for (int i = 0; i < getChildCount(); i++) {

            final View childAt = this.getChildAt(i);
            // Starting state: only the first bar is visible, which matches expandedIndex 0.
            childAt.getLayoutParams().height = i == 0 ? topLayoutHeight : 0;
            // Captured per child so each handler passes its own position to expandPanel.
            final int index = i;
            childAt.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (!expanded) {
                        Animation topAnim = new Animation() {
                            @Override
                            protected final void applyTransformation(float progress, Transformation t) {
                                for (int i = 0; i < getChildCount(); i++) {
                                    View childAt = getChildAt(i);
                                    if (i != expandedIndex) {
                                        // Grows from 0 to full height: with 48 px bars, progress
                                        // 0.5 gives 24 px. Changing the height field alone does
                                        // not resize the view, so requestLayout is needed.
                                        childAt.getLayoutParams().height = (int) (topLayoutHeight * progress);
                                    }
                                    requestLayout();
                                }
                            }

                            @Override
                            public final boolean willChangeBounds() {
                                return true;
                            }
                        };
                        topAnim.setDuration(150);
                        startAnimation(topAnim);
                        expanded = true;
                        if (listener != null) {
                            listener.onExpanded();
                        }
                    } else {
                        expandPanel(index);
                        if (listener != null) {
                            listener.onCollapsed();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public final void expandPanel(final int index) {
        expandedIndex = index;
        // Cleared before the animation starts, so a click during the shrink goes to the grow
        // branch.
        expanded = false;
        Animation topAnim = new Animation() {
            @Override
            protected final void applyTransformation(float progress, Transformation t) {
                for (int i = 0; i < getChildCount(); i++) {
                    View childAt = getChildAt(i);
                    if (i != index) {
                        // Shrinks from full height to 0, so with 48 px bars progress 0.25 gives 36
                        // px; the chosen child stays at full height.
                        childAt.getLayoutParams().height = (int) (topLayoutHeight * (1 - progress));
                    } else {
                        childAt.getLayoutParams().height = topLayoutHeight;
                    }
                    requestLayout();
                }
            }

            @Override
            public final boolean willChangeBounds() {
                return true;
            }
        };
        topAnim.setDuration(150);
        startAnimation(topAnim);
        // Runs at once, before the 150 ms animation has finished.
        clickListener.onClick(getChildAt(index));
    }

    public interface ExpandingPanelListener {
        void onExpanded();

        void onCollapsed();
    }
}
