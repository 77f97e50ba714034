/*
 * A panel that lists library documents through two expanding dropdowns. The red dropdown picks a
 * section (library, my materials, favourites, updates, search) and the grey one picks a document
 * type; each choice is passed to the LibraryAdapter and followed by a load. onFinishInflate looks
 * up the views and wires the listeners, and it must run before setActivity, which hands the
 * FolderActivity and its presenter to both adapters. Edit mode swaps the list between the document
 * adapter and a CategoryAdapter. Update counts are fetched by a background task, and flagged
 * documents have their version rows marked as notified before an update dialog appears.
 */
package com.cynovia.commercial.sales.cvp.ui.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.document.PrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.LibraryGroupObject;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentSync.UploadCallback;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LibraryDocumentQuery;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderController;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryAdapter.LibrarySection;
import com.cynovia.commercial.sales.cvp.ui.video.AddLinkWindow;
import com.cynovia.commercial.sales.cvp.ui.views.ExpandingPanel;
import com.cynovia.commercial.sales.cvp.ui.views.ExpandingPanel.ExpandingPanelListener;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGEditText;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.sql.SQLException;

public class LibraryPanel extends RelativeLayout {
	ImageView demoToolsPlusIcon;
	
	FolderActivity activity;
	private FolderController folderHelper;

    /**
     * Main document adapter; it is created in onFinishInflate and is the list's adapter whenever
     * edit mode is off.
     */
    LibraryAdapter adapter;
    /**
     * Category adapter that replaces adapter in the list while edit mode is on.
     */
    CategoryAdapter groupAdapter;
    /**
     * The red dropdown selects the section and the grey one the document type; their expanded
     * indexes drive every icon and bar visibility below.
     */
    ExpandingPanel redDropDown, greyDropDown;
    ExpandableListView list;
    TextView docsResults;
    ImageView libraryIcon;
    ImageView materialIcon;
    ImageView favouritesIcon;
    private TextView updatesCount;
    ImageView searchIcon;
    MGEditText searchField;
    private ImageView searchCross;
    RelativeLayout searchLayout;
    private RelativeLayout valueCalculatorItem;
    RelativeLayout myMaterialsEdit;
    private RelativeLayout libraryBottom;
    private RelativeLayout materialsBottom;
    MGButton filterButton;
    TextView numberOfMaterials;
    Button editButton;
    Button addLinkButton;
    /**
     * Holds the most recent add-link window; each click on the add-link button replaces it.
     */
    AddLinkWindow videoPanel;
    
    /**
     * Per-type header icons of the grey dropdown; the grey onCollapsed shows only the one matching
     * the chosen index.
     */
    ImageView plusAll;
    ImageView plusDiscovery;
    ImageView plusCalculator;
    ImageView plusMarketing;
    ImageView plusPrepublished;

