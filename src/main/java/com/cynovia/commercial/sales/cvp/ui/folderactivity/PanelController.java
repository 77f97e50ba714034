/*
 * Holds the folder screen's side panels (folder list, library, library filter and my list) and
 * turns the filter button, back and "open my materials" into view-state transitions. State lives
 * in a ViewStateController that is created here and set to FOLDER_LIST_OPEN without a transition.
 * The panels stay null until their init or set methods run. setLibraryPanel must come before
 * setFilterPanel, closeLibrary and openMyMaterials, because all three use the library panel.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryAdapter;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryPanel;
import com.cynovia.commercial.sales.cvp.ui.libraryfilter.LibraryFilterPanel;
import com.cynovia.commercial.sales.cvp.ui.mylist.MyListPanel;

/**
 * Handles panel switching and UI state for the folder screen.
 */
public final class PanelController {
    
    private FolderActivity activity;
    private DocumentSectionsView folderList;
    private LibraryPanel libraryPanel;
    private LibraryFilterPanel filterPanel;
    private MyListPanel myListPanel;
    private ViewStateController viewState;
    
    public PanelController(FolderActivity activity) {
        this.activity = activity;
        this.viewState = new ViewStateController(activity);
        // setState only records the state and does not scroll. Without it, the first transitionTo
        // would switch on a null state and throw a NullPointerException.
        viewState.setState(ViewStateController.ViewState.FOLDER_LIST_OPEN);
    }
    
    public ViewStateController getViewState() {
        return viewState;
    }
    
    public void initFolderList(FolderActivity activity) {
        // Builds the list with the activity passed here, not the one stored by the constructor.
        folderList = new DocumentSectionsView(activity);
    }
    
    public LibraryPanel getLibraryPanel() {
        return libraryPanel;
    }
    
    public void setLibraryPanel(LibraryPanel panel, int slotNumber) {
        libraryPanel = panel;
        // Gives the panel the activity and selects the given slot as soon as the panel is stored.
        libraryPanel.setActivity(activity);
        libraryPanel.setSelectedIndex(slotNumber);
    }
    
    public void refreshFolders() {
        activity.loadFolders();
    }
    
    public DocumentSectionsView getFolderList() {
        return folderList;
    }
    
    public void closeLibrary() {
        // Requires both setLibraryPanel and initFolderList to have run.
        libraryPanel.refresh();
        folderList.sortSections();
    }
    
    public void toggleLibrary() {
        // From the presentation filter, this goes to the presentation library. From every other
        // state, including PRESENTATION_MODE, it goes to the normal library, and transitionTo then
        // restores the normal layout when leaving a presentation state.
        if (viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE_FILTER_OPEN) {
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE_LIBRARY_OPEN);
        } else {
            viewState.transitionTo(ViewStateController.ViewState.LIBRARY_OPEN);
        }
    }
    
    public void setViewState(ViewStateController.ViewState state) {
        viewState.transitionTo(state);
    }
    
    public boolean isPresentationMode() {
        // Matches the same three states as ViewState.isPresentationState.
        return viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE 
                || viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE_LIBRARY_OPEN 
                || viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE_FILTER_OPEN;
    }
    
    public LibraryFilterPanel getFilterPanel() {
        return filterPanel;
    }
    
    public void setFilterPanel(LibraryFilterPanel panel) {
        filterPanel = panel;
        // Attaches to the library panel stored at this moment, so a later setLibraryPanel does not
        // reach this filter panel.
        filterPanel.attach(libraryPanel, activity);
    }
    
    public void onClick_FilterResultsButton() {
        // Toggles between library and filter within the current mode. In FOLDER_LIST_OPEN or
        // PRESENTATION_MODE the button does nothing.
        if (viewState.getState() == ViewStateController.ViewState.LIBRARY_OPEN) {
            viewState.transitionTo(ViewStateController.ViewState.FILTER_OPEN);
        } else if (viewState.getState() == ViewStateController.ViewState.FILTER_OPEN) {
            viewState.transitionTo(ViewStateController.ViewState.LIBRARY_OPEN);
        } else if (viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE_LIBRARY_OPEN) {
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE_FILTER_OPEN);
        } else if (viewState.getState() == ViewStateController.ViewState.PRESENTATION_MODE_FILTER_OPEN) {
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE_LIBRARY_OPEN);
        }
    }
    
    public void goBack() {
        // Each state has a fixed target. The folder list and the library swap with each other, and
        // the filter falls back to the folder list. In presentation mode, the base state and the
        // library swap, and the filter returns to the base state.
        switch (viewState.getState()) {
        case FOLDER_LIST_OPEN:
            viewState.transitionTo(ViewStateController.ViewState.LIBRARY_OPEN);
            break;
        case LIBRARY_OPEN:
            viewState.transitionTo(ViewStateController.ViewState.FOLDER_LIST_OPEN);
            break;
        case FILTER_OPEN:
            viewState.transitionTo(ViewStateController.ViewState.FOLDER_LIST_OPEN);
            break;
        case PRESENTATION_MODE:
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE_LIBRARY_OPEN);
            break;
        case PRESENTATION_MODE_LIBRARY_OPEN:
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE);
            break;
        case PRESENTATION_MODE_FILTER_OPEN:
            viewState.transitionTo(ViewStateController.ViewState.PRESENTATION_MODE);
            break;
        }
    }
    
    public MyListPanel getMyListPanel() {
        return myListPanel;
    }
    
    public void setMyListPanel(MyListPanel panel) {
        myListPanel = panel;
        myListPanel.attach(activity);
    }
    
    public void openMyMaterials() {
        LibraryAdapter.LibrarySection section = LibraryAdapter.LibrarySection.MyMaterials;
        // Expands index 1 of the drop-down, then resets the adapter to the My Materials section
        // before the list is redrawn.
        libraryPanel.getRedDropDown().expandPanel(1);
        libraryPanel.getAdapter().setSection(section);
        // The cast selects the DocumentType overload for the null argument.
        libraryPanel.getAdapter().setDocumentType((DocumentType) null);
        libraryPanel.getAdapter().notifyDataSetChanged();
        libraryPanel.refreshTabIcons();
        // Always ends in the normal library, even when called during presentation mode.
        viewState.transitionTo(ViewStateController.ViewState.LIBRARY_OPEN);
    }
}
