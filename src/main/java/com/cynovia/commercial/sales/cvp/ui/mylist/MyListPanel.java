/*
 * Hosts the folder list panel, which has two views of the same folders: a flat list sorted by name
 * and an expandable list grouped by type. Each view has a normal adapter and an edit adapter that
 * are swapped when edit mode toggles. onFinishInflate finds the child views and wires their
 * listeners, and attach() must follow it to create the four adapters, which read the shared folder
 * list through getFolders() and the query through getSearchText(). The name, type and search
 * buttons act as a three-way mode switch. A folder passed to setPendingFolder or
 * deferFolderRefresh is highlighted and opened on the next refreshPending().
 */
package com.cynovia.commercial.sales.cvp.ui.mylist;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionExpandableListAdapter;
import com.cynovia.commercial.sales.cvp.ui.common.SelectionListAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderController;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel that lists the user's folders
 */

public class MyListPanel extends RelativeLayout {

    FolderActivity activity;
    private FolderController folderController;
    MGButton newFolderButton;
    MGButton editButton;
    MGButton searchButton;
    private RelativeLayout createDeleteLayout;
    private MGButton nameSortButton;
    private MGButton typeSortButton;
    private RelativeLayout searchLayout;
    private LinearLayout bottomLayout;
    EditText searchField;
    private ImageView searchClearIcon;
    ListView foldersList;
    ExpandableListView foldersTypeList;
    /**
     * These are null until attach() runs, so any method that notifies or swaps adapters needs
     * attach() first.
     */
    FolderListAdapter folderAdapter;
    FolderListAdapter editFolderAdapter;
    FolderExpandableAdapter folderTypeAdapter;
    FolderExpandableAdapter editFolderTypeAdapter;
    /**
     * Folder waiting to be highlighted. refreshPending() consumes it once and then clears it.
     */
    private Folder pendingFolder;
    /**
     * This single list instance is what the adapters read. setFolders() replaces its contents
     * rather than the reference, so getFolders() keeps returning the same object.
     */
    private List<Folder> folders = new ArrayList<>();

    public MyListPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Refreshes all adapters and, if a folder is pending selection,
     * highlights it.
     */
    public final void refreshPending() {
        notifyAdapters();
        // make sure the folder is highlighted
        if (pendingFolder != null) {
            highlightFolder(pendingFolder);
            // open the folder unless the activity already has it
            if (!activity.canOpenFolder(pendingFolder)) {
                openFolder(pendingFolder);
            }
            // Clearing the field stops later refreshes from highlighting or reopening the same
            // folder again.
            pendingFolder = null;
        }
    }

    /**
     * All four adapters are rebuilt, including the ones not currently attached to a list, so that
     * switching edit mode shows current data.
     */
    public final void notifyAdapters() {
        folderAdapter.notifyDataSetChanged();
        editFolderAdapter.notifyDataSetChanged();
        folderTypeAdapter.notifyDataSetChanged();
        editFolderTypeAdapter.notifyDataSetChanged();
    }

    public final FolderActivity getActivity() {
        return activity;
    }

    public final FolderController getFolderController() {
        return folderController;
    }

    public final void hideSearchKeyboard() {
        // Runs on the UI thread 200 ms after the call, then drops focus from the search field and
        // hides the keyboard.
        searchField.postDelayed(new Runnable() {
            @Override
            public final void run() {
                searchField.clearFocus();
                KeyboardUtils.hideKeyboard(searchField);
            }
        }, 200);
    }

