/*
 * Lays out documents as a vertical stack of per-category sections, each a title plus a
 * non-scrolling grid backed by its own DocumentGridAdapter. setDocuments compares the new document
 * array with the previous one and sends removals, additions and icon changes to the sections keyed
 * by category name. It then asks every section to refresh, and a section only rebuilds its adapter
 * when marked dirty. Clicks and long clicks from every grid go to shared listeners that either
 * open a document or toggle it in the activity's selection mode. sortSections reorders the section
 * views, and setColumnCount resizes every grid.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.ui.views.MGNoneScrollableGridView;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View to show sections by category
 */
public final class DocumentSectionsView extends LinearLayout {

    /**
     * Column count applied to the grids; sections read it when constructed, and setColumnCount
     * pushes later changes to existing ones.
     */
    private int columnCount = FolderActivity.normalPanelIndex;
    private FolderActivity activity;
    private LayoutInflater inflater;
    /**
     * Shared by every section's grid; the adapter comes from the clicked grid, so the position
     * indexes that section's documents.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int click,
                                long id) {
            // si estamos en el "modo seleccion" las callejeras al click harán
            // toggle de la selección
            // de lo contrario lo hará el selection panel...

            DocumentGridAdapter adapter = (DocumentGridAdapter) parent
                    .getAdapter();
            AbstractDocument document = (AbstractDocument) adapter
                    .getDocument(click);

            if (activity.getPresenter().isSelectionMode()) {
                activity.toggleDocumentSelection(adapter, document);
            } else {
                activity.getPresenter().openDocument(document);
            }
        }
    };

    /**
     * A long press first flips the activity's mode, then, if that left selection mode on, toggles
     * the pressed document, so entering selection mode also selects the item. Returning true
     * consumes the press so no ordinary click follows.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int click, long id) {
            activity.toggleMode();

            DocumentGridAdapter adapter = (DocumentGridAdapter) parent
                    .getAdapter();
            AbstractDocument document = (AbstractDocument) adapter
                    .getDocument(click);

            if (activity.getPresenter().isSelectionMode()) {
                activity.toggleDocumentSelection(adapter, document);
            }
            return true;
        }
    };

    /**
     * One section per category name; setDocuments and addDocuments find a document's section by
     * getCategoryName, and addDocuments skips documents whose category has no entry.
     */
    private Map<String, CategorySection> sectionsByCategory = new HashMap<String, DocumentSectionsView.CategorySection>();
    /**
     * Previous array given to setDocuments, used as the baseline for the next comparison; it
     * starts empty, so the first call treats every document as new.
     */
    private AbstractDocument[] documents = {};

    public DocumentSectionsView(FolderActivity activity) {
        super(activity);

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // Initial order: "UNKNOWN", then the repository's category names for the current locale,
        // then four fixed categories from string resources. Every section starts hidden until it
        // receives documents.
        List<String> categories = new ArrayList<String>();

        categories.add("UNKNOWN");
        categories.addAll(Arrays.asList(FileCategoryRepo.getNames(LocaleManager
                .getCurrentLocale())));
        categories.add(activity.getString(R.string.my_materials));

        categories.add(activity.getString(R.string.discovery_sheets));
        categories.add(activity.getString(R.string.value_calculators));
        categories.add(activity.getString(R.string.demo_tools)); // Demo tools

        for (String each : categories) {
            CategorySection section = new CategorySection(this, each);
            sectionsByCategory.put(each, section);
            addView(section);
        }
    }

    public synchronized void sortSections() {
        List<String> categories = Arrays.asList(FileCategoryRepo.getNames(LocaleManager
                .getCurrentLocale()));
        // The LinkedHashSet drops repeated names while keeping their first position, so each
        // section is added once, in repository order.
        Set<String> set = new LinkedHashSet<String>(categories);
        List<String> categoriesResort = new ArrayList<String>(set);

        // Rebuilds the child list from scratch: repository names that have a section, followed by
        // the four fixed sections; sections under other keys stay out of the layout after this
        // call.
        removeAllViews();
        for (String each : categoriesResort) {
            if (sectionsByCategory.get(each) != null) {
                addView(sectionsByCategory.get(each));
            }
        }

        addView(sectionsByCategory.get(activity
                .getString(R.string.my_materials)));
        addView(sectionsByCategory.get(activity
                .getString(R.string.discovery_sheets)));
        addView(sectionsByCategory.get(activity
                .getString(R.string.value_calculators)));
        // Demo tools
        addView(sectionsByCategory.get(activity.getString(R.string.demo_tools)));

        // Hidden sections are skipped; a section's adapter is rebuilt by refresh once it is marked
        // dirty.
        for (CategorySection section : sectionsByCategory.values()) {
            if (section.getVisibility() == View.VISIBLE) {
                section.adapter.notifyDataSetChanged();
            }
        }
    }

    public void addDocuments(AbstractDocument... dDocuments) {
        for (AbstractDocument document : dDocuments) {
            String categoryName = document.getCategoryName();
            // Used for in-place updates: replaceDocument overwrites the entry with the same id and
            // marks the section dirty, but nothing is redrawn until refresh.
            CategorySection section = sectionsByCategory.get(categoryName);
            if (section != null) {
                section.replaceDocument(document);
            }
        }
    }