    public LibraryPanel(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	public LibraryPanel(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

    public final LibraryAdapter getAdapter() {
		return adapter;
	}
    
    /**
     * Static, so every constructed panel overwrites it with a runnable that calls its own refresh.
     */
    public static Runnable refreshTask = null;
    private void init() {
		refreshTask = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};
	}
    
    /**
     * Relies on onFinishInflate having already assigned valueCalculatorItem and both adapters. In
     * presentation mode the value-calculator entry is removed from the grey dropdown.
     */
    public final void setActivity(FolderActivity activity) {
		this.activity = activity;
		folderHelper = activity.getPresenter();
		valueCalculatorItem.setVisibility(folderHelper.isPresentationMode() ? View.GONE : View.VISIBLE);
		adapter.setFolderActivity(activity);
		groupAdapter.setFolderActivity(activity);
	}

    /**
     * doInBackground builds a LibraryDocumentQuery for the Updates tab, and the array it returns,
     * which may be null, goes to showDocuments in onPostExecute.
     */
    public final void loadUpdates() {
		new IsolatedAsyncTask<Void, Void, AbstractDocument[]>() {
			@Override
			protected AbstractDocument[] doInBackground(Void... params) {
				LibraryDocumentQuery query = new LibraryDocumentQuery();
				query.setTab(LibrarySection.Updates);
				return query.getDocuments();
			}
			@Override
			protected void onPostExecute(AbstractDocument []updates) {
				showDocuments(updates);
			}
		}.startTask();
    }

    /**
     * Redraws the current rows and then recounts updates, which can also raise the update dialog.
     */
    public final void refresh() {
    	adapter.notifyDataSetChanged();
    	loadUpdates();
    }

	public final void applyFilter() {
		adapter.load();
	}

	/**
	 * Reloads the list once the work already queued on the default executor (such as restored
	 * favourites) is written.
	 */
	public final void reload() {
		// The outer runnable waits behind earlier default-executor work. applyFilter touches
		// views, so it is posted back through activity.runOnUiThread, which needs setActivity to
		// have run.
		IsolatedAsyncTask.runOnDefaultExecutor(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyFilter();
					}
				});
			}
		});
	}
	
	/**
	 * Keeps the last update dialog so that a new one is not stacked on top while it is still
	 * showing.
	 */
	private AlertDialog dialog = null;
	
	/**
	 * Clears the notify flag of every document that needNotifyUpdate reports, in two database
	 * passes per document, then updates the updates counter. A null array skips the database work
	 * and shows a count of 0.
	 */
	public final void showDocuments(AbstractDocument []documents) {
		if (null != documents) {
			boolean need_update = false;
			for (int i = 0; i < documents.length; i++) {
				if (((AbstractDocument)documents[i]).needNotifyUpdate()) {
					need_update = true;
					
					// A base id of -1 leaves the queries unrestricted by baseId; any other value
					// limits both passes to that base.
					int base_id = ((AbstractDocument)documents[i]).getBaseId();
					int document_number = ((AbstractDocument)documents[i]).getNumber();
					// mark the latest matching document versions as notified
					QueryBuilder<PublicDocumentVersion, Integer> versionQuery;
					try {
						QueryBuilder<FolderPublicDocument, Integer> favoritesQuery = FolderPublicDocumentDao.getDao().queryBuilder();
						favoritesQuery.selectColumns("document_id");
						// Subquery of favourite document ids whose pending operation is not
						// DELETE. The isNull clause is needed because a SQL comparison with a NULL
						// operation is never true, and or(2) joins the two preceding clauses.
						Where<FolderPublicDocument, Integer> where = favoritesQuery.where();
						where.ne("operation", SyncAction.DELETE);
						where.isNull("operation");
						where.or(2);
						
						// Version ids grouped per baseId and ordered by number descending,
						// restricted to favourites that are not prepublished, not deleted and of
						// neither file nor demo-tool type.
						versionQuery = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").orderBy("number", false);					
						Where<PublicDocumentVersion, Integer> versionWhere = versionQuery.where();
						versionWhere.in("id", favoritesQuery);
						versionWhere.eq("prePublished", false);
						versionWhere.ne("type", DocumentType.FileDocument);
						versionWhere.ne("type", DocumentType.DemoTool);
						versionWhere.ne("isDeleted", true);
						
						// and(6) combines the in, prePublished, two type and isDeleted clauses
						// plus the baseId clause; without a base id only those five are joined.
						if (base_id != -1) {
							versionWhere.eq("baseId", base_id);
							versionWhere.and(6);
						} else {
							versionWhere.and(5);
						}
						// Only ids are selected so that the query can serve as the IN subquery of
						// the update below.
						versionQuery.selectColumns("id");
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					try {
						PublicDocumentVersionDao.getDao().queryBuilder().where().in("id", versionQuery).and(1);
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}						
					try {
						UpdateBuilder<PublicDocumentVersion, Integer> notified = PublicDocumentVersionDao.getDao().updateBuilder();
						// Clears need_notify_update and stores this document's number in
						// number_notified on every row whose id the subquery returns.
						Where<PublicDocumentVersion, Integer> where = notified.where();
						where.in("id", versionQuery).and(1);
						notified.updateColumnValue("need_notify_update", false);
						notified.updateColumnValue("number_notified", document_number);
						notified.update();
					} catch (SQLException e1) {
						throw new RuntimeException(e1);
					}
					
					QueryBuilder<PublicDocumentVersion, Integer> notifyQuery;
					try {
						QueryBuilder<FolderPublicDocument, Integer> favoritesQuery = FolderPublicDocumentDao.getDao().queryBuilder();
						
						favoritesQuery.selectColumns("document_id");
						
						// This favourites subquery admits CREATE, UPDATE or no pending operation,
						// which is narrower than the first pass, and or(3) joins the three
						// clauses.
						Where<FolderPublicDocument, Integer> where = favoritesQuery.where();
						where.eq("operation", SyncAction.CREATE);
						where.eq("operation", SyncAction.UPDATE);
						where.isNull("operation");
						where.or(3);
						// The second pass covers exactly the file and demo-tool types that the
						// first pass excluded, grouped and ordered the same way.
						notifyQuery = PublicDocumentVersionDao.getDao().queryBuilder().groupBy("baseId").orderBy("number", false);
						notifyQuery.selectColumns("id");
						Where<PublicDocumentVersion, Integer> notifyWhere = notifyQuery.where();

						notifyWhere.eq("type", DocumentType.FileDocument);
						notifyWhere.eq("type", DocumentType.DemoTool);
						notifyWhere.or(2);
						notifyWhere.in("id", favoritesQuery);
						// For example, base id 7 gives (type is FileDocument or DemoTool) and id
						// in favourites and baseId = 7, so and(3); otherwise and(2) drops the
						// baseId clause.
						if (base_id != -1) {
							notifyWhere.eq("baseId", base_id);
							notifyWhere.and(3);
						} else {
							notifyWhere.and(2);
						}
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					try {
						UpdateBuilder<PublicDocumentVersion, Integer> notified = PublicDocumentVersionDao.getDao().updateBuilder();
						// Applies the same two column updates as the first pass, this time to the
						// file and demo-tool version ids.
						Where<PublicDocumentVersion, Integer> where = notified.where();
						where.in("id", notifyQuery).and(1);
						notified.updateColumnValue("need_notify_update", false);
						notified.updateColumnValue("number_notified", document_number);
						notified.update();
					} catch (SQLException e1) {
						throw new RuntimeException(e1);
					}
				}
			}

			// At most one dialog per call, however many documents were flagged, and none while an
			// earlier one is still showing.
			if (need_update && (dialog == null || (dialog != null && !dialog.isShowing()))) {
				dialog = DialogUtils.showUpdateDialog(getContext());
			}
		}
		// Runs outside the null check, so a null result still resets the counter to 0.
		updatesCount.setText(String.valueOf(documents != null ? documents.length : 0));
	}

	@Override
	protected void onFinishInflate() {
		// isInEditMode is true in the layout preview, where the database and the listeners are
		// skipped.
		if (!isInEditMode()) {
			UserSettings settings = UserSettingsRepo.get();
			// UIB users lose the demo-tools entry, so the prepublished entry moves to grey index
			// 4, as the grey onCollapsed expects.
			if (settings != null && settings.isUIBUser()) {
				findViewById(R.id.dropdown_grey_demo_tools).setVisibility(View.GONE);
			}
			// After new groups arrive, every group of the list's current adapter is expanded and
			// the total count is written to both result labels.
			adapter = new LibraryAdapter(getContext()) {
				@Override
				protected void setGroups(LibraryGroupObject[] groups) {
					super.setGroups(groups);
					// Group headers are kept open here because clicks on them are consumed further
					// down.
					for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
						list.expandGroup(i);
					docsResults.setText(adapter.getTotalCount() + " " + LibraryPanel.this.getContext().getString(R.string.results_upper));
					numberOfMaterials.setText(adapter.getTotalCount() + " " + LibraryPanel.this.getResources().getString(R.string.results_upper));
				}
			};

			// Used only in edit mode; it expands all groups on load just as the document adapter
			// does.
			groupAdapter = new CategoryAdapter(getContext()) {
				@Override
				protected void setGroups(CategoryGroup[] groups) {
					super.setGroups(groups);
					for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
						list.expandGroup(i);
				}
			};

			numberOfMaterials = (TextView) findViewById(R.id.textViewNumberOfMaterials);
			redDropDown = (ExpandingPanel)findViewById(R.id.drop_down_list_red);
			greyDropDown = (ExpandingPanel)findViewById(R.id.drop_down_list_grey);
			valueCalculatorItem = (RelativeLayout)findViewById(R.id.dropdown_grey_valuecalculators);
			list = (ExpandableListView)findViewById(R.id.right_expandablelist);
			docsResults = (TextView)findViewById(R.id.textViewDocsResults);
			libraryIcon = (ImageView)findViewById(R.id.image_dropdown_library);
			materialIcon = (ImageView)findViewById(R.id.image_dropdown_material);
			favouritesIcon = (ImageView)findViewById(R.id.image_dropdown_favourites);
			updatesCount = (TextView)findViewById(R.id.dropdown_number_updates);
			searchIcon = (ImageView)findViewById(R.id.image_dropdown_search);
			searchCross = (ImageView)findViewById(R.id.imageViewSearchCrossLibrary);
			searchLayout = (RelativeLayout)findViewById(R.id.relativeSearchLibrary);
			myMaterialsEdit = (RelativeLayout)findViewById(R.id.relativeMyMaterialsEdit);
			editButton = (Button)findViewById(R.id.buttonEditMyMaterial);
			addLinkButton = (Button)findViewById(R.id.buttonAddLink);
			filterButton = (MGButton) findViewById(R.id.filterResultsButton);
			libraryBottom = (RelativeLayout) findViewById(R.id.relativeLibraryBottom);
			materialsBottom = (RelativeLayout) findViewById(R.id.relativeLibraryBottomMaterials);
			searchField = (MGEditText)findViewById(R.id.searchFieldLibrary);
			// Strips newlines and reloads the list on every edit, so searching happens as the user
			// types.
			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Walks from the end so that removing a character never shifts positions still
					// to be visited. For example, "ab\ncd\n" loses index 5 and then index 2,
					// giving "abcd". Each replace re-enters this watcher, and the length check
					// covers the shrinking text.
					for (int i = s.length(); i > 0; i--) {
						if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) {
							s.replace(i - 1, i, "");
						}
					}
					// Also runs when clearSearchIfNeeded empties the field, so clearing the search
					// reloads the list.
					adapter.load();
					searchField.requestFocus();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	// The search key only hides the keyboard, because results already follow each
			    	// edit. Other actions return false and keep their default handling.
			    	if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    		KeyboardUtils.hideKeyboard(searchField);
			    		return true;
					}
			    	return false;
		        }
		    });
			searchCross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cross always clears the field, whatever section is open.
					clearSearchIfNeeded(true);
				}
			});

			addLinkButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					videoPanel = new AddLinkWindow(activity, activity.getDisplayMode());
					videoPanel.show2();
				}
			});

			editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
			// Opening the red list hides every section header icon except the library one, shown
			// in its minus form, and hides the search and edit bars.
			redDropDown.setExpandingListener(new ExpandingPanelListener() {			
				@Override
				public void onExpanded() {
					// If the grey dropdown is also expanded, it is passed its own current index
					// and its all icon goes back to the plus form.
					if (greyDropDown.isExpanded()) {
						greyDropDown.expandPanel(greyDropDown.getExpandedIndex());
						plusAll.setImageResource(R.drawable.library_top_bar_all_plus);
					}
					libraryIcon.setImageResource(R.drawable.library_top_bar_library_minus);
					libraryIcon.setVisibility(VISIBLE);
					materialIcon.setVisibility(GONE);
					favouritesIcon.setVisibility(GONE);
					searchIcon.setVisibility(GONE);
					searchLayout.setVisibility(GONE);
					myMaterialsEdit.setVisibility(GONE);
					greyDropDown.setVisibility(VISIBLE);
				}				
				@Override
				public void onCollapsed() {
					// Red indexes map as 0 library, 1 my materials, 2 favourites and 4 search;
					// index 3 shows none of these icons.
					if (redDropDown.getExpandedIndex() == 0) {
						libraryIcon.setImageResource(R.drawable.library_top_bar_library_plus);
					}
					libraryIcon.setVisibility((redDropDown.getExpandedIndex() == 0) ? VISIBLE : GONE);
					materialIcon.setVisibility((redDropDown.getExpandedIndex() == 1) ? VISIBLE : GONE);
					myMaterialsEdit.setVisibility((redDropDown.getExpandedIndex() == 1) ? VISIBLE : GONE);
					favouritesIcon.setVisibility((redDropDown.getExpandedIndex() == 2) ? VISIBLE : GONE);
					// Choosing favourites forces the grey dropdown to its first entry and reloads.
					if (redDropDown.getExpandedIndex() == 2) {
						greyDropDown.expandPanel(0);
						adapter.load();
					}
					searchIcon.setVisibility((redDropDown.getExpandedIndex() == 4) ? VISIBLE : GONE);
					searchLayout.setVisibility((redDropDown.getExpandedIndex() == 4) ? VISIBLE : GONE);
					// For example, index 4 keeps the typed search, while any other index empties
					// it, which reloads through the watcher.
					clearSearchIfNeeded(redDropDown.getExpandedIndex() != 4);
					// Search and my materials have no type filter, so the grey dropdown is hidden
					// for indexes 4 and 1.
					greyDropDown.setVisibility((redDropDown.getExpandedIndex() == 4 || redDropDown.getExpandedIndex() == 1) ? GONE : VISIBLE);
					filterButton.setVisibility((redDropDown.getExpandedIndex() == 0) ? VISIBLE : GONE);

					// Leaving my materials ends edit mode, putting back the document adapter and
					// the default look of the edit button, as the off branch of toggleEditMode
					// does but without reloading.
					if (redDropDown.getExpandedIndex() != 1) {
						editButton.setSelected(false);
						list.setAdapter(adapter);

						groupAdapter.clearSelection();
						addLinkButton.setVisibility(View.VISIBLE);
						editButton.setText(getResources().getString(R.string.edit_upper));
						editButton.setTextColor(getResources().getColor(R.color.grey_medium_weak_595959));
						editButton.setBackgroundColor(getResources().getColor(R.color.yellow_f4d118));
					}
					updateResultsText();
				}
			});
			
			
			// The section comes from the id of the clicked panel's first child; an unrecognised id
			// returns before the adapter is touched.
			redDropDown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					View title = ((ViewGroup) arg0).getChildAt(0);
					final int id = title.getId();
					LibrarySection section;
					if (R.id.title_dropdown_library == id) section = LibrarySection.Library;
					else if (R.id.title_dropdown_mymaterials == id) section = LibrarySection.MyMaterials;
					else if (R.id.title_dropdown_favourites == id) section = LibrarySection.Favorites;
					else if (R.id.title_dropdown_updates == id) section = LibrarySection.Updates;
					else if (R.id.title_dropdown_search == id) section = LibrarySection.Search;
					else
						return;
					adapter.setSection(section);
					// My materials locks the grey dropdown on its first entry and disables it, so
					// no type filter can be chosen there.
					if (section == LibrarySection.MyMaterials) {
						greyDropDown.setEnabled(false);
						greyDropDown.expandPanel(0);
					} else {
						greyDropDown.setEnabled(true);
					}
					adapter.load();
				}
			});

			
			plusAll = (ImageView) findViewById(R.id.plusDocumentAll);
			plusDiscovery = (ImageView) findViewById(R.id.plusDocumentDiscovery);
			plusCalculator = (ImageView) findViewById(R.id.plusDocumentCalculator);
			plusPrepublished = (ImageView) findViewById(R.id.plusDocumentPrepublished);
			plusMarketing = (ImageView) findViewById(R.id.plusDocumentMarketing);
			demoToolsPlusIcon = (ImageView) findViewById(R.id.demo_tools_plus_icon);
			greyDropDown.setExpandingListener(new ExpandingPanelListener() {			
				@Override
				public void onExpanded() {
					// If the red dropdown is expanded, it is passed its current index, with search
					// (4) replaced by 0, and the library icon returns to its plus form.
					if (redDropDown.isExpanded()) {
						int index = redDropDown.getExpandedIndex();
						if (index == 4) {
							index = 0;
						}
						redDropDown.expandPanel(index);
						libraryIcon.setImageResource(R.drawable.library_top_bar_library_plus);
					}
					plusAll.setImageResource(R.drawable.library_top_bar_all_minus);
					plusAll.setVisibility(VISIBLE);
					plusDiscovery.setVisibility(GONE);
					plusCalculator.setVisibility(GONE);
					plusMarketing.setVisibility(GONE);
					demoToolsPlusIcon.setVisibility(GONE);
					plusPrepublished.setVisibility(GONE);

					// The prepublished entry is offered only in the library section (red index 0)
					// and only to prepublished users.
					boolean showPrepublishedEntry = (redDropDown.getExpandedIndex() == 0 && UserSettingsRepo.get().isPrepublishedUser());
					findViewById(R.id.dropdown_grey_prepublished).setVisibility(showPrepublishedEntry ? VISIBLE : GONE);
				}				
				@Override
				public void onCollapsed() {
					if (greyDropDown.getExpandedIndex() == 0) {
						plusAll.setImageResource(R.drawable.library_top_bar_all_plus);
					}
					UserSettings settings = UserSettingsRepo.get();
					// Grey indexes map as 0 all, 1 marketing, 2 discovery and 3 calculator. Index
					// 4 is prepublished for UIB users, because their demo-tools entry is hidden;
					// for others it is demo tools, with prepublished at 5.
					plusAll.setVisibility(greyDropDown.getExpandedIndex() == 0 ? VISIBLE : GONE);
					plusMarketing.setVisibility(greyDropDown.getExpandedIndex() == 1 ? VISIBLE : GONE);
					plusDiscovery.setVisibility(greyDropDown.getExpandedIndex() == 2 ? VISIBLE : GONE);
					plusCalculator.setVisibility(greyDropDown.getExpandedIndex() == 3 ? VISIBLE : GONE);
					if (settings.isUIBUser()) {
						plusPrepublished.setVisibility(greyDropDown.getExpandedIndex() == 4 ? VISIBLE : GONE);
					} else {
						demoToolsPlusIcon.setVisibility(greyDropDown.getExpandedIndex() == 4 ? VISIBLE : GONE);
						plusPrepublished.setVisibility(greyDropDown.getExpandedIndex() == 5 ? VISIBLE : GONE);
					}
				}
			});
			
			greyDropDown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final int id = arg0.getId();
					// Maps the clicked entry's view id to a type filter, with null for the all
					// entry. An unmatched id keeps the previous type but still reloads.
					if (R.id.dropdown_grey_all == id) {
						adapter.setDocumentType(null);
					} else if (R.id.dropdown_grey_marketingmaterials == id) {
						adapter.setDocumentType(DocumentType.FileDocument);
					} else if (R.id.dropdown_grey_discoverysheets == id) {
						adapter.setDocumentType(DocumentType.DiscoverySheet);
					} else if (R.id.dropdown_grey_valuecalculators == id) {
						adapter.setDocumentType(DocumentType.ValueCalculator);
					} else if (R.id.dropdown_grey_demo_tools == id) {
						adapter.setDocumentType(DocumentType.DemoTool);
					} else if (R.id.dropdown_grey_prepublished == id) {
						adapter.setDocumentType(DocumentType.PrePublishedDocuments);
					}
					adapter.load();
				}
			});

			list.setAdapter(adapter);
			// Shown by the list while the attached adapter has no items.
			list.setEmptyView(findViewById(R.id.emptyViewTextView));
			// groups stay expanded; consume clicks on group headers
			list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					return true;
				}
			});
			// Sets the initial bottom bars and result count for the starting red index.
			updateResultsText();
		}
	}

    public final void clearSearchFocus() {
		// Clears focus and hides the keyboard 200 ms later, through the search field's message
		// queue.
		searchField.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchField.clearFocus();
				KeyboardUtils.hideKeyboard(searchField);
			}
		}, 200);
	}
	
	/**
	 * The selected state of editButton is the edit-mode flag, which onCollapsed and
	 * updateResultsText also read. Entering loads the categories and swaps in groupAdapter;
	 * leaving restores and reloads the document adapter and drops the category selection.
	 */
	public final void toggleEditMode() {
		if (!editButton.isSelected()) {
			editButton.setSelected(true);
			groupAdapter.load();
			list.setAdapter(groupAdapter);
			editButton.setText(getResources().getString(R.string.cancel_upper));
			editButton.setTextColor(getResources().getColor(R.color.white_ffffff));
			editButton.setBackgroundColor(getResources().getColor(R.color.red_dd1d21));
			addLinkButton.setVisibility(View.GONE);
		} else {
			editButton.setSelected(false);
			list.setAdapter(adapter);
			adapter.load();
			groupAdapter.clearSelection();
			addLinkButton.setVisibility(View.VISIBLE);
			editButton.setText(getResources().getString(R.string.edit_upper));
			editButton.setTextColor(getResources().getColor(R.color.grey_medium_weak_595959));
			editButton.setBackgroundColor(getResources().getColor(R.color.yellow_f4d118));
		}
		updateResultsText();
	}

    public final String getSearchText() {
		return String.valueOf(searchField.getText());
	}

	/**
	 * Passing true empties the field, but only when it holds text, so an empty field causes no
	 * extra watcher reload.
	 */
	private void clearSearchIfNeeded(boolean resultsExpanded) {
		if (resultsExpanded) {
			if (searchField.getText().length() != 0) {
				searchField.setText("");
			}
		}
	}

	public final ExpandingPanel getRedDropDown() {
		return redDropDown;
	}

	private int mode = 0;
    
    public final void openDocument(AbstractDocument document) {
		folderHelper.openDocument(document);
	}
    
	public final void setSelectedIndex(int index) {
		mode = index; 
	}
	
	/**
	 * Repeats the icon, search and grey visibility mapping of the red onCollapsed without the
	 * favourites reload, the filter button or the edit-mode reset.
	 */
	public final void refreshTabIcons() {
		if (redDropDown.getExpandedIndex() == 0) {
			libraryIcon.setImageResource(R.drawable.library_top_bar_library_plus);
		}
		libraryIcon.setVisibility((redDropDown.getExpandedIndex() == 0) ? VISIBLE : GONE);
		materialIcon.setVisibility((redDropDown.getExpandedIndex() == 1) ? VISIBLE : GONE);
		myMaterialsEdit.setVisibility((redDropDown.getExpandedIndex() == 1) ? VISIBLE : GONE);
		favouritesIcon.setVisibility((redDropDown.getExpandedIndex() == 2) ? VISIBLE : GONE);
		searchIcon.setVisibility((redDropDown.getExpandedIndex() == 4) ? VISIBLE : GONE);
		searchLayout.setVisibility((redDropDown.getExpandedIndex() == 4) ? VISIBLE : GONE);
		clearSearchIfNeeded(redDropDown.getExpandedIndex() != 4);
		greyDropDown.setVisibility((redDropDown.getExpandedIndex() == 4 || redDropDown.getExpandedIndex() == 1) ? GONE : VISIBLE);

		updateResultsText();
	}

	/**
	 * In my materials, edit mode removes both bottom bars; otherwise the library bar is INVISIBLE,
	 * keeping its space, and the materials bar shows. Every other section shows only the library
	 * bar.
	 */
	final void updateResultsText() {
		int expandedIndex = redDropDown.getExpandedIndex();
		boolean isEditMode = editButton.isSelected();
		if (expandedIndex == 1) {
			libraryBottom.setVisibility(isEditMode ? View.GONE : View.INVISIBLE);
			materialsBottom.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		} else {
			libraryBottom.setVisibility(View.VISIBLE);
			materialsBottom.setVisibility(View.GONE);
		}
		numberOfMaterials.setText(adapter.getTotalCount() + " " + getResources().getString(R.string.results_upper));
	}
	
	/**
	 * The document must be a PrivateDocument, since it is cast without a check. The dialog cannot
	 * be dismissed by back or outside taps, and its cancel button only closes it.
	 */
	public final void confirmDelete(final AbstractDocument document) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.delete_selected_files);
		alert.setCancelable(false);
		alert.setNegativeButton(R.string.cancel_upper, null);
		alert.setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reloads both adapters and drops the category selection, and it runs on both the
				// success and the error callback so the list reflects whatever the delete left
				// behind.
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						groupAdapter.clearSelection();
						groupAdapter.load();
						groupAdapter.notifyDataSetChanged();
						adapter.load();
						adapter.notifyDataSetChanged();
					}
				};
				PrivateDocument privateDocument = (PrivateDocument) document;
				// The document is unfavourited in the local table and in the favourites sync
				// before the delete request is sent.
				privateDocument.setFavorite(false); // to remove it from the favorites
				PrivateDocumentDao.update(privateDocument);
				FavoritesSync.setFavorite(privateDocument, false);

				// Favourites are pushed only when a network is available; otherwise only the local
				// change is made here.
				if (ApiRequests.isNetworkAvailable())
					FavoritesSync.syncFavorites(null);
				DocumentSync.deleteDocument(privateDocument, new UploadCallback() {
					@Override
					public void onError(Throwable exception) {
						runnable.run();
					}
					@Override
					public void onDocument(PrivateDocument document) {
						// Logs only in debug mode, then refreshes the same way as on error.
						if (AppConfig.debugMode)
							Log.d("jdoe", "Material=" + document + " deleted!");
						runnable.run();
					}
				});
			}
		});
		alert.show();
	}
	
}