    @Override
    protected void onFinishInflate() {
        // In a layout editor preview there is no activity or controller, so the view lookups and
        // listeners are skipped.
        if (isInEditMode())
            return;

        // init views

        editButton = (MGButton) findViewById(R.id.editFolderButton);
        editButton.setSelected(false);
        searchField = (EditText) findViewById(R.id.searchField);
        searchLayout = (RelativeLayout) findViewById(R.id.relativeSearch);
        searchClearIcon = (ImageView) findViewById(R.id.imageViewSearchCross);
        nameSortButton = (MGButton) findViewById(R.id.folderNameButton);
        // The panel starts in name mode, which matches the initial visibilities set further down.
        nameSortButton.setSelected(true);
        typeSortButton = (MGButton) findViewById(R.id.folderTypeButton);
        typeSortButton.setSelected(false);
        searchButton = (MGButton) findViewById(R.id.folderSearchButton);
        searchButton.setSelected(false);
        createDeleteLayout = (RelativeLayout) findViewById(R.id.createDeleteFolderLayout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        newFolderButton = (MGButton) findViewById(R.id.newFolderButton);
        foldersList = (ListView) findViewById(R.id.foldersListView);
        foldersTypeList = (ExpandableListView) findViewById(R.id.foldersTypeListView);

        // hook events to views

        nameSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(true, false, false);
                // After switching modes, the activity's current folder is made the only selected
                // row in the name list.
                folderAdapter.removeFolder(activity.getCurrentFolder());
            }
        });
        typeSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(false, true, false);
                // In type mode the current folder is selected through the expandable adapter
                // instead.
                folderTypeAdapter.selectFolder(activity.getCurrentFolder());
            }
        });
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterMode(false, false, true);
                folderAdapter.removeFolder(activity.getCurrentFolder());
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button's selected state is the single flag that stores edit mode.
                setEditMode(!editButton.isSelected());
            }
        });
        searchClearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        searchField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (AppConfig.debugMode) {
                    Log.d("tracer", "typed onKey: keyCode=" + keyCode + ", event=" + event);
                }
                // Returning false lets the key reach the field, so typing still works.
                return false;
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rst = false;

                // The keyboard's search action only hides the keyboard and moves focus to the
                // list. Filtering already happens on every text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(searchField);
                    rst = true;
                    foldersList.requestFocus();
                }

                return rst;
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reloads the folders through the activity and then requests focus back
                // for the search field. The folder adapter filters rows with getSearchText() when
                // it is rebuilt.
                if (AppConfig.debugMode) {
                    Log.d("tracer", "typed afterTextChanged: " + s);
                }

                // no new line for search text field
                for (int i = s.length(); i > 0; i--) {
                    // The loop walks from the end, so removing a newline does not shift the
                    // characters still to be checked. For "ab\n" (length 3), i = 3 looks at index
                    // 2 and deletes it. Editing the Editable here fires the watcher again.
                    CharSequence c = s.subSequence(i - 1, i);
                    if (c.toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }

                // reflect the search
                activity.loadFolders();
                // The focus is lost, just fix that.
                searchField.requestFocus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (AppConfig.debugMode) {
                    Log.d("tracer", "typed beforeTextChanged: " + s);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (AppConfig.debugMode) {
                    Log.d("tracer", "typed onTextChanged: " + s);
                }
                // While in search mode, each text change drops any edit-mode selection and resets
                // the new/delete button label to match the current mode.
                if (searchButton.isSelected()) {
                    editFolderAdapter.clearSelection();
                    editFolderTypeAdapter.clearSelection();
                    newFolderButton.setText(isEditMode()
                            ? R.string.delete_folders_upper
                            : R.string.new_folder_upper);
                }
            }
        });

        // The initial state matches name mode: flat list shown, type list hidden without giving up
        // its space, and search bar removed.
        foldersList.setVisibility(View.VISIBLE);
        foldersTypeList.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.GONE);

        foldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                    long id) {
                // The adapter is read from the parent because it may be either the normal or the
                // edit adapter. Header rows are ignored.
                SelectionListAdapter adapter = (SelectionListAdapter) parent.getAdapter();
                Object item = adapter.getItem(position);
                if (item instanceof Folder) {
                    Folder folder = (Folder) item;
                    if (!editButton.isSelected()) {
                        // Row clicks are handled only in normal mode. The list is redrawn only
                        // when the selection actually changed, and the folder is opened only when
                        // it is not already the current one.
                        if (adapter.toggleSelection(position)) {
                            adapter.notifyDataSetChanged();
                        }
                        if (!folderController.getDocumentActions().isCurrentFolder(folder)) {
                            openFolder(folder);
                        }
                    }
                }
            }
        });

        foldersTypeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // The adapter is chosen the same way setEditMode() attached it, so the group and
                // child positions refer to the right data.
                SelectionExpandableListAdapter adapter = editButton.isSelected()
                        ? editFolderTypeAdapter
                        : folderTypeAdapter;
                Folder folder = (Folder) adapter.getChild(groupPosition, childPosition);
                if (!editButton.isSelected()) {
                    if (!activity.canOpenFolder(folder)) {
                        folderController.selectFolder(folder);
                        folderController.showFolder(folder);
                        folderController.refresh();
                    }
                    folderAdapter.notifyDataSetChanged();
                    if (adapter.toggleChildSelection(groupPosition, childPosition)) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Returning true marks the click as consumed in both modes.
                return true;
            }
        });
    }

    /**
     * Opens the given folder and refreshes the folder list.
     *
     * @param folder Folder to be opened.
     */
    private void openFolder(Folder folder) {
        // The folder is selected and shown, the controller refreshes, and then the name list is
        // rebuilt so its highlight follows the new current folder.
        folderController.selectFolder(folder);
        folderController.showFolder(folder);
        folderController.refresh();
        folderAdapter.notifyDataSetChanged();
    }

    public final String getSearchText() {
        // String.valueOf turns a null Editable into the text "null", so the result itself is never
        // null.
        return String.valueOf(searchField.getText());
    }

    public final ListView getFoldersList() {
        return foldersList;
    }

    public final ExpandableListView getFoldersTypeList() {
        return foldersTypeList;
    }

    public final boolean isEditMode() {
        return editButton.isSelected();
    }

    private void expandAllGroups() {
        // The group count is read from whichever adapter is attached at the moment, so this must
        // run after each setAdapter.
        for (int pos = 0; pos < foldersTypeList.getExpandableListAdapter().getGroupCount();
                pos++) {
            foldersTypeList.expandGroup(pos);
        }
    }

    public final void setFilterMode(boolean name, boolean type, boolean search) {
        nameSortButton.setSelected(name);
        typeSortButton.setSelected(type);
        searchButton.setSelected(search);

        // Callers pass exactly one true flag. If all three are false, the search text is still
        // cleared but no view visibility changes.
        if (!search) {
            // remove search text
            searchField.setText("");
            KeyboardUtils.hideKeyboard(searchField);
        }

        if (search) {
            // search, so show name list and hide type list
            searchLayout.setVisibility(View.VISIBLE);
            foldersList.setVisibility(View.VISIBLE);
            foldersTypeList.setVisibility(View.INVISIBLE);
        } else if (name) {
            // name, so show name list and hide type list
            foldersList.setVisibility(View.VISIBLE);
            foldersTypeList.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.GONE);
        } else if (type) {
            // type, so hide name list and show type list
            foldersTypeList.setVisibility(View.VISIBLE);
            foldersList.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.GONE);
        }
    }

    public final void highlightFolder(Folder folder) {
        // In type mode the argument is not used; the activity's current folder is selected
        // instead.
        if (nameSortButton.isSelected() || searchButton.isSelected()) {
            folderAdapter.removeFolder(folder);
        } else if (typeSortButton.isSelected()) {
            folderTypeAdapter.selectFolder(activity.getCurrentFolder());
        }
    }

    public final void setPendingFolder(Folder folder) {
        pendingFolder = folder;
    }

    public final void setEditMode(boolean editMode) {
        // Both edit adapters lose their selection on every toggle, so each edit session starts
        // with nothing selected.
        editButton.setSelected(editMode);
        editFolderAdapter.clearSelection();
        editFolderTypeAdapter.clearSelection();

        if (editMode) {
            newFolderButton.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        } else {
            newFolderButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }

        // Swapping adapters replaces the rows, so the type groups are expanded again for the
        // adapter just attached.
        foldersList.setAdapter(editMode ? editFolderAdapter : folderAdapter);
        foldersTypeList.setAdapter(editMode ? editFolderTypeAdapter : folderTypeAdapter);
        expandAllGroups();
        expandAllGroups();

        if (editMode) {
            editButton.setBackgroundResource(R.drawable.my_list_button_cancel);
        } else {
            editButton.setBackgroundColor(getResources().getColor(R.color.yellow_grey_fbce07));
        }
        editButton.setText(editMode ? R.string.cancel_upper : R.string.edit_upper);
        editButton.setTextColorRes(editMode ? R.color.white_ffffff : R.color.grey_medium_weak_595959);
    }

    public final void attach(FolderActivity activity) {
        // The adapters need the views found in onFinishInflate, so attach() must run after
        // inflation. All four must exist before refreshPending() notifies them.
        this.activity = activity;
        this.folderController = activity.getPresenter();

        folderAdapter = new FolderListAdapter(this, false);
        editFolderAdapter = new FolderListAdapter(this, true);
        foldersList.setAdapter(folderAdapter);

        folderTypeAdapter = new FolderExpandableAdapter(this, false);
        editFolderTypeAdapter = new FolderExpandableAdapter(this, true);
        foldersTypeList.setAdapter(folderTypeAdapter);

        expandAllGroups();
        foldersTypeList.setSelection(0);
        // Any folder set as pending before attach is applied here, after the first rebuild.
        refreshPending();

        foldersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on either list toggles edit mode, just like the edit button.
                setEditMode(!editButton.isSelected());
                return true;
            }
        });
        foldersTypeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                setEditMode(!editButton.isSelected());
                return true;
            }
        });

        // start with the personal folder shown and the first list entry selected
        activity.clearSelection();
        // The personal folder is always at row 0 of the name adapter, so toggling position 0
        // highlights it.
        folderController.showFolder(folderController.getPersonalFolder());
        folderAdapter.toggleSelection(0);
        folderAdapter.notifyDataSetChanged();
    }

    public final void deleteFolder(final Folder folder) {
        if (ApiRequests.isNetworkAvailable()) {
            // When online, the folder is deleted on the server first, and it is removed locally
            // only in onSuccess.
            ApiRequests.delete("clientFolder/" + folder.getId(), new CvpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    FolderDao.deleteFolderWithSync(folder);
                    if (activity.canOpenFolder(folder))
                        activity.clearSelection();
                    activity.loadFolders();
                }
            });

        } else {
            // Offline, a folder still flagged SyncOperation.Insert is removed outright. Any other
            // folder is marked SyncOperation.Delete and saved instead of being removed.
            if (folder.getDirtyState()== SyncOperation.Insert)
                FolderDao.deleteFolderWithSync(folder);
            else {
                folder.setDirtyState(SyncOperation.Delete);
                FolderDao.updateFolder(folder);
            }
            // If the activity could open the deleted folder, its selection is cleared before the
            // folders reload.
            if (activity.canOpenFolder(folder))
                activity.clearSelection();

            activity.loadFolders();
        }
    }

    public final void updateFolderInList(Folder folder) {
        // Every entry equal to the argument is updated in place, so duplicates are all updated,
        // and then all adapters are rebuilt.
        for (Folder f : folders) {
            if (f.equals(folder)) {
                f.update(folder);
            }
        }
        notifyAdapters();
    }

    /**
     * Reloads the folders and marks the given folder to be highlighted once
     * the panel is refreshed.
     * 
     * @param newFolder the folder to select when the page is ready.
     */
    public final void deferFolderRefresh(Folder newFolder) {
        // The pending folder is applied on the next refreshPending(), not here.
        activity.loadFolders();
        pendingFolder = newFolder;
    }

    public final void redrawSearchField() {
        // Hiding the field and showing it again forces it to be laid out and drawn anew.
        searchField.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
    }

    public final List<Folder> getFolders() {
        return folders;
    }

    public final void setFolders(List<Folder> newFolders) {
        // The list is emptied and then refilled, so an empty argument leaves the adapters with
        // only the personal folder.
        folders.clear();
        folders.addAll(newFolders);
    }
}
