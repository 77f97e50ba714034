/*
 * Tracks which panel of the folder screen is showing and moves the main horizontal scroll view to
 * match. The six states form two rows: normal (folder list, library, filter) and presentation
 * (base, library, filter). transitionTo records the new state and picks the scroll offset and
 * layout change from the old and new states. Swipe gestures and PanelController both go through
 * it. A state must be set with setState before the first transition.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.widget.HorizontalScrollView;

import com.cynovia.commercial.sales.cvp.ui.SwipeTouchListener;

/**
 * Manages view state transitions for the folder screen.
 */
public final class ViewStateController {
    
    private final FolderActivity activity;
    /**
     * Taken from the activity once, in the constructor, so the activity's scroll view must exist
     * by then.
     */
    private final HorizontalScrollView scrollView;
    private ViewState currentState;
    
    public enum ViewState {
        FOLDER_LIST_OPEN,
        LIBRARY_OPEN,
        FILTER_OPEN,
        PRESENTATION_MODE,
        PRESENTATION_MODE_LIBRARY_OPEN,
        PRESENTATION_MODE_FILTER_OPEN;
        
        public boolean isFilterState() {
            switch (this) {
            case FILTER_OPEN:
            case PRESENTATION_MODE_FILTER_OPEN:
                return true;
            default:
                return false;
            }
        }
        
        public boolean isPresentationState() {
            switch (this) {
            case PRESENTATION_MODE_FILTER_OPEN:
            case PRESENTATION_MODE_LIBRARY_OPEN:
            case PRESENTATION_MODE:
                return true;
            default:
                return false;
            }
        }
    }
    
    public ViewState getState() {
        return currentState;
    }
    
    /**
     * Records the state only, with no scrolling and no panel refresh.
     */
    public void setState(ViewState state) {
        currentState = state;
    }
    
    public ViewStateController(FolderActivity activity) {
        this.activity = activity;
        this.scrollView = activity.getMainScrollView();
        this.gestureListener = new SwipeTouchListener(activity) {
            @Override
            public void onSwipeLeft() {
                // Swipes are ignored while the presenter's pending actions require a refresh. A
                // left swipe moves one panel toward the folder list or the presentation base.
                // States already at that end do nothing.
                if (!ViewStateController.this.activity.getPresenter().getPendingActions().isRefreshRequired()) {
                    switch (currentState) {
                    case FILTER_OPEN:
                        transitionTo(ViewState.LIBRARY_OPEN);
                        break;
                    case LIBRARY_OPEN:
                        transitionTo(ViewState.FOLDER_LIST_OPEN);
                        break;
                    case PRESENTATION_MODE_LIBRARY_OPEN:
                        transitionTo(ViewState.PRESENTATION_MODE);
                        break;
                    case PRESENTATION_MODE_FILTER_OPEN:
                        transitionTo(ViewState.PRESENTATION_MODE_LIBRARY_OPEN);
                        break;
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                // A right swipe moves one panel toward the filter. FILTER_OPEN and
                // PRESENTATION_MODE_FILTER_OPEN do nothing.
                if (!ViewStateController.this.activity.getPresenter().getPendingActions().isRefreshRequired()) {
                    switch (currentState) {
                    case FOLDER_LIST_OPEN:
                        transitionTo(ViewState.LIBRARY_OPEN);
                        break;
                    case LIBRARY_OPEN:
                        transitionTo(ViewState.FILTER_OPEN);
                        break;
                    case PRESENTATION_MODE:
                        transitionTo(ViewState.PRESENTATION_MODE_LIBRARY_OPEN);
                        break;
                    case PRESENTATION_MODE_LIBRARY_OPEN:
                        transitionTo(ViewState.PRESENTATION_MODE_FILTER_OPEN);
                        break;
                    }
                }
            }
        };
    }
    
    /**
     * Transitions the view to a new state.
     */
    public void transitionTo(ViewState newState) {
        // Panels are refreshed before the state changes, so refreshPanels still sees the old state
        // through getState.
        activity.refreshPanels();
        
        ViewState oldState = currentState;
        currentState = newState;
        
        // Offsets are multiples of getPanelWidth. With a width of 400, normal mode puts the folder
        // list at 0, the library at 400 and the filter at 800. Presentation mode puts the base at
        // 400, the library at 800 and the filter at 1200. Pairs not handled below leave the scroll
        // position unchanged, and a null old state throws here.
        switch (oldState) {
        case FOLDER_LIST_OPEN:
            // Leaving the folder list
            switch (currentState) {
            case LIBRARY_OPEN:
                activity.getMyListPanel().redrawSearchField();
                break;
            case PRESENTATION_MODE:
                activity.enterPresentationLayout();
                break;
            }
            // Every move out of the folder list scrolls to one panel width, whatever the target
            // state.
            scrollView.smoothScrollTo(activity.getPanelWidth(), 0);
            break;
            
        case LIBRARY_OPEN:
            // Leaving the library panel
            int width = activity.getPanelWidth();
            switch (currentState) {
            case FOLDER_LIST_OPEN:
                scrollView.smoothScrollTo(0, 0);
                break;
            case PRESENTATION_MODE:
                activity.enterPresentationLayout();
                scrollView.smoothScrollTo(width, 0);
                break;
            case FILTER_OPEN:
                scrollView.smoothScrollTo(width * 2, 0);
                break;
            }
            break;
            
        case PRESENTATION_MODE:
            int presWidth = activity.getPanelWidth();
            switch (currentState) {
            case PRESENTATION_MODE_LIBRARY_OPEN:
                scrollView.smoothScrollTo(presWidth * 2, 0);
                break;
            case LIBRARY_OPEN:
                // Leaving presentation for the library restores the normal layout without
                // scrolling.
                activity.restoreNormalLayout();
                break;
            }
            break;
            
        case PRESENTATION_MODE_LIBRARY_OPEN:
            int libWidth = activity.getPanelWidth();
            switch (currentState) {
            case PRESENTATION_MODE_FILTER_OPEN:
                scrollView.smoothScrollTo(libWidth * 3, 0);
                break;
            case PRESENTATION_MODE:
                scrollView.smoothScrollTo(libWidth, 0);
                break;
            case LIBRARY_OPEN:
                activity.restoreNormalLayout();
                break;
            }
            break;
            
        case PRESENTATION_MODE_FILTER_OPEN:
            int filterWidth = activity.getPanelWidth();
            switch (currentState) {
            case PRESENTATION_MODE_LIBRARY_OPEN:
                scrollView.smoothScrollTo(filterWidth * 2, 0);
                break;
            case PRESENTATION_MODE:
                scrollView.smoothScrollTo(filterWidth, 0);
                break;
            case LIBRARY_OPEN:
                activity.restoreNormalLayout();
                break;
            }
            break;
            
        case FILTER_OPEN:
            int filterPanelWidth = activity.getPanelWidth();
            switch (currentState) {
            case LIBRARY_OPEN:
                scrollView.smoothScrollTo(filterPanelWidth, 0);
                break;
            case FOLDER_LIST_OPEN:
                scrollView.smoothScrollTo(0, 0);
                break;
            case PRESENTATION_MODE:
                activity.enterPresentationLayout();
                scrollView.smoothScrollTo(filterPanelWidth, 0);
                break;
            }
            break;
        }
        
        // The activity is told the new state after any scroll has been started.
        activity.updatePanelState(currentState);
    }
    
    /**
     * Assigned in the constructor. The swipe handlers read currentState when a swipe happens, not
     * when the listener is created.
     */
    final SwipeTouchListener gestureListener;
}
