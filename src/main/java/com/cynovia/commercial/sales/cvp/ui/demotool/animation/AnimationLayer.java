/*
 * Base for gesture-driven animation layers. setInteraction adds one full-size AnimatedImageView
 * per animation of the interaction, and prepare then joins all their completions to one counter
 * before calling the subclass's onPrepare, which installs its gesture handling. Touches reach that
 * handling only through dispatchTouch, because setOnTouchListener is overridden to store the
 * listener here rather than on the view. When every view has reported completion, finishAnimation
 * runs onTeardown and tells the InteractionOverlay to deactivate and highlight the interaction.
 * setInteraction must come before prepare and the playback methods, which walk imageViews and use
 * the controller.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentPosition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.InteractionOverlay;

import java.util.ArrayList;

/**
 * Base class for a layer that renders an animation and accepts input.
 * Responsible for adding any child views that are needed to render animation
 * frames. These views handle their own data access and rendering.
 */
public abstract class AnimationLayer extends RelativeLayout {

    /**
     * When either bound is null, the whole layer counts as the touch area.
     */
    protected DTContentPosition startPosition;
    protected DTContentPosition endPosition;

    protected ArrayList<AnimatedImageView> imageViews;
    protected InteractionOverlay controller;
    protected OnTouchListener touchListener;
    protected boolean reverse;
    protected boolean scrub;

    public AnimationLayer(Context context) {
        super(context);
        this.imageViews = new ArrayList<>();
    }

    public AnimationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.imageViews = new ArrayList<>();
    }

    public AnimationLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.imageViews = new ArrayList<>();
    }

    public final void setInteraction(InteractionOverlay controller, DTInteraction interaction) {
        this.controller = controller;
        for (DTInteractionAnimation animation : interaction.getOptions().getAnimations()) {
            AnimatedImageView imageView = new AnimatedImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.init(interaction.getDemoTool(), animation);
            // Only a reverse option of 1 lets setReversed change a view's direction.
            imageView.setPlaybackEnabled(interaction.getOptions().getReverse() == 1);
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageViews.add(imageView);
        }

        // Subclass listeners read scrub and reverse to choose between scrubbing and one-shot
        // playback, and whether movement against the main direction counts.
        scrub = (interaction.getOptions().getScrub() == 1);
        reverse = (interaction.getOptions().getReverse() == 1);
    }

    public final void setBounds(DTContentPosition start, DTContentPosition end) {
        this.startPosition = start;
        this.endPosition = end;
    }

    /**
     * The bounds are inclusive: with start (100,50) and end (300,150), the point (300,150) is
     * inside and (301,150) is not.
     */
    public final boolean containsPoint(int x, int y) {
        return (startPosition == null || endPosition == null)
                || ((x >= startPosition.getX() && x <= endPosition.getX())
                && (y >= startPosition.getY() && y <= endPosition.getY()));
    }

    public final int getBoundsWidth() {
        // Without bounds this falls back to the view width, which is 0 until the layer has been
        // laid out.
        return (startPosition != null && endPosition != null) ? (endPosition.getX() - startPosition.getX()) : getWidth();
    }

    public final void prepare() {
        // A new counter on each prepare keeps completions from an earlier run from counting toward
        // this one.
        AtomicCompletionCounter listener = new AtomicCompletionCounter();
        for (AnimatedImageView imageView : imageViews) {
            imageView.setCompletionListener(listener);
        }

        onPrepare();
    }


    protected final void finishAnimation() {
        onTeardown();
        // Teardown runs before the overlay is told to deactivate and highlight, so the subclass's
        // gesture listener is removed first.
        controller.deactivate();
        controller.highlightInteraction();
    }

    public final void startPlayback(boolean syncFrame) {
        for (AnimatedImageView imageView : imageViews) {
            if (syncFrame) {
                imageView.syncFrame();
            }
            imageView.startPlayback();
        }
    }

    public final void stopPlayback() {
        for (AnimatedImageView imageView : imageViews) {
            imageView.stopPlayback();
        }
    }

    public void release() {
        for (AnimatedImageView imageView : imageViews) {
            imageView.release();
        }
    }


    public final void setBoundaryListener(AnimatedImageView.BoundaryListener listener) {
        for (AnimatedImageView imageView : imageViews) {
            imageView.setBoundaryListener(listener);
        }
    }

    public final int getImageCount() {
        return imageViews.size();
    }

    public final void dispatchTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    protected final InteractionOverlay getRenderer() {
        return controller;
    }

    public abstract void onPrepare();

    public abstract void onTeardown();


    /**
     * Counts completion calls, not distinct views: when the count equals the number of views the
     * animation finishes, and the count returns to zero so a later run can finish again.
     */
    protected final class AtomicCompletionCounter implements AnimatedImageView.CompletionListener {

        private int completedCount;

        @Override
        public final void onComplete() {
            completedCount++;
            if (getImageCount() == completedCount) {
                finishAnimation();
                completedCount = 0;
            }
        }
    }
}
