/*
 * Tracks which of four image views sits in each carrousel slot and which rule index each slot
 * shows. moveForward and moveBackward rotate the view references and the indices together, so the
 * view getters and the index getters describe the same slots. HsseCarrouselView reads both before
 * a move to build the animation, then calls the move.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.carrousel;

import android.util.Log;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.AppConfig;

public final class CarrouselState {

    /**
     * Both moves keep the four indices consecutive modulo count: leftIn = leftOut + 1, center =
     * leftIn + 1, rightIn = center + 1.
     */
    private int leftOutIndex;
    private int leftInIndex;
    private int centerIndex;
    private int rightInIndex;

    private int count;

    private ImageView slot0View;
    private ImageView slot1View;
    private ImageView slot2View;
    private ImageView slot3View;

    /**
     * count must be at least 2 for these indices to be valid. With count 5 the start is leftOut 3,
     * leftIn 4, center 0, rightIn 1.
     */
    public CarrouselState(int count, ImageView slot0View, ImageView slot1View, ImageView slot2View, ImageView slot3View) {
        this.count = count;

        this.slot0View = slot0View;
        this.slot1View = slot1View;
        this.slot2View = slot2View;
        this.slot3View = slot3View;

        leftOutIndex = count - 2;
        leftInIndex = count - 1;
        centerIndex = 0;
        rightInIndex = 1;
    }

    // Rotates the views one slot to the right and steps every index back by one, wrapping around.
    public void moveForward() {
        ImageView tmp = slot3View;
        ImageView tmp1 = slot0View;
        ImageView tmp2 = slot1View;
        ImageView tmp3 = slot2View;

        slot0View = tmp;
        slot1View = tmp1;
        slot2View = tmp2;
        slot3View = tmp3;

        int tmpLeftInIndex = leftOutIndex;
        int tmpCenterIndex = leftInIndex;
        int tmpRightInIndex = centerIndex;

        // Wraps below zero: leftOutIndex 0 with count 5 gives -1 + 5 = 4. Otherwise it simply
        // drops by one, for example from 3 to 2.
        int tmpLeftOutIndex;
        if ((leftOutIndex - 1) < 0) {
            tmpLeftOutIndex = leftOutIndex - 1 + count;
            tmpLeftOutIndex = tmpLeftOutIndex % count;
        }else{
            tmpLeftOutIndex = (leftOutIndex - 1) % count;
        }

        leftOutIndex = tmpLeftOutIndex;
        leftInIndex = tmpLeftInIndex;
        centerIndex = tmpCenterIndex;
        rightInIndex = tmpRightInIndex;

        if (AppConfig.debugMode) {
            Log.d("hsseCarrouselState", "leftOutPositionIndex=" + leftOutIndex + "; leftInPositionIndex=" + leftInIndex +
                    "; centerPositionIndex=" + centerIndex + "; rightInPositionIndex=" + rightInIndex + "; ");
        }
    }

    // Rotates the views one slot to the left and steps every index forward by one, wrapping around.
    public void moveBackward() {
        ImageView tmp1 = slot1View;
        ImageView tmp2 = slot2View;
        ImageView tmp3 = slot3View;
        ImageView tmp = slot0View;

        slot0View = tmp1;
        slot1View = tmp2;
        slot2View = tmp3;
        slot3View = tmp;

        int tmpLeftOutIndex = leftInIndex;
        int tmpLeftInIndex = centerIndex;
        int tmpCenterIndex = rightInIndex;
        // Only rightIn needs a freshly computed value, and it wraps upward: 4 + 1 with count 5
        // gives 0.
        int tmpRightInIndex = (rightInIndex + 1) % count;

        leftOutIndex = tmpLeftOutIndex;
        leftInIndex = tmpLeftInIndex;
        centerIndex = tmpCenterIndex;
        rightInIndex = tmpRightInIndex;

        if (AppConfig.debugMode) {
            Log.d("hsseCarrouselState", "leftOutPositionIndex=" + leftOutIndex + "; leftInPositionIndex=" + leftInIndex +
                    "; centerPositionIndex=" + centerIndex + "; rightInPositionIndex=" + rightInIndex + "; ");
        }
    }

    public ImageView getLeftOutView() {
        return slot0View;
    }

    public ImageView getLeftInView() {
        return slot1View;
    }

    public ImageView getCenterView() {
        return slot2View;
    }

    public ImageView getRightInView() {
        return slot3View;
    }

    public int getRightInIndex() {
        return rightInIndex;
    }

    public int getCenterIndex() {
        return centerIndex;
    }

    public int getLeftInIndex() {
        return leftInIndex;
    }

    public int getLeftOutIndex() {
        return leftOutIndex;
    }

    /**
     * The index after rightIn, for example 0 when rightIn is 4 of 5. showNext passes this rule to
     * the entering view, and moveBackward then makes it the new rightInIndex.
     */
    public int getNextIndex() {
        return (rightInIndex + 1) % count;
    }
}