    public void setDocuments(AbstractDocument[] documents) {
        List<AbstractDocument> oldList = new ArrayList<AbstractDocument>(
                Arrays.asList(this.documents));
        List<AbstractDocument> newList = new ArrayList<AbstractDocument>(
                Arrays.asList(documents));

        // Membership here uses AbstractDocument.equals. Example: old [A, B] and new [B, C] give
        // removals [A] and additions [C]; a document not equal to its earlier copy is both removed
        // and added again.
        List<AbstractDocument> deles = new ArrayList<AbstractDocument>();
        deles.addAll(oldList);
        deles.removeAll(newList);

        // eliminamos los borrados (o modificados)
        for (AbstractDocument deleted : deles) {
            CategorySection section = sectionsByCategory.get(deleted
                    .getCategoryName());
            if (section != null) {
                sectionsByCategory.get(deleted.getCategoryName())
                        .removeDocument(deleted);
            }
        }

        // solo agregamos los nuevos que no están..
        List<AbstractDocument> newItems = new ArrayList<AbstractDocument>();
        newItems.addAll(newList);
        newItems.removeAll(oldList);

        for (AbstractDocument neuvo : newItems) {
            String categoryName = neuvo.getCategoryName();
            // A category seen for the first time gets a section in the map; this method does not
            // add that section to the layout.
            if (!sectionsByCategory.containsKey(categoryName)) {
                CategorySection neuvoSection = new CategorySection(this,
                        categoryName);
                sectionsByCategory.put(categoryName, neuvoSection);
            }
            sectionsByCategory.get(categoryName).addDocument(neuvo);
        }

        // comparamos el icon de cada uno
        List<AbstractDocument> modifiedItems = new ArrayList<AbstractDocument>();
        // Matching by id catches public document versions kept in both arrays whose icon state
        // changed; the old object is updated in place and put back into its section so the cell
        // redraws with the new badge.
        Map<Integer, AbstractDocument> mappedById = new HashMap<Integer, AbstractDocument>();
        for (AbstractDocument nuevo : newList) {
            mappedById.put(nuevo.getId(), nuevo);
        }
        for (AbstractDocument old : oldList) {
            if (mappedById.containsKey(old.getId())) {

                AbstractDocument nuevoIgual = mappedById.get(old.getId());
                if (old.isPublicDocumentVersion()) {
                    if (nuevoIgual.getIconToShow() != old.getIconToShow()) {
                        old.asPublicDocumentVersion().setIconToShow(
                                nuevoIgual.getIconToShow());
                        modifiedItems.add(old);
                    }
                }
            }
        }
        AbstractDocument[] modifieds = modifiedItems
                .toArray(new AbstractDocument[modifiedItems.size()]);
        addDocuments(modifieds);

        // solo la data qeu se tiene que mostrar...
        for (CategorySection each : sectionsByCategory.values()) {
            each.refresh();
        }

        this.documents = documents;
    }

    /**
     * Holds one category's documents keyed by id, so an id appears at most once. The mutators only
     * mark the section dirty, and refresh applies the change to the grid and to the section's
     * visibility.
     */
    public static final class CategorySection extends LinearLayout {
        private MGNoneScrollableGridView grid;
        private DocumentGridAdapter adapter;
        private Map<Integer, AbstractDocument> documentsById = new HashMap<Integer, AbstractDocument>();
        private boolean dirty = false;
        private String categoryName;

        public CategorySection(DocumentSectionsView parent, final String categoryName) {
            super(parent.activity);
            this.categoryName = categoryName;

            setOrientation(LinearLayout.VERTICAL);
            setVisibility(View.GONE); // hidden by default since it has no
            // children...

            // tit
            View titleView = parent.inflater
                    .inflate(R.layout.row_center_title, null);
            MGTextView title = (MGTextView) titleView
                    .findViewById(R.id.textView_titleCenterList);
            title.setText(categoryName);
            addView(titleView);

            grid = (MGNoneScrollableGridView) parent.inflater.inflate(
                    R.layout.folder_center_gridview, null);
            grid.setNumColumns(parent.columnCount);

            adapter = new DocumentGridAdapter(parent.activity, false) {
                @Override
                public String toString() {
                    return categoryName;
                }
            };
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(parent.itemClickListener);
            grid.setOnItemLongClickListener(parent.itemLongClickListener);
            addView(grid);
        }

        public void replaceDocument(AbstractDocument document) {
            documentsById.remove(document.getId());
            documentsById.put(document.getId(), document);
            dirty = true;
        }

        @Override
        public String toString() {
            return "[" + categoryName + " " + documentsById + "]";
        }

        public void addDocument(AbstractDocument document) {
            documentsById.put(document.getId(), document);

            dirty = true;
        }

        public void removeDocument(AbstractDocument document) {
            documentsById.remove(document.getId());

            dirty = true;
        }

        public void refresh() {
            if (dirty) {
                // An emptied section collapses with GONE; the adapter gets the map's values sorted
                // by title, since HashMap order is unspecified.
                setVisibility(documentsById.size() > 0 ? View.VISIBLE
                        : View.GONE);

                Collection<AbstractDocument> items = documentsById.values();
                AbstractDocument[] docs = items.toArray(new AbstractDocument[items
                        .size()]);
                adapter.setDocuments(docs, true);
                dirty = false;
            }
        }

    }

    public void setColumnCount(int smallerPreviewAmount) {
        this.columnCount = smallerPreviewAmount;

        for (CategorySection section : sectionsByCategory.values()) {
            section.grid.setNumColumns(columnCount);
        }
    }

}
