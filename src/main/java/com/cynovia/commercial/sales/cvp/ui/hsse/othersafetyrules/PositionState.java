/*
 * Tracks three wrapping indexes into a list of count rules: the rule shown (center) and its two
 * neighbours, starting at left = count-1, center = 0, right = 1. The carousel reads left or right
 * to pick the rule to bind, then calls shiftLeft or shiftRight.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;

public final class PositionState {
    private int leftIndex;
    private int centerIndex;
    private int rightIndex;
    private int count;

    public PositionState(int ruleCount) {
        count = ruleCount;
        leftIndex = ruleCount - 1;
        centerIndex = 0;
        // For count 1 all three indexes are 0; count 0 throws ArithmeticException from 1 % 0.
        rightIndex = 1 % ruleCount;
    }

    /**
     * Moves all three indexes one step down with wrap-around; for count 4, (3,0,1) becomes
     * (2,3,0).
     */
    public void shiftLeft() {
        int temp = leftIndex;
        int centerTemp = centerIndex;
        if (leftIndex - 1 < 0) { // avoid negative position
            leftIndex = (leftIndex - 1 + count) % count;
        } else {
            leftIndex = (leftIndex - 1) % count;
        }
        centerIndex = temp;

        rightIndex = centerTemp;
        if(AppConfig.debugMode) {
            Log.d("HsseOtherSafetyState", "leftPositionIndex=" + leftIndex + "; centerPositionIndex=" + centerIndex + "; rightPositionIndex=" + rightIndex + "; ");
        }
    }

    /**
     * Moves the window one step up; for count 4, (3,0,1) becomes (0,1,2).
     */
    public void shiftRight() {
        int temp = centerIndex;
        int rightTemp = rightIndex;
        rightIndex = (rightIndex + 1) % count;

        leftIndex = temp;
        centerIndex = rightTemp;
        if(AppConfig.debugMode) {
            Log.d("HsseOtherSafetyState", "leftPositionIndex=" + leftIndex + "; centerPositionIndex=" + centerIndex + "; rightPositionIndex=" + rightIndex + "; ");
        }
    }

    public int getLeftIndex() { return leftIndex; }

    public int getCenterIndex() { return centerIndex; }

    public int getRightIndex() { return rightIndex; }
}
