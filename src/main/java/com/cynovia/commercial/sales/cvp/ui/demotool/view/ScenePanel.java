/*
 * Lays out interaction overlays for a demo tool on a panel measured twice as wide as its exact
 * height, and moves between scenes when an interaction fires. One setup call opens a starting
 * scene and the other shows every interaction in the tool; both attach a touch listener that
 * forwards each event to every overlay's animation layer. Scene changes follow the current scene's
 * transitions, and the overlay list is rebuilt when the new scene has interactions. A language
 * code held here is handed to overlays as they are created and can be pushed to existing ones
 * later.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTScene;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTSceneTransition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.ui.demotool.DemoToolActivity;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.InteractionOverlay;

import java.util.ArrayList;

public class ScenePanel extends RelativeLayout {
    private DemoToolActivity activity;
    private ArrayList<InteractionOverlay> interactionViews = new ArrayList<InteractionOverlay>();
    private DemoTool demoTool;
    private DTScene currentScene = null;

    private int offsetX;
    private int offsetY;
    /**
     * Last exact-mode size; kept across passes, so a later non-exact pass reuses it.
     */
    private int measuredWidth;
    private int measuredHeight;
    private String tag; // language code

    public ScenePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScenePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScenePanel(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // For example, an exact height of 300 gives 600 by 300. With no exact height yet, both
        // fields stay 0 and the size chosen by the superclass stands.
        if (hMode == MeasureSpec.EXACTLY) {
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // width is twice the exact height
            measuredWidth = (int) (heightSize * 2.0F);
            measuredHeight = heightSize;
        }

        if (measuredWidth > 0 && measuredHeight > 0) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * Overlays read the language code only when they are created, so setTag must come before this
     * for them to use it; setTagForAll updates them afterwards.
     */
    public final void setup(DemoToolActivity activity, DemoTool demoTool, DTScene scene) {
        this.activity = activity;
        this.demoTool = demoTool;

        showScene(scene);
        this.setOnTouchListener(new SceneTouchListener());
    }

    /**
     * Shows every interaction in the tool but does not set a current scene, so on a fresh panel
     * onInteraction returns at once.
     */
    public final void setup(DemoToolActivity activity, DemoTool demoTool) {
        this.activity = activity;
        this.demoTool = demoTool;

        ArrayList<DTInteraction> interactions = new ArrayList<DTInteraction>(demoTool.getInteractions());
        createItems(interactions);
        this.setOnTouchListener(new SceneTouchListener());
    }

    private final class SceneTouchListener implements OnTouchListener {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            for (InteractionOverlay view : interactionViews) {
                view.getAnimationLayer().dispatchTouch(event);
            }
            // Consuming every touch keeps the rest of the gesture coming to this panel after the
            // down event.
            return true;
        }
    }

    public final void onInteraction(DTInteraction interaction) {
        if (currentScene == null)
            return;

        // If several transitions match the interaction, the last one in the list picks the target;
        // -1 means none matched.
        int sceneId = -1;
        for (DTSceneTransition transition : currentScene.getTransitions()) {
            if (transition.getInteractionId() == interaction.getServerId()) {
                sceneId = transition.getSceneId();
            }
        }

        if (sceneId < 0)
            return;

        // A transition back to the same scene only stops the overlay animations.
        if (sceneId == currentScene.getServerId()) {
            this.hideInteractions();
        } else {
            DTScene newScene = demoTool.getSceneById(sceneId);
            // When the new scene has interactions, its freshly built overlays are then stopped; a
            // scene with none leaves the old overlays as they were.
            if (newScene != null && showScene(newScene)) {
                this.hideInteractions();
            }
        }
    }

    private boolean showScene(DTScene scene) {
        // The scene becomes current even when it has no interactions and false is returned, so
        // later transitions are looked up from it.
        currentScene = scene;

        ArrayList<DTInteraction> interactions = demoTool.getInteractionsFromScene(currentScene);
        if (interactions.size() > 0) {
            // Old overlays are restarted, then their views are removed, and the list is cleared
            // before the new scene's overlays are built.
            showInteractions();
            for (InteractionOverlay view : interactionViews) {
                view.removeViews();
            }
            interactionViews.clear();
            createItems(interactions);
            return true;
        }
        return false;
    }

    /**
     * Each overlay gets this panel and the current language code before show() is called with the
     * activity and its interaction.
     */
    private void createItems(ArrayList<DTInteraction> interactions) {
        for (DTInteraction interaction : interactions) {
            InteractionOverlay overlay = new InteractionOverlay(this);
            overlay.setLanguage(tag);
            overlay.show(activity, interaction);
            interactionViews.add(overlay);
        }
    }

    public final void hideInteractions() {
        for (InteractionOverlay view : interactionViews) {
            view.stopAnimation();
        }
    }

    public final void showInteractions() {
        for (InteractionOverlay view : interactionViews) {
            view.startAnimation();
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final void setTag(String code) {
        tag = code;
    }

    /**
     * Unlike setTag, this also reapplies the code to overlays that already exist.
     */
    public final void setTagForAll(String code) {
        tag = code;
        for (InteractionOverlay v : interactionViews)
            v.applyLanguage(code);
    }

    public final boolean hasTag() {
        return tag != null;
    }

    /**
     * Hides every overlay not equal to the given one; selectAll shows them all again.
     */
    public final void deselectOthers(InteractionOverlay view) {
        for (InteractionOverlay v : interactionViews)
            if (!view.equals(v))
                v.setVisible(false);
    }

    public final void selectAll() {
        for (InteractionOverlay v : interactionViews) {
            v.setVisible(true);
        }
    }
}
