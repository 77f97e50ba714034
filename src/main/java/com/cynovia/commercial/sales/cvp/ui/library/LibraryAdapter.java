/*
 * Feeds an expandable list with library documents grouped by category and tracks their download
 * progress. load runs buildGroups on AsyncTask's thread pool. buildGroups copies the section, tags
 * and document type into the shared query under its lock, keeps the documents matching the library
 * panel's search text, groups them by category name, orders the groups by menu position and each
 * group's documents by date. setGroups then swaps the array in on the UI thread. Progress reaches
 * the adapter through a downloader listener registered in the constructor, so release must be
 * called when the screen goes away.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.LibraryGroupObject;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LibraryDocumentQuery;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.util.MenuOrderComparator;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryAdapter extends BaseExpandableListAdapter {

    /**
     * Passed to the query as its tab; LibraryRowHolder allows edit mode only from MyMaterials.
     */
    public enum LibrarySection {Library, MyMaterials, Favorites, Updates, Search};

    private FolderActivity folderActivity;
    private LibrarySection section = LibrarySection.Library;
    private DocumentType documentType = null;
    private Tag[] tags;
    private List<Integer> expandedGroups = new ArrayList<Integer>();
    /**
     * One query object is shared by every load; buildGroups sets its parameters and reads its
     * documents inside a single synchronized block, because loads can overlap on the thread pool.
     */
    private LibraryDocumentQuery query = new LibraryDocumentQuery();
    /**
     * Latest percentage reported for each document; getDownloadProgress reads it only while the
     * downloader still reports that document as downloading.
     */
    private Map<AbstractDocument, Integer> downloadProgress = new HashMap<AbstractDocument, Integer>();
    /**
     * Time of the last progress-driven refresh, used to allow at most one such refresh per 200 ms.
     */
    private long lastUpdateTime;

    private LibraryGroupObject[] groups;

    private LayoutInflater inflater;

    /** Registered with the downloader's static list for the adapter's life; release removes it. */
    private DocumentDownloader.DownloadListener downloadListener;

    public LibraryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // The anonymous listener refers to this adapter, so it keeps the adapter alive while
        // registered; storing it in the field lets release remove the same instance.
        DocumentDownloader.addListener(downloadListener = new DocumentDownloader.DownloadListener() {
            @Override
            public void onProgress(AbstractDocument document, int progress) {
                // Progress is stored under the object returned by asPublicDocumentVersion or
                // asPrivateDocument; a document that is neither is not recorded.
                if (document.isPublicDocumentVersion()) {
                    updateProgress(document.asPublicDocumentVersion(), progress);
                } else if (document.isPrivateDocument()) {
                    updateProgress(document.asPrivateDocument(), progress);
                }
            }

            // Completion needs no handling here, because a progress of 100 already forces a
            // refresh in updateProgress.
            @Override public void onDownloaded(AbstractDocument document) {}
        });
    }

    /**
     * stops the download progress updates, when the screen showing this adapter is destroyed.
     */
    public final void release() {
        DocumentDownloader.removeListener(downloadListener);
    }

    /**
     * this method must be invoked before this adapter can be used.
     *
     * @param folderActivity the activity displaying the library.
     */
    public final void setFolderActivity(FolderActivity folderActivity) {
        this.folderActivity = folderActivity;
    }

    /**
     * @return the folder activity.
     */
    public final FolderActivity getFolderActivity() {
        return folderActivity;
    }

    /**
     * toggles whether a group is expanded or not.
     *
     * @param groupPosition the index of the group.
     */
    public final void toggleExpanded(int groupPosition) {
        if (expandedGroups.contains(groupPosition)) {
            // The cast picks remove(Object), so the index value is removed rather than the element
            // at that position.
            expandedGroups.remove((Integer) groupPosition);
        } else {
            expandedGroups.add(groupPosition);
        }
    }

    /**
     * characterize subsequent queries with the given document type.
     *
     * @param documentType the document type to filter documents on.
     */
    public final void setDocumentType(DocumentType documentType) {
        // Read only by the next buildGroups, which hands it to the query unchanged.
        this.documentType = documentType;
    }

    /**
     * characterize subsequent queries with the given tags.
     *
     * @param tags the tags to filter documents on.
     */
    public final void setTags(Tag[] tags) {
        this.tags = tags;
    }

    /**
     * characterize subsequent queries with the given section.
     *
     * @param section the section to filter documents on.
     */
    public final void setSection(LibrarySection section) {
        this.section = section;
    }

    /**
     * @return the most recent section that was set.
     */
    public final LibrarySection getSection() {
        return section;
    }

    /**
     * loads all relevant documents asynchronously and displays them.
     */
    public final void load() {
        // Runs on the thread pool rather than serially, so several loads can be in flight at once,
        // and the one whose onPostExecute runs last decides the groups shown.
        new AsyncTask<Void, Void, LibraryGroupObject[]>() {
            protected LibraryGroupObject[] doInBackground(Void... params) {
                return buildGroups();
            }

            protected void onPostExecute(LibraryGroupObject[] result) {
                setGroups(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * sets the groups that are shown in the list.
     *
     * @param documentGroups the groups to display.
     */
    protected void setGroups(LibraryGroupObject[] documentGroups) {
        groups = documentGroups;
        this.notifyDataSetChanged();
    }

    private AbstractDocument getDocument(int groupPosition, int childPosition) {
        return groups[groupPosition].getChild(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDocument(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Example: 4 documents collapsed give 4 rows, with row 3 as the toggle; expanded, they
        // give 5 rows, with row 4 as the toggle.
        int count = this.getChildrenCount(groupPosition);
        // in a group with more than 3 children,
        // the last row is the 'view more' row.
        if (count > 3 && --count == childPosition) {
            return 1;
        }

        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int itemType = this.getChildType(groupPosition, childPosition);
        if (itemType == 1) {
            // the view more row
            LibraryViewMoreHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_right_list_viewmore, null, false);
                holder = new LibraryViewMoreHolder(this, convertView);
                convertView.setTag(holder);
            } else {
                holder = (LibraryViewMoreHolder) convertView.getTag();
            }

            boolean viewMore = expandedGroups.contains(groupPosition);
            // A recycled toggle row may have served another group, so its position is refreshed on
            // every bind.
            holder.position = groupPosition;
            holder.label.setText(viewMore ? R.string.view_less_upper : R.string.view_more_upper);
        } else {
            LibraryRowHolder holder;
            // A recycled document row is recognised by being a RelativeLayout; its tag is then
            // taken to be the LibraryRowHolder stored when the row was inflated.
            if (convertView instanceof RelativeLayout) {
                holder = (LibraryRowHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.library_row, null);
                holder = new LibraryRowHolder(this, convertView);
                convertView.setTag(holder);
            }

            holder.bind(getDocument(groupPosition, childPosition));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires loaded groups. Example: 10 documents give 4 rows when collapsed and 11 when
        // expanded.
        LibraryGroupObject group = groups[groupPosition];
        int size;
        if (group.getChildCount() <= 3) {
            // at most 3.
            size = group.getChildCount();
        } else if (expandedGroups.contains(groupPosition)) {
            // all of them, plus the 'view less' row.
            size = group.getChildCount() + 1;
        } else {
            // the 'more' row.
            size = 3 + 1;
        }

        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return (groups != null) ? groups.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();

            convertView = inflater.inflate(R.layout.row_right_parent_list, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.textView_titleList);
            holder.titleView.setOnClickListener(null);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        LibraryGroupObject group = groups[groupPosition];
        if (group != null && group.getTitle() != null) {
            holder.titleView.setText(group.getTitle());
        }

        return convertView;
    }

    public final void updateProgress(AbstractDocument document, int progress) {
        // Every report is stored, but the list refreshes at most once per 200 ms unless the report
        // is 100, so the finished state always shows. Example: reports at 0, 50, 120 and 250 ms
        // refresh the list only at 0 and 250.
        downloadProgress.put(document, progress);
        if (System.currentTimeMillis() - lastUpdateTime >= 200 || progress == 100) {
            // throttle this back a bit.
            lastUpdateTime = System.currentTimeMillis();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Counts every document in the loaded groups rather than the rows shown, so collapsed groups
     * and toggle rows do not change it; the count is 0 before the first load.
     */
    public final int getTotalCount() {
        int count = 0;
        if (groups != null) {
            for (LibraryGroupObject group : groups) {
                count += group.getChildCount();
            }
        }

        return count;
    }

    public final int getDownloadProgress(AbstractDocument document) {
        int progress = 0;
        // While a document downloads, its stored percentage is used, or 0 if none has arrived yet.
        // Otherwise a downloaded document counts as 100 and any other as 0, so a stale stored
        // value is ignored once the download stops.
        if (DocumentDownloader.isDownloading(document)) {
            if (downloadProgress.containsKey(document)) {
                progress = downloadProgress.get(document);
            }
        } else if (document.isDownloaded()) {
            progress = 100;
        }

        return progress;
    }

    final LibraryGroupObject[] buildGroups() {
        LibraryGroupObject[] groups = null;
        try {
            // query the documents based on the parameters.
            AbstractDocument[] elements;
            // The lock keeps one load's parameters from mixing with another load's while
            // getDocuments reads them.
            synchronized (query) {
                query.setTab(section);
                query.setTags(tags);
                query.setDocumentType(documentType);
                elements = query.getDocuments();
            }

            Map<String, LibraryGroupObject> distributor = new HashMap<String, LibraryGroupObject>();
            for (AbstractDocument element : elements) {
                // Null entries and documents that fail the library panel's current search text are
                // dropped; the search text is read at build time, off the UI thread.
                boolean search = (element != null) && element.search(folderActivity.getLibraryPanel().getSearchText());
                if (search) {
                    String title = element.getCategoryName();
                    // So is a document whose category has no name, as one not yet synced.
                    if (title == null) continue;
                    if (!distributor.containsKey(title)) {
                        distributor.put(title, new LibraryGroupObject(title));
                    }

                    distributor.get(title).addChild(element);
                }
            }

            // sort the groups by their menu order.
            Collection<LibraryGroupObject> models = distributor.values();
            // Hash-map values come out in no set order, so the sort by menu position that follows
            // fixes the order shown.
            groups = models.toArray(new LibraryGroupObject[models.size()]);
            Arrays.sort(groups, new Comparator<LibraryGroupObject>() {
                // Takes the folder activity, so setFolderActivity must be called before load.
                private MenuOrderComparator comparator = new MenuOrderComparator(getFolderActivity());
                @Override
                public int compare(LibraryGroupObject lhs, LibraryGroupObject rhs) {
                    return comparator.compareByPosition(lhs.getTitle(), rhs.getTitle());
                }
            });

            for (LibraryGroupObject group : groups) {
                group.sortDocumentsByDate();
            }

        } catch (Throwable t) {
            // Any failure yields an empty list rather than a partial one; the error is only
            // printed.
            t.printStackTrace();
            groups = new LibraryGroupObject[0];
        }

        return groups;
    }

    // ------------------------------------------------------------------------
    // ----- P R I V A T E   C L A S S E S ------------------------------------
    // ------------------------------------------------------------------------

    final class GroupHolder {
        TextView titleView;
    }

}
