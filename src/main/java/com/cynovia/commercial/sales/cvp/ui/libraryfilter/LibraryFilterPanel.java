package com.cynovia.commercial.sales.cvp.ui.libraryfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryPanel;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

/**
 * The tag filter panel right of the library (farRightPanelInner): categories as groups, their
 * visible tags as children. The selected tags filter the library panel (filterHost).
 */
public class LibraryFilterPanel extends FrameLayout {

    /** Told whenever the user changes the selected tags. */
    public interface TagsListener {
        void onTagsChanged(Tag[] tags);
    }

    /** One-shot: told once when the user next changes the filter. */
    public interface OnFilterChangedListener {
        void onFilterChanged();
    }

    LibraryFilterAdapter adapter;
    FolderActivity activity;
    LibraryPanel filterHost;
    TagsListener listener;
    private OnFilterChangedListener filterChangedListener;

    public LibraryFilterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryFilterPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        ExpandableListView list = (ExpandableListView) findViewById(R.id.far_right_expandablelist);
        adapter = new LibraryFilterAdapter(this, list);
        list.setAdapter(adapter);
        list.setOnChildClickListener(new LibraryFilterChildClickListener(this));
    }

    /** Links the panel to the library it filters; the filter starts with the user's initial tags. */
    public final void attach(LibraryPanel libraryPanel, FolderActivity activity) {
        this.filterHost = libraryPanel;
        this.activity = activity;
        adapter.setDefaultTagId(UserSettingsRepo.get().getDefaultOU());
        setFilter(false, null, TagRepo.getInitialTags());
    }

    public final void setTagsListener(final TagsListener tagsListener) {
        listener = new TagsListener() {
            @Override
            public void onTagsChanged(Tag[] tags) {
                tagsListener.onTagsChanged(tags);
                OnFilterChangedListener changed = filterChangedListener;
                filterChangedListener = null;
                if (changed != null) {
                    changed.onFilterChanged();
                }
            }
        };
    }

    public final void setCategories(List<Category> categories) {
        adapter.setCategories(categories);
    }

    public final void setTags(List<Tag> tags) {
        adapter.setTags(tags);
    }

    /**
     * Selects exactly the given tags and filters the library by them. With notify the tags
     * listener hears of it; onChanged is told when the user next changes the filter.
     */
    public final void setFilter(boolean notify, OnFilterChangedListener onChanged, Tag[] tags) {
        filterChangedListener = null;
        adapter.setSelectedTags(tags);
        adapter.removeOrphanedSelections();
        adapter.notifyDataSetChanged();
        filterHost.getAdapter().setTags(adapter.getSelectedTags());
        filterHost.applyFilter();
        if (notify && listener != null) {
            listener.onTagsChanged(adapter.getSelectedTags());
        }
        filterChangedListener = onChanged;
    }
}
