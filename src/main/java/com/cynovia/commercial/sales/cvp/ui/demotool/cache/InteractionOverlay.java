/*
 * Builds the on-screen overlay for one demo interaction inside a ScenePanel: an animation layer
 * chosen from the interaction's type id, plus text labels and icons placed from each content
 * item's stored positions. show must run first, because it sets the activity, manager and
 * interaction that the other methods use. setLanguage before show decides the text of the labels
 * it creates, and applyLanguage re-texts them later. activate and deactivate pass the interaction
 * to the manager and ask the panel to change which overlays are selected, while setVisible and the
 * visible flag decide what is shown. The views are tracked in textViews and imageViews, so
 * removeViews and setViewsVisible can reach them.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool.cache;

import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentPosition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionContent;
import com.cynovia.commercial.sales.cvp.ui.demotool.DemoToolActivity;
import com.cynovia.commercial.sales.cvp.ui.demotool.DemoToolManager;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.AnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.DragCircularAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.DragLinearAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.PinchAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.ShakeAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.SwipeAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TapAndHoldAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TapAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TiltAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TurnAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.view.ScenePanel;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class InteractionOverlay {
    private DemoToolActivity activity;
    private DTInteraction interaction;
    private ScenePanel scenePanel;

    /**
     * Null when the type id has no matching layer; stopAnimation, startAnimation and setVisible
     * then do nothing with it.
     */
    private AnimationLayer animationLayer;

    private ArrayList<MGTextView> textViews = new ArrayList<>();
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Read by createLabel, so it only affects new labels if it is set before show.
     */
    private String currentLanguage;
    private DemoToolManager interactionController;
    /**
     * True between activate and deactivate; in setVisible it keeps the animation layer shown.
     */
    private boolean visible;

    public InteractionOverlay(ScenePanel container) {
        scenePanel = container;
    }

    public void show(DemoToolActivity demoToolActivity, DTInteraction interaction) {
        activity = demoToolActivity;
        interactionController = activity.getManager();
        this.interaction = interaction;

        // Pick the animation layer matching the interaction type
        final int typeId = this.interaction.getTypeId();
        // Type ids 1 to 9 map to a layer; any other id leaves no layer, but the content views are
        // still added.
        switch (typeId) {
            case 1:
                animationLayer = new TapAnimationLayer(activity);
                break;
            case 2:
                animationLayer = new TapAndHoldAnimationLayer(activity);
                break;
            case 3:
                animationLayer = new DragCircularAnimationLayer(activity);
                break;
            case 4:
                animationLayer = new DragLinearAnimationLayer(activity);
                break;
            case 5:
                animationLayer = new TiltAnimationLayer(activity);
                break;
            case 6:
                animationLayer = new ShakeAnimationLayer(activity);
                break;
            case 7:
                animationLayer = new PinchAnimationLayer(activity);
                break;
            case 8:
                animationLayer = new SwipeAnimationLayer(activity);
                break;
            case 9:
                animationLayer = new TurnAnimationLayer(activity);
                break;
            default:
                animationLayer = null;
                break;
        }
        if (animationLayer != null) {
            // The layer gets its interaction before it joins the panel.
            animationLayer.setInteraction(this, this.interaction);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Inserted at child index 1 with wrap-content width and full height; ViewGroup
            // requires the panel to already hold at least one child for this index.
            scenePanel.addView(animationLayer, 1, params);
        }

        // Runs after the layer exists, because interaction items set the layer's bounds.
        addContentViews(interaction);
    }

    public void removeViews() {
        for (final View view : textViews) {
            scenePanel.removeView(view);
        }
        for (final View view : imageViews) {
            scenePanel.removeView(view);
        }

        scenePanel.removeView(animationLayer);
    }

    /**
     * Each content item yields at most one view: instruction and label items a text view, icon
     * items an image view, and interaction items only bounds on the animation layer. Types are
     * matched in lower case, and unknown types create nothing.
     */
    private void addContentViews(DTInteraction interaction) {
        for (DTInteractionContent content : interaction.getContents()) {
            View view = null;
            //Set Instruction and Label Text
            switch (content.getType().toLowerCase()) {
                case "instruction": {
                    // Instructions use the medium font and labels the bold one; both go into
                    // textViews so applyLanguage and setViewsVisible can reach them.
                    final MGTextView instructionText = createLabel(content, "Medium");
                    textViews.add(instructionText);
                    view = instructionText;
                }
                break;
                case "label": {
                    final MGTextView labelText = createLabel(content, "Bold");
                    textViews.add(labelText);
                    view = labelText;
                }
                break;
                case "icon": {
                    final ImageView icon = new ImageView(activity);

                    final String iconName = content.getIconName();
                    // With an empty name, or when neither the versioned nor the latest file
                    // exists, the ImageView is still added but shows no image.
                    if (!TextUtils.isEmpty(iconName)) {
                        File iconFile = StorageFiles.getDemoIconFile(iconName, content.getIconVersion());
                        if (!iconFile.exists()) {
                            // If we could not find the exact file
                            // correspondent the specific version,
                            // try to fallback using the iconName to find
                            // the latest one.
                            iconFile = StorageFiles.getLatestDemoIconFile(iconName);
                        }

                        // The null check covers a fallback lookup that finds nothing.
                        if (iconFile != null && iconFile.exists()) {
                            icon.setImageURI(Uri.parse("file://" + iconFile.getAbsolutePath()));
                            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    // Tagged with its content item, as labels are.
                    icon.setTag(content);
                    imageViews.add(icon);
                    view = icon;
                }
                break;
                case "interaction": {
                    // Needs at least two positions and a layer; only the first two are used, as
                    // start and end points rather than as a box.
                    if (content.getPositions() != null
                            && content.getPositions().size() > 1
                            && animationLayer != null) {
                        final List<DTContentPosition> positions = new ArrayList<>(content.getPositions());
                        if (scenePanel.getOffsetX() > 0 && scenePanel.getOffsetY() > 0) {
                            final DTContentPosition startPosition = positions.get(0);
                            final DTContentPosition endPosition = positions.get(1);
                            // Both axes are scaled by panel height over offsetY: a height of 1200
                            // and an offsetY of 800 give 1.5, so a start of (100, 200) becomes
                            // (150, 300).
                            final float ratio = ((float) scenePanel.getHeight()) / scenePanel.getOffsetY();

                            final int xStart = (int) (startPosition.getX() * ratio);
                            final int yStart = (int) (startPosition.getY() * ratio);
                            final int xEnd = (int) (endPosition.getX() * ratio);
                            final int yEnd = (int) (endPosition.getY() * ratio);

                            animationLayer.setBounds(new DTContentPosition(xStart, yStart), new DTContentPosition(xEnd, yEnd));
                        }
                    }
                }
                // continue skips the placement block below, so interaction items never add a view.
                continue;
            }

            // A view stays in its list even when it is not placed; with fewer than two positions
            // or a zero offset it never joins the panel.
            if (view != null) {
                if (content.getPositions() != null && content.getPositions().size() > 1) {
                    final List<DTContentPosition> positions = new ArrayList<>(content.getPositions());
                    if (scenePanel.getOffsetX() > 0 && scenePanel.getOffsetY() > 0) {
                        final DTContentPosition topLeftPosition = positions.get(0);
                        final DTContentPosition rightBottomPosition = positions.get(1);
                        final float ratio = ((float) scenePanel.getHeight()) / scenePanel.getOffsetY();

                        // Same scaling as above, with get(0) as the top-left corner and get(1) as
                        // the bottom-right. With ratio 1.5, (100, 200) to (300, 260) give margins
                        // 150 and 300, width 300 and height 90.
                        final int xStart = (int) (topLeftPosition.getX() * ratio);
                        final int yStart = (int) (topLeftPosition.getY() * ratio);

                        final int width = (int) ((rightBottomPosition.getX() - topLeftPosition.getX()) * ratio);
                        int height = (int) ((rightBottomPosition.getY() - topLeftPosition.getY()) * ratio);

                        // Text views keep the scaled width but wrap their height to the text.
                        if (view instanceof TextView) {
                            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        }

                        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width, height);
                        parms.setMargins(xStart, yStart, 0, 0);
                        scenePanel.addView(view, parms);
                    }
                }
            }
        }
    }

    public void stopAnimation() {
        if (animationLayer != null) {
            animationLayer.prepare();
        }
    }

    public void startAnimation() {
        if (animationLayer != null) {
            animationLayer.release();
        }
    }

    /**
     * Only labels created afterwards use it; existing text stays as it is.
     */
    public void setLanguage(final String language) {
        currentLanguage = language;
    }

    /**
     * Re-texts every label from its tagged content; a label with no translation for language keeps
     * its current text, and icons are untouched.
     */
    public void applyLanguage(final String language) {
        currentLanguage = language;

        // Set Instruction and Label Text
        for (final MGTextView textView : textViews) {
            final DTInteractionContent content = (DTInteractionContent) textView.getTag();
            DTContentTranslation translation = content.getTranslation(language);
            if (translation != null) {
                textView.setText(translation.getContent());
            }
        }
    }

    /**
     * With no translation for currentLanguage the label starts empty; the content tag lets
     * applyLanguage find its translation later.
     */
    private MGTextView createLabel(final DTInteractionContent content, final String fontFamily) {
        final MGTextView label = new MGTextView(activity);
        DTContentTranslation translation = content.getTranslation(currentLanguage);
        if (translation != null) {
            label.setText(translation.getContent());
        }
        label.setFontFamily(fontFamily);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setTextColorRes(R.color.grey_weak_404040);
        label.setTag(content);
        return label;
    }

    public void highlightInteraction() {
        scenePanel.onInteraction(interaction);
    }

    public void activate() {
        // Labels and icons are hidden while active, but this flag keeps the animation layer
        // visible through setVisible.
        visible = true;
        if (!TextUtils.isEmpty(interaction.getFilename())) {
            interactionController.playInteraction(interaction);
        }
        // Hide all views.
        setViewsVisible(false);
        scenePanel.deselectOthers(this);
    }

    public void deactivate() {
        visible = false;
        // The interaction is queued with the manager before the panel reselects every overlay.
        interactionController.queueInteraction(interaction);
        scenePanel.selectAll();
    }

    /**
     * Labels and icons follow interactionSelected directly, while the animation layer is hidden
     * only when the overlay is neither selected nor active. Example: an unselected but activated
     * overlay keeps its layer visible.
     */
    public void setVisible(boolean interactionSelected) {
        setViewsVisible(interactionSelected);
        if (animationLayer == null) {
            return;
        }
        if (!interactionSelected && !visible) {
            animationLayer.setVisibility(View.INVISIBLE);
        } else {
            animationLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the field of the same name, so this never changes the active flag.
     */
    private void setViewsVisible(boolean visible) {
        // Show/hide all views
        for (final MGTextView textView : textViews) {
            textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        for (final ImageView imageView : imageViews) {
            imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public DTInteraction getInteraction() {
        return interaction;
    }

    public AnimationLayer getAnimationLayer() {
        return animationLayer;
    }

    /**
     * Null until show runs.
     */
    public DemoToolActivity getActivity() {
        return activity;
    }
}
