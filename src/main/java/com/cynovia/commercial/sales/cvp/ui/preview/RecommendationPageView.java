/*
 * Wraps one recommendation page's GridView. bind fills the grid with a DocumentGroup's documents
 * and sends a tapped cell's document, as a PublicDocumentVersion, to the activity's filter panel
 * through show3.
 */
package com.cynovia.commercial.sales.cvp.ui.preview;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.DocumentGridAdapter;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;

public final class RecommendationPageView
{

    public RecommendationPageView(GridView gridview)
    {
        gridView = gridview;
    }

    public final View getView()
    {
        return gridView;
    }

    public final void bind(RecommendationPagerAdapter.DocumentGroup documentgroup, final FolderActivity folderactivity)
    {
        // isTablet() ^ true negates the check, so the adapter's flag is true on non-tablet
        // devices.
        DocumentGridAdapter adapter = new DocumentGridAdapter(folderactivity, FolderActivity.isTablet() ^ true);
        adapter.setDocuments(documentgroup.getDocuments(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
            {
                // The document is looked up at tap time through the grid's current adapter, which
                // is the one this bind set.
                PublicDocumentVersion version = ((DocumentGridAdapter)gridView.getAdapter()).getDocument(i).asPublicDocumentVersion();
                folderactivity.getFilterPanel().show3(version);
            }
        });
    }

    private GridView gridView;
}
