/*
 * Shows one folder's documents in a horizontally scrolling row of four panels: a My List panel on
 * the left, the folder in the centre, the library on the right and the library filter on the far
 * right. setUpContent binds every view and sends user actions to a FolderController (presenter).
 * It also takes the controller's PanelController, which owns the view state and panel sliding, and
 * its FolderDocumentActions, which holds the current folder and the selection through
 * CenterScreenInfo. Data arrives through loaders 0 to 3. When the document loader finishes,
 * refreshAfterLoad pushes the documents into the list adapter and refreshButtons recomputes which
 * controls are visible. Receivers registered in refreshContent are unregistered in onPause, and
 * onDestroy releases the presenter, the library adapter and the LiveVersionUpdater listener.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.CenterScreenInfo;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.foldertype.FolderType;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.serviceapi.push.PushEnabler;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FolderSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.ui.FolderSlideAnimation;
import com.cynovia.commercial.sales.cvp.ui.cat.CatActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.ViewStateController.ViewState;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks.FolderRefreshTask;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks.TagActions;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders.DataLoader;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders.FolderDocumentsLoader;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders.FolderListLoader;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders.ItemListLoader;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.receivers.OfflineSyncReceiver;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.receivers.PushSyncReceiver;
import com.cynovia.commercial.sales.cvp.ui.library.LibraryPanel;
import com.cynovia.commercial.sales.cvp.ui.libraryfilter.LibraryFilterPanel;
import com.cynovia.commercial.sales.cvp.ui.mylist.MyListPanel;
import com.cynovia.commercial.sales.cvp.ui.packandsend.PackAndSendDialog;
import com.cynovia.commercial.sales.cvp.ui.preview.DocumentPreview;
import com.cynovia.commercial.sales.cvp.ui.share.ShareObject;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.ui.views.RedLineView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.util.HashUtil;
import com.cynovia.commercial.sales.cvp.util.PerformanceLogger;
import com.cynovia.commercial.sales.cvp.util.ShareHandler;
import com.cynovia.commercial.sales.cvp.util.TextHelper;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Main activity for the folder screen; handles panel switching.
 */
public class FolderActivity extends AbstractActivity {

    /**
     * Set together in setUpContent; panelsManager and centerModel are the sub-objects of
     * presenter, so all three share one controller's state.
     */
    FolderController presenter;
    PanelController panelsManager;
    FolderDocumentActions centerModel;
    /**
     * Non-null only while a materials/details slide animation runs; the tab buttons check it to
     * avoid starting a second animation over the first.
     */
    FolderSlideAnimation tabController;

    private ViewGroup leftPanel;
    private ViewGroup centerPanel;
    private ViewGroup rightPanel;
    private ViewGroup farRightPanel;
    private MGButton filterResultsButton;
    private RelativeLayout centerMainLayout;
    private MGButton clearFilterButton;

    /**
     * True shows gridScrollView and false shows materialList; the grid button sets it to true and
     * the list button sets it to false, and refreshButtons reads it.
     */
    boolean listMode = true;
    private ScrollView gridScrollView;
    ScrollView detailsScrollView;
    private HorizontalScrollView mainScrollView;
    private RelativeLayout optionsLayout;
    private RelativeLayout tabsSyncEditLayout;
    private RelativeLayout packageSendLayout;
    private RelativeLayout presentationLayout;
    LinearLayout materialsTab;
    RelativeLayout presModeExitLayout;
    RelativeLayout presModeCatLayout;
    RelativeLayout presModePackSendLayout;
    RedLineView redLine;
    Button materialButton;
    Button detailButton;
    MGButton gridViewButton;
    MGButton listViewButton;

    private MGTextView emptyFolderTextView;

    ListView materialList;
    private DocumentListAdapter adapter;

    TextView lobLabel;
    TextView sectorLabel;
    TextView segmentLabel;
    TextView offerTypeLabel;
    TextView opportunityIdLabel;
    TextView opportunityIdTitleView;
    TextView accountNumberLabel;
    TextView addressLabel;
    TextView descriptionLabel;
    private PushSyncReceiver refreshReceiver;
    private IntentFilter receiverFilter;

    private TextView packAndSendCountView;
    private TextView packAndSendPresModeCountView;

    MGButton openLibraryButton;
    private ProgressDialog progressDialog;
    private MGButton packSendButton;
    private MGButton movePackButton;
    private MGButton favouriteButton;
    private MGButton deleteMaterialButton;
    private MGButton packSendPresModeButton;
    private MGButton editMaterialButton;
    private MGButton cancelButton;
    MGButton syncButton;

    /**
     * One third of the screen width, used for the left, right and far-right panels and as the
     * scroll offset that hides the left panel in presentation mode.
     */
    private int panelWidth;
    LinearLayout bottomButtonsLayout;

    private OfflineSyncReceiver connectivityReceiver;

    /**
     * Column counts handed to the folder list's setColumnCount; setUpContent overwrites them with
     * 4/6 on tablets and 3/5 otherwise, so the initial values only last until then.
     */
    public static int normalPanelIndex = 4;
    public static int presModePanelIndex = 6;

    /** Whether this is a tablet */
    public static boolean isTablet;

    /**
     * The extras are read back through getIntent().getExtras() and passed to
     * presenter.restoreState when the activity builds its content.
     */
    public static void start(Activity activity, ShareObject shareObject, long startTime) {
        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra("share", shareObject);
        intent.putExtra("StartTime", startTime);
        activity.startActivity(intent);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.activity_folder);

        mainScrollView = (HorizontalScrollView) findViewById(R.id.mainFolderScrollView);

        // Returning true consumes every touch, so the HorizontalScrollView never scrolls by
        // itself; panel movement is driven only by the current view state's gesture listener.
        mainScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                panelsManager.getViewState().gestureListener.onTouch(v, event);
                return true;
            }

        });

        // presenter must exist before anything below, since the next two fields, the touch
        // listeners and the click handlers all dereference it or its parts.
        this.presenter = new FolderController(this);
        this.panelsManager = presenter.getPanelController();
        this.centerModel = presenter.getDocumentActions();

        isTablet = DeviceInfo.isTablet();
        // Example: a tablet gets 4 columns normally and 6 in presentation mode; any other device
        // gets 3 and 5.
        normalPanelIndex = isTablet ? 4 : 3;
        presModePanelIndex = isTablet ? 6 : 5;

        receiverFilter = new IntentFilter();
        // PushSyncReceiver is registered against this action in refreshContent, so only broadcasts
        // carrying the package name plus this suffix reach it.
        receiverFilter.addAction(this.getApplicationContext().getPackageName() + ".activities.FolderActivity");

        LinearLayout touchOverlay = (LinearLayout) findViewById(R.id.touchOverlay);
        // Unlike the scroll view's listener, this returns false, so the gesture listener sees the
        // touch and the views under the overlay still receive it.
        touchOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                panelsManager.getViewState().gestureListener.onTouch(v, event);
                return false;
            }

        });

        Bundle args = getIntent().getExtras();
        // Hands the launch extras, including the ShareObject and start time put there by start, to
        // the presenter before the folder list is built.
        presenter.restoreState(args);

        panelsManager.initFolderList(this);

        leftPanel = (ViewGroup) findViewById(R.id.leftPanel);
        centerPanel = (ViewGroup) findViewById(R.id.centerPanel);
        rightPanel = (ViewGroup) findViewById(R.id.rightPanel);
        farRightPanel = (ViewGroup) findViewById(R.id.farRightPanel);

        lobLabel = (TextView) centerPanel.findViewById(R.id.detLobLabel);
        sectorLabel = (TextView) centerPanel.findViewById(R.id.detSectorLabel);
        segmentLabel = (TextView) centerPanel.findViewById(R.id.detSegmentLabel);
        offerTypeLabel = (TextView) centerPanel.findViewById(R.id.detOfferTypeLabel);
        opportunityIdLabel = (TextView) centerPanel.findViewById(R.id.detOpportunityIdLabel);
        accountNumberLabel = (TextView) centerPanel.findViewById(R.id.detAccNumberLabel);
        addressLabel = (TextView) centerPanel.findViewById(R.id.detAddressLabel);
        descriptionLabel = (TextView) centerPanel.findViewById(R.id.detDescriptionLabel);

        LinearLayout detailsTabLayout = (LinearLayout) centerPanel.findViewById(R.id.tab_details2);

        TextView lineBusinessTitleView = (TextView) centerPanel.findViewById(R.id.textViewLineBusinessTitle);
        TextView sectorTitleView = (TextView) centerPanel.findViewById(R.id.textViewSectorTitle);
        TextView segmentTitleView = (TextView) centerPanel.findViewById(R.id.textViewSegmentTitle);
        TextView customerOfferTypeTitleView = (TextView) centerPanel.findViewById(R.id.textViewCustomerOfferTypeTitle);
        opportunityIdTitleView = (TextView) centerPanel.findViewById(R.id.textViewOpportunityIdTitle);
        TextView accountNumberTitleView = (TextView) centerPanel.findViewById(R.id.textViewAccountNumberTitle);
        TextView addressTitleView = (TextView) centerPanel.findViewById(R.id.textViewAddressTtitle);
        TextView descriptionTitleView = (TextView) centerPanel.findViewById(R.id.textViewDescriptionTtitle);

        // getUserRole must not return null, because the role is compared with equals below.
        boolean isReadOnlyUser = presenter.isReadOnlyUser();
        String userRole = presenter.getUserRole();

        // Read-only users lose the details tab and most title rows, but the description title and
        // label are shown only to them; the line-of-business and offer-type titles are hidden for
        // the roles "UIB" and "DISTRIBUTOR" regardless of read-only status.
        detailsTabLayout.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        lineBusinessTitleView.setVisibility((userRole.equals("UIB") || userRole.equals("DISTRIBUTOR")) ? View.GONE : View.VISIBLE);
        sectorTitleView.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        segmentTitleView.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        customerOfferTypeTitleView.setVisibility((userRole.equals("UIB") || userRole.equals("DISTRIBUTOR")) ? View.GONE : View.VISIBLE);
        opportunityIdTitleView.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        accountNumberTitleView.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        addressTitleView.setVisibility(isReadOnlyUser ? View.GONE : View.VISIBLE);
        descriptionTitleView.setVisibility(isReadOnlyUser ? View.VISIBLE : View.GONE);
        descriptionLabel.setVisibility(isReadOnlyUser ? View.VISIBLE : View.GONE);

        centerMainLayout = (RelativeLayout) centerPanel.findViewById(R.id.relativeLayourCenterMain);
        emptyFolderTextView = (MGTextView) centerPanel.findViewById(R.id.emptyFolderTextView);

        gridScrollView = (ScrollView) centerPanel.findViewById(R.id.gridViewCenter);

        materialList = (ListView) centerPanel.findViewById(R.id.materialList);
        // A tap on a row without a document is ignored; in selection mode it toggles that
        // document's selection, otherwise it asks the presenter to open the document.
        materialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DocumentListAdapter adapter = (DocumentListAdapter) materialList.getAdapter();

                AbstractDocument document = adapter.getDocument(position);

                if (document != null) {
                    if (presenter.isSelectionMode()) {
                        toggleDocumentSelection(adapter, document);
                    } else {
                        presenter.openDocument(document);

                    }
                }
            }
        });
        materialList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Toggles edit mode first, so a long press both enters selection mode and selects
                // the pressed document in one gesture; a long press while already editing cancels
                // the edit instead.
                toggleMode();

                final DocumentListAdapter adapter = (DocumentListAdapter) materialList.getAdapter();
                AbstractDocument document = adapter.getDocument(position);
                if (document != null) {
                    if (presenter.isSelectionMode()) {
                        toggleDocumentSelection(adapter, document);
                    }
                    // Reports the long press as handled only when a document sits at that
                    // position.
                    return true;
                }
                return false;
            }
        });
        this.adapter = new DocumentListAdapter(this);
        materialList.setAdapter(this.adapter);
        // The grid view is the panel controller's folder list, placed inside the scroll view; the
        // list view uses the adapter created just above.
        gridScrollView.addView(panelsManager.getFolderList());

        optionsLayout = (RelativeLayout) centerPanel.findViewById(R.id.relativeOptions);
        tabsSyncEditLayout = (RelativeLayout) centerPanel.findViewById(R.id.relativeTabsSyncEdit);

        materialsTab = (LinearLayout) centerPanel.findViewById(R.id.tab_materials);
        materialsTab.setOnDragListener(new DocumentDragListener(new DragCallback()));
        detailsScrollView = (ScrollView) centerPanel.findViewById(R.id.tab_details);

        packAndSendCountView = (TextView) centerPanel.findViewById(R.id.textViewCountPackAndSend);
        packAndSendPresModeCountView = (TextView) centerPanel.findViewById(R.id.textViewCountPackAndSendPresMode);

        presModeExitLayout = (RelativeLayout) centerPanel.findViewById(R.id.layoutPresModeExit);
        presModeCatLayout = (RelativeLayout) centerPanel.findViewById(R.id.layoutPresModeCAT);
        presModePackSendLayout = (RelativeLayout) centerPanel.findViewById(R.id.layoutPresModePackSend);

        materialButton = (Button) centerPanel.findViewById(R.id.materialButton);
        detailButton = (Button) centerPanel.findViewById(R.id.detailButton);
        redLine = (RedLineView) centerPanel.findViewById(R.id.redLine);
        // Slides back to the materials tab only when the details tab is showing and no slide is in
        // progress; the animation's finish callback refreshes the buttons and clears tabController
        // so the next tap can animate.
        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDetailsVisible()) {
                    if (tabController == null) {
                        tabController = new FolderSlideAnimation(FolderActivity.this, redLine, materialButton, detailButton,
                                materialsTab, detailsScrollView) {
                            @Override
                            public void onSlideFinished() {
                                refreshButtons();
                                tabController = null;
                            }
                        };
                        tabController.play();
                    }
                }
            }
        });
        // Mirror of the materials handler: slides to the details tab only when materials are
        // showing and no slide is running.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMaterialsVisible()) {
                    if (tabController == null) {
                        tabController = new FolderSlideAnimation(FolderActivity.this, redLine, detailButton, materialButton,
                                detailsScrollView, materialsTab) {
                            @Override
                            public void onSlideFinished() {
                                refreshButtons();
                                tabController = null;
                            }
                        };
                        tabController.play();
                    }
                }
            }
        });

        listViewButton = (MGButton) centerPanel.findViewById(R.id.listViewButton);
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list button highlights the list icon and clears listMode, which makes
                // refreshButtons show materialList and hide the grid.
                gridViewButton.setBackgroundResource(R.drawable.materials_block_view_icon);
                listViewButton.setBackgroundResource(R.drawable.materials_list_view_icon_active);
                listMode = false;
                refreshButtons();
            }
        });
        gridViewButton = (MGButton) centerPanel.findViewById(R.id.gridViewButton);
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridViewButton.setBackgroundResource(R.drawable.materials_block_view_icon_active);
                listViewButton.setBackgroundResource(R.drawable.materials_list_view_icon);
                listMode = true;
                refreshButtons();
            }
        });
        // Initial icon state matches listMode's starting value of true, that is, the grid is
        // shown.
        gridViewButton.setBackgroundResource(R.drawable.materials_block_view_icon_active);
        listViewButton.setBackgroundResource(R.drawable.materials_list_view_icon);

        MGButton custAnalystToolButton = (MGButton) centerPanel.findViewById(R.id.custAnalystToolButton);
        custAnalystToolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatActivity.start(FolderActivity.this, centerModel.getCurrentFolder());
            }
        });

        packageSendLayout = (RelativeLayout) centerPanel.findViewById(R.id.buttonPackageSendLayout);
        presentationLayout = (RelativeLayout) centerPanel.findViewById(R.id.buttonPresentationLayout);

        MGButton presentationButton = (MGButton) centerPanel.findViewById(R.id.presentationButton);
        presentationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics events are sent only while the network is available; the switch to
                // presentation mode happens either way.
                if (ApiRequests.isNetworkAvailable()) {
                    AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_presentation_mode,
                            "Presentation Mode Started");
                    AnalyticsTracker.trackScreen(R.string.track_presentation_mode);
                }

                panelsManager.setViewState(ViewState.PRESENTATION_MODE);
                setPlatformsVisible(false);
            }
        });

        packSendButton = (MGButton) centerPanel.findViewById(R.id.packSendButton);
        packSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openPackageAndSend();
            }
        });

        movePackButton = (MGButton) centerPanel.findViewById(R.id.movePackButton);
        movePackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getPackageAndSendSelection().togglePackageAndSend();
            }
        });

        favouriteButton = (MGButton) centerPanel.findViewById(R.id.favouriteButton);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getDocumentActions().toggleFavorite(new AddDocumentsCallback());
            }
        });

        deleteMaterialButton = (MGButton) centerPanel.findViewById(R.id.deleteMaterialButton);
        deleteMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getDocumentActions().confirmDelete(new RefreshCallback());
            }
        });

        MGButton exitPresentationButton = (MGButton) centerPanel.findViewById(R.id.exitPresentationButton);
        packSendPresModeButton = (MGButton) centerPanel.findViewById(R.id.buttonPackageSendPresMode);
        MGButton customerAnalysisPresModeButton = (MGButton) centerPanel.findViewById(R.id.buttonCustomerAnalysisPresMode);

        packSendPresModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openPackageAndSend();
            }
        });

        customerAnalysisPresModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CatActivity.start(FolderActivity.this, centerModel.getCurrentFolder());
            }
        });
        // Leaving presentation mode lands in LIBRARY_OPEN rather than the folder list, so the
        // library button is relabelled and coloured as "close" to match. Platforms are shown again
        // only for users who are both CVP and Academy users.
        exitPresentationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomButtonsLayout.setVisibility(View.VISIBLE);
                panelsManager.setViewState(ViewState.LIBRARY_OPEN);

                openLibraryButton.setText(R.string.close_library_upper);
                openLibraryButton.setTextColorRes(R.color.red_dd1d21);
                resetPresModeButtonWeights();

                setPlatformsVisible(presenter.getUserSettings().isCVPUser() && presenter.getUserSettings().isAcademyUser());

            }
        });

        openLibraryButton = (MGButton) centerPanel.findViewById(R.id.openLibraryButton);
        openLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelsManager.toggleLibrary();
            }
        });
        filterResultsButton = (MGButton) rightPanel.findViewById(R.id.filterResultsButton);
        clearFilterButton = (MGButton) farRightPanel.findViewById(R.id.clearFilterButton);
        syncButton = (MGButton) centerPanel.findViewById(R.id.syncButton);
        // The sync button starts enabled only when the network is available; updateSyncButton
        // re-evaluates this later.
        syncButton.setEnabled(ApiRequests.isNetworkAvailable());
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled and covered by a non-cancelable progress dialog for the length of the
                // sync; SyncCallback.onDataReady hides the dialog and enables the button again.
                syncButton.setEnabled(false);
                showProgress(R.string.loading_wait);
                SyncProcess.log("Sync Button Pressed");
                FolderSync.fullSync(FolderActivity.this, new SyncCallback());
            }

        });

        editMaterialButton = (MGButton) centerPanel.findViewById(R.id.editMaterialButton);
        editMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });

        cancelButton = (MGButton) centerPanel.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.cancelEdit();
            }
        });

        // The three panels are looked up by their inner view ids and handed to the panel
        // controller. The filter-tags listener below needs the filter panel to be set already.
        panelsManager.setLibraryPanel((LibraryPanel) findViewById(R.id.rightPanelInner), presenter.getLibraryMode());
        panelsManager.setFilterPanel((LibraryFilterPanel) findViewById(R.id.farRightPanelInner));

        if (panelsManager.getFilterPanel() != null) {
            panelsManager.getFilterPanel().setTagsListener(new LibraryFilterPanel.TagsListener() {
                @Override
                public void onTagsChanged(Tag[] tags) {
                    // The clear-filter button takes its enabled style only when at least one tag
                    // is active; a null or empty array disables it.
                    if ((tags != null) && (tags.length > 0)) {
                        clearFilterButton.setEnabledStyle(true);
                    } else {
                        clearFilterButton.setEnabledStyle(false);
                    }
                }
            });
        }

        panelsManager.setMyListPanel((MyListPanel) findViewById(R.id.leftPanelInner));
        farRightPanel.findViewById(R.id.buttonCloseFarRightPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelsManager.onClick_FilterResultsButton();
            }
        });

        bottomButtonsLayout = (LinearLayout) centerPanel.findViewById(R.id.bottomButtonsLayout);

        // Integer division, for example a 1000 px screen gives side panels of 333 px and a centre
        // panel of 666 px, so the row is 1998 px wide and the scroll view shows three panels'
        // worth at a time.
        panelWidth = DeviceInfo.getScreenWidth() / 3;
        leftPanel.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        centerPanel.setLayoutParams(new LinearLayout.LayoutParams(DeviceInfo.getScreenWidth() * 2 / 3, LinearLayout.LayoutParams.MATCH_PARENT));
        rightPanel.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        farRightPanel.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        // Every screen starts with the folder list open, whatever state the panels had before.
        panelsManager.setViewState(ViewState.FOLDER_LIST_OPEN);

        // A null set counts as zero selected documents, so this hides both count badges and
        // disables both package-and-send buttons.
        updateSelectionState(null, false);
        updateActionButtons();
        if (!ApiRequests.isNetworkAvailable()) {
            syncButton.setEnabled(false);
        }

        AnalyticsTracker.trackScreen(R.string.track_materials);
        AnalyticsTracker.syncTrackingDimensions(presenter.getUserRole());

        // The login event label is HashUtil.md5 applied to the username's UTF-8 bytes. UTF-8 must
        // be supported by every Java platform, and both checked exceptions are rethrown unchecked
        // rather than handled.
        try {
            AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_activity, R.string.track_login,
                    HashUtil.md5(UserSettingsRepo.get().getUsername().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Loader ids: 0 loads the folder's documents, 1 the folder list, 2 the tags and 3 the
        // categories. forceLoad is called because these loaders are started without any content
        // observer that would trigger a load by itself.
        loadFolders();
        getLoaderManager().restartLoader(2, null, new TagLoaderCallbacks()).forceLoad();
        getLoaderManager().restartLoader(3, null, new CategoryLoaderCallbacks()).forceLoad();

        // Registers the document loader without forcing a load; reloadFolderContent restarts the
        // same id and forces it.
        getLoaderManager().restartLoader(0, null, new DocumentLoaderCallbacks());
        // The listener holds a task bound to this activity, and onDestroy clears it again.
        LiveVersionUpdater.setListener(new FolderRefreshTask(this));
    }

    @Override
    public final void onConfigurationUpdated() {
        // Recreates the activity from its own intent. The share extra is cleared first so the new
        // instance does not process the same ShareObject a second time.
        finish();
        getIntent().putExtra("share", (Parcelable) null);
        startActivity(getIntent());
    }

    @Override
    protected final void refreshContent() {

        // The version toast appears only in debug mode. Any failure while reading package info is
        // swallowed so the rest of the refresh still runs.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "Sales App - " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            if (AppConfig.debugMode)
                ToastUtils.showLongToast(version);
        } catch (Throwable e) {
        }

        // Each receiver is created once and reused; it is registered here and unregistered in
        // onPause, so the two calls must stay paired, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (refreshReceiver == null) {
            refreshReceiver = new PushSyncReceiver(this);
        }

        registerReceiver(refreshReceiver, receiverFilter);
        presenter.setShareListener(new ShareCallback());

        AnalyticsTracker.trackNonInteractionEvent();
        AnalyticsTracker.trackUserRole(presenter.getUserRole(), "dcvp");

        if (null == connectivityReceiver) {
            connectivityReceiver = new OfflineSyncReceiver(this);
        }

        IntentFilter connectionFilter = new IntentFilter();
        // The literal equals ConnectivityManager.CONNECTIVITY_ACTION; OfflineSyncReceiver hears
        // every connectivity change while the activity is between refreshContent and onPause.
        connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(connectivityReceiver, connectionFilter);
        // Forces a fresh document load each time the content is refreshed, so returning to the
        // screen shows current folder contents.
        reloadFolderContent();
    }

    @Override
    public void onStart() {
        // Push is enabled only when the network is up at start time.
        if (ApiRequests.isNetworkAvailable()) {
            PushEnabler.enable();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(refreshReceiver);

        presenter.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The library adapter and the LiveVersionUpdater listener are released so neither keeps
        // working for, or refers to, a destroyed activity.
        presenter.release();
        getLibraryPanel().getAdapter().release();
        LiveVersionUpdater.clearListener();
    }

    @Override
    public void onBackPressed() {
        // An open popup consumes the back press first.
        if (presenter.getPopupManager().handleBackPress()) {
            // activity shouldn't be closed when popup is available
            return;
        }
        // Otherwise the platform choice is saved and the task moves to the background instead of
        // finishing, so this activity instance stays alive.
        savePlatform(this, "SelectedCVP");
        moveTaskToBack(true);
    }

    public final void onFileUploaded(final PrivateDocument document) {
        // The 200 ms delay on the right panel's queue lets the upload result be handled before the
        // My Materials panel opens.
        rightPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Open the My Materials panel
                panelsManager.openMyMaterials();
                if (AppConfig.debugMode)
                    Log.i("FolderActivity", "File upload succesful: " + document);
            }
        }, 200);
    }

    /**
     * Returns the shared CenterScreenInfo that holds the loaded documents and the selection.
     */
    public final com.cynovia.commercial.sales.cvp.db.models.CenterScreenInfo getCenterScreenInfo() {
        return centerModel.getScreenInfo();
    }

    public final void updateSyncButton() {
        syncButton.setEnabled(ApiRequests.isNetworkAvailable());
    }

    public final Folder getCurrentFolder() {
        return centerModel.getCurrentFolder();
    }

    public void onClick_FilterResultsButton(View v) {
        panelsManager.onClick_FilterResultsButton();
    }

    private void clickMaterialButton() {
        // Simulates a tap on the materials tab; it only animates when the details tab is showing
        // and no slide is running, otherwise it does nothing.
        materialButton.performClick();
    }

    public final void refreshPanels() {
        panelsManager.getMyListPanel().hideSearchKeyboard();
        panelsManager.getLibraryPanel().clearSearchFocus();
    }

    protected final void toggleMode() {
        // A visible options layout means edit mode is on, so this cancels it; otherwise it takes
        // the same path as the edit button.
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            presenter.cancelEdit();
        } else {
            toggleEditMode();
        }
    }

    final void toggleEditMode() {
        // With the materials tab showing (x == 0), enters selection mode: the presenter shows edit
        // options, both counts show the current package size, and the tabs bar swaps for the
        // options bar. With the details tab showing, it edits the folder itself, except for
        // personal folders, which get a warning dialog instead.
        if (materialsTab.getX() == 0) {
            presenter.showEditOptions();
            packAndSendCountView.setText(Integer.toString(presenter.getPackageAndSendSelection().size()));
            packAndSendPresModeCountView.setText(Integer.toString(presenter.getPackageAndSendSelection().size()));
            tabsSyncEditLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            if (centerModel.getCurrentFolder().getType() != FolderType.PersonalFolder) {
                presenter.openFolderEditor();
            } else {
                DialogUtils.showMessageDialog(this.getResources().getString(R.string.edit_personal_folder_warning),
                        this.getResources().getString(R.string.ok_upper), this);
            }
        }
    }

    /**
     * Keeps the library and filter buttons consistent with the panel state, and pins the centre
     * content above whichever bottom bar the current mode shows.
     */
    public final void updatePanelState(ViewState state) {
        boolean isLibraryState;
        switch (state) {
        // All four library and filter states, in normal or presentation mode, count as "library
        // open", so the library button offers to close it.
        case LIBRARY_OPEN:
        case FILTER_OPEN:
        case PRESENTATION_MODE_FILTER_OPEN:
        case PRESENTATION_MODE_LIBRARY_OPEN:
            isLibraryState = true;
            break;
        default:
            isLibraryState = false;
        }
        if (isLibraryState) {
            openLibraryButton.setText(R.string.close_library_upper);
            openLibraryButton.setTextColorRes(R.color.red_dd1d21);

        } else {
            openLibraryButton.setText(R.string.open_library_upper);
            openLibraryButton.setTextColorRes(R.color.grey_medium_weak_595959);
        }

        filterResultsButton.setText(state.isFilterState() ? R.string.close_filter_upper : R.string.filter_results_upper);

        if (state.isFilterState()) {
            filterResultsButton.setBackgroundColor(getResources().getColor(R.color.red_dd1d21));
            filterResultsButton.setTextColor(getResources().getColor(R.color.white_ffffff));
        } else {
            filterResultsButton.setBackgroundColor(getResources().getColor(R.color.yellow_f4d118));
            filterResultsButton.setTextColor(getResources().getColor(R.color.grey_itemlist_super_dark_333333));
        }

        // addRule with ABOVE replaces any earlier anchor for that verb, so switching modes moves
        // the content rather than stacking two rules.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) centerMainLayout.getLayoutParams();

        if (panelsManager.isPresentationMode()) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomButtonsLayoutPresMode);
        } else {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomButtonsLayout);
        }

        centerMainLayout.setLayoutParams(layoutParams);
    }

    public final HorizontalScrollView getMainScrollView() {
        return mainScrollView;
    }

    /**
     * Undoes enterPresentationLayout: the centre goes back to two thirds of the screen width, the
     * folder list to the normal column count and the normal bottom bar replaces the presentation
     * one.
     */
    public final void restoreNormalLayout() {

        presenter.resetLayout();

        // Forces the materials tab so the normal layout never resumes on the details tab.
        clickMaterialButton();

        presenter.onRestoreNormal();

        ViewGroup.LayoutParams layoutParams = centerPanel.getLayoutParams();
        layoutParams.width = DeviceInfo.getScreenWidth() * 2 / 3;
        centerPanel.setLayoutParams(layoutParams);

        setMaterialsPanelMode(normalPanelIndex);

        bottomButtonsLayout.setVisibility(View.VISIBLE);
        centerPanel.findViewById(R.id.bottomButtonsLayoutPresMode).setVisibility(View.GONE);
    }

    public final void enterPresentationLayout() {
        presenter.resetLayout();

        ViewGroup.LayoutParams layoutParams = centerPanel.getLayoutParams();
        layoutParams.width = DeviceInfo.getScreenWidth();
        centerPanel.setLayoutParams(layoutParams);

        // Switches the folder list to the presentation column count before the materials tab is
        // forced and the presenter is notified.
        setMaterialsPanelMode(presModePanelIndex);

        clickMaterialButton();

        presenter.onEnterPresentation();

        bottomButtonsLayout.setVisibility(View.GONE);
        centerPanel.findViewById(R.id.bottomButtonsLayoutPresMode).setVisibility(View.VISIBLE);

        // Scrolling by one panel width pushes the left panel off screen, so the full-width centre
        // panel fills the view; for example, with 333 px panels the scroll lands at x = 333.
        mainScrollView.smoothScrollTo(panelWidth, 0);
    }

    /** Gives the presentation mode button layouts equal weights again. */
    private void resetPresModeButtonWeights() {
        // Width 0 with equal 2.0 weights makes the three layouts split the row's free space
        // equally.
        presModeExitLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0F));
        presModeCatLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0F));
        presModePackSendLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0F));
    }

    /**
     * Removes the document through deleteDocuments, which refreshes through RefreshCallback. When
     * a package is pending, the document is also unmarked for package-and-send in the screen info.
     */
    public final void packageAndSendDocument(AbstractDocument document) {
        centerModel.deleteDocuments(new AbstractDocument[]{document}, new RefreshCallback());
        if (presenter.getPendingPackage() != null) {
            centerModel.getScreenInfo().setPackageAndSend(document, false);
        }
    }

    /**
     * Runs after a delete completes: it re-evaluates the action buttons, reloads the folder,
     * clears the selection and redraws the library list.
     */
    public final class RefreshCallback implements FolderDocumentActions.DeleteCallback {

        @Override
        public void onComplete() {
            updateActionButtons();
            reloadFolderContent();
            presenter.applySelection(null, false);
            panelsManager.getLibraryPanel().getAdapter().notifyDataSetChanged();

        }
    }

	/**
	 * The materials tab sits at x == 0 when visible and the details tab is showing otherwise. The
	 * slide animation moves the tab, so these two checks are always opposite.
	 */
	public final boolean isMaterialsVisible() {
    	return this.materialsTab.getX() == 0;
    }

	public final boolean isDetailsVisible() {
    	return this.materialsTab.getX() != 0;
	}
	
	/**
	 * Delete and favourite need at least one selected document; move-to-package also needs the
	 * screen info to allow package-and-send.
	 */
	public final void updateActionButtons() {

        CenterScreenInfo screenInfo = centerModel.getScreenInfo();
        deleteMaterialButton.setEnabledStyle(screenInfo.areDocumentsSelected());
        movePackButton.setEnabledStyle(screenInfo.areDocumentsSelected() && screenInfo.canPackageAndSend());
        favouriteButton.setEnabledStyle(screenInfo.areDocumentsSelected());
    }

    /**
     * Recomputes the centre panel's controls from three inputs: folder emptiness, selection mode
     * and which tab is showing. Example: an empty folder on the materials tab shows the empty
     * text, makes the edit, grid and list buttons INVISIBLE (so they keep their space) and sets
     * both content views to GONE.
     */
    final void refreshButtons() {
        CenterScreenInfo screenInfo = centerModel.getScreenInfo();

        emptyFolderTextView.setVisibility(screenInfo.isCurrentFolderEmpty() ? View.VISIBLE : View.GONE);

        // The tabs/sync/edit bar and the options bar are mutually exclusive, chosen by selection
        // mode.
        tabsSyncEditLayout.setVisibility(presenter.isSelectionMode() ? View.GONE : View.VISIBLE);
        optionsLayout.setVisibility(presenter.isSelectionMode() ? View.VISIBLE : View.GONE);

        syncButton.setVisibility(View.VISIBLE);

        editMaterialButton.setVisibility((screenInfo.isCurrentFolderEmpty() && isMaterialsVisible()) ? View.INVISIBLE : View.VISIBLE);
        gridViewButton.setVisibility(isMaterialsVisible() && !screenInfo.isCurrentFolderEmpty() ? View.VISIBLE : View.INVISIBLE);
        listViewButton.setVisibility(isMaterialsVisible() && !screenInfo.isCurrentFolderEmpty() ? View.VISIBLE : View.INVISIBLE);

        // The grid shows only when listMode is true and the folder has documents; the list shows
        // only when listMode is false and the folder has documents.
        gridScrollView.setVisibility(listMode && !screenInfo.isCurrentFolderEmpty() ? View.VISIBLE : View.GONE);
        materialList.setVisibility((listMode || screenInfo.isCurrentFolderEmpty()) ? View.GONE : View.VISIBLE);
    }

    private void setMaterialsPanelMode(int newMode) {
        panelsManager.getFolderList().setColumnCount(newMode);
    }

    /**
     * Returns the centre panel to its non-editing layout after a selection ends, keeping the
     * counts in step with the package selection. The adapter redraw is skipped while selection
     * mode is still on.
     */
    public final void resetSelectionUi() {
        packAndSendCountView.setText(Integer.toString(presenter.getPackageAndSendSelection().size()));
        packAndSendPresModeCountView.setText(Integer.toString(presenter.getPackageAndSendSelection().size()));
        updateActionButtons();
        tabsSyncEditLayout.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.GONE);
        panelsManager.closeLibrary();
        if (!presenter.isSelectionMode()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the My Materials panel.
     */
    public final void reloadMyList() {
        panelsManager.getMyListPanel().notifyAdapters();
    }

    /**
     * Badges hide at zero and show the count otherwise; the My List panel's pending state is
     * refreshed too, so it reflects the new selection.
     */
    public final void updateSelectionCount(Set<AbstractDocument> documents) {
        packAndSendCountView.setText(Integer.toString(documents.size()));
        packAndSendPresModeCountView.setText(Integer.toString(documents.size()));
        packAndSendCountView.setVisibility(documents.size() == 0 ? View.GONE : View.VISIBLE);
        packAndSendPresModeCountView.setVisibility(documents.size() == 0 ? View.GONE : View.VISIBLE);
        panelsManager.getMyListPanel().refreshPending();
    }

    /**
     * Shows appropriate folder title and info
     */
    public final void showFolderDetails() {
        // Starts a document reload before filling in the header, so the list and the details refer
        // to the same current folder.
        reloadFolderContent();

        movePackButton.setVisibility(View.VISIBLE);
        favouriteButton.setVisibility(View.VISIBLE);

        final Folder folder = centerModel.getCurrentFolder();

        MGTextView titleFolderNameTextView = (MGTextView) centerPanel.findViewById(R.id.titleFolderNameTextView);
        titleFolderNameTextView.setText(folder.getName());

        TextView detNameLabel = (TextView) centerPanel.findViewById(R.id.detNameLabel);
        detNameLabel.setText(folder.getName());

        TextView detTypeLabel = (TextView) centerPanel.findViewById(R.id.detTypeLabel);

        // Any failure while reading the type label, for example a folder without a type, leaves an
        // empty label.
        try {
            detTypeLabel.setText(folder.getType().getLabel());
        } catch (Throwable e) {
            detTypeLabel.setText("");
        }

        // Tag details are fetched by a task from the presenter on AsyncTask's executor, and each
        // callback below fills part of the details tab.
        AsyncTask.execute(presenter.createTagLoadTask(new TagActions() {
            @Override
            public void onSyncStarted() {
                // Hides the line-of-business, offer-type and opportunity fields.
                lobLabel.setVisibility(View.GONE);
                offerTypeLabel.setVisibility(View.GONE);
                opportunityIdLabel.setVisibility(View.GONE);
                opportunityIdTitleView.setVisibility(View.GONE);
            }

            @Override
            public void onTagAdded(Tag lob, Tag offerType) {
                lobLabel.setText(lob != null ? lob.getName() : "");
                offerTypeLabel.setText(offerType != null ? offerType.getName() : "");

                // An opportunity id of "0" is shown as blank.
                opportunityIdLabel.setText(folder.getOpportunityId().equals("0") ? "" : String.valueOf(folder.getOpportunityId()));
            }

            @Override
            public void onTagsAdded(Tag[] sectors, Tag[] segments) {
                // Multiple sectors or segments are joined into one label by
                // TextHelper.joinTagNames; a null array leaves the label empty.
                sectorLabel.setText(sectors != null ? TextHelper.joinTagNames(sectors) : "");
                segmentLabel.setText(segments != null ? TextHelper.joinTagNames(segments) : "");
            }

            @Override
            public void onTagRemoved(Tag sector, Tag segment) {
                sectorLabel.setText(sector != null ? sector.getName() : "");
                segmentLabel.setText(segment != null ? segment.getName() : "");
            }

            @Override
            public void onSyncFinished() {
                // A null account number shows as blank rather than the text "null".
                accountNumberLabel.setText(folder.getClientAccountNumber() == null ? "" : String.valueOf(folder.getClientAccountNumber()));
                addressLabel.setText(folder.getClientFullAddress());
            }

            @Override
            public void onRefresh() {
                descriptionLabel.setText(folder.getDescription());
            }
        }, folder));
    }

    private final class CategoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Category>> {
        @Override
        public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
            // Needs the filter panel set in setUpContent; loader 3 feeds it the category list.
            panelsManager.getFilterPanel().setCategories(data);
        }

        @Override
        public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
            return new DataLoader(FolderActivity.this);
        }

        @Override
        public void onLoaderReset(Loader<List<Category>> loader) {
        }
    }

    private final class FolderLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Folder>> {
        @Override
        public void onLoadFinished(Loader<List<Folder>> loader, List<Folder> data) {
            // Loader 1 result; refreshPending then uses the pending folder that loadFolders set
            // before restarting this loader.
            panelsManager.getMyListPanel().setFolders(data);
            panelsManager.getMyListPanel().refreshPending();
        }

        @Override
        public Loader<List<Folder>> onCreateLoader(int id, Bundle args) {
            return new FolderListLoader(FolderActivity.this);
        }

        @Override
        public void onLoaderReset(Loader<List<Folder>> loader) {
        }
    }

    private final class TagLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Tag>> {
        @Override
        public void onLoadFinished(Loader<List<Tag>> loader, List<Tag> data) {
            panelsManager.getFilterPanel().setTags(data);
        }

        @Override
        public Loader<List<Tag>> onCreateLoader(int id, Bundle args) {
            return new ItemListLoader(FolderActivity.this);
        }

        @Override
        public void onLoaderReset(Loader<List<Tag>> loader) {
        }
    }

    private final class DocumentLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<AbstractDocument>> {
        @Override
        public void onLoadFinished(Loader<ArrayList<AbstractDocument>> loader, ArrayList<AbstractDocument> data) {
            // Only id 0 stores documents, and the document preview is refreshed only when it is
            // open; refreshAfterLoad runs for any id.
            switch (loader.getId()) {
            case 0:
                centerModel.getScreenInfo().setDocuments(data);
                DocumentPreview filterPanel = getFilterPanel();
                if (filterPanel != null && filterPanel.isOpen()) {
                    filterPanel.refreshFolderState();
                }
                break;
            }
            refreshAfterLoad();
        }

        @Override
        public Loader<ArrayList<AbstractDocument>> onCreateLoader(int id, Bundle args) {
            // This callback object only creates loader 0. The new loader captures the current
            // folder at creation, which is why a folder change needs a restart rather than a plain
            // reload.
            switch (id) {
            case 0:
                return new FolderDocumentsLoader(FolderActivity.this, centerModel.getCurrentFolder());
            default:
                return null;
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<AbstractDocument>> loader) {
        }
    }

    public final MyListPanel getMyListPanel() {
        return panelsManager.getMyListPanel();
    }

    public final LibraryPanel getLibraryPanel() {
        return this.panelsManager.getLibraryPanel();
    }

    /**
     * Despite its name, this returns the popup manager's document preview dialog.
     */
    public final DocumentPreview getFilterPanel() {
        return presenter.getPopupManager().getDocumentDialog();
    }

    public final PackAndSendDialog getPanelTab() {
        return presenter.getPopupManager().getMultiDocumentDialog();
    }

    public final void reloadFolderContent() {
        // restartLoader discards the previous loader 0 and calls onCreateLoader again, so the load
        // uses whichever folder is current now; forceLoad then starts it right away.
        getLoaderManager().restartLoader(0, null, new DocumentLoaderCallbacks()).forceLoad();
    }

    /**
     * Runs after every document load: it refreshes the controller's document state, replaces the
     * adapter's rows, recomputes the buttons and closes the library, timing the whole step.
     */
    public final void refreshAfterLoad() {
        PerformanceLogger.TimingSession timingSession = PerformanceLogger.startTiming("reloadFolderItems");
        centerModel.refreshDocuments();

        presenter.reloadDocuments();
        adapter.setDocuments(centerModel.getCurrentDocuments());
        refreshButtons();
        panelsManager.closeLibrary();
        timingSession.logElapsed();
    }

    /**
     * The package-and-send buttons follow selectionMode alone, even with zero documents selected,
     * while the count badges follow the set's size, with null treated as 0.
     */
    public final void updateSelectionState(Set<AbstractDocument> documents, boolean selectionMode) {
        packSendButton.setEnabled(selectionMode);
        packSendPresModeButton.setEnabled(selectionMode);

        int selected = documents == null ? 0 : documents.size();
        packAndSendCountView.setVisibility(selected != 0 ? View.VISIBLE : View.GONE);
        packAndSendCountView.setText(Integer.toString(selected));

        packAndSendPresModeCountView.setVisibility(selected == 0 ? View.GONE : View.VISIBLE);
        packAndSendPresModeCountView.setText(Integer.toString(selected));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for request code 3924 is handled. Its extras must contain the
        // "SelectedDocumentIds" integer list, whose documents are then downloaded.
        if (requestCode == 3924 && resultCode == RESULT_OK) {
            Bundle extras = resultData.getExtras();
            ArrayList<Integer> exportList = extras.getIntegerArrayList("SelectedDocumentIds");
            DocumentDownloader documentDownloader = new DocumentDownloader(new ExportCallback());
            documentDownloader.downloadDocuments(exportList);
        }
    }

    /**
     * Progress stays up for the whole download. Each ready version is added through the presenter
     * and refreshes My List, and the end reloads the folder before hiding the dialog.
     */
    private final class ExportCallback implements DocumentDownloader.Callback {
        @Override
        public void onStart() {
            showProgress(R.string.adding_documents);
        }

        @Override
        public void onFinished() {
            reloadFolderContent();
            reloadMyList();
            hideProgressDialog();
        }

        @Override
        public void onDocumentReady(PublicDocumentVersion docVersion) {
            presenter.addDocumentVersion(docVersion);
            reloadMyList();
        }
    }

    private final class DragCallback implements DocumentDragListener.DropCallback {
        @Override
        public boolean canAcceptDrop(View droppedView) {
            // Only drops onto the materials tab are accepted; an accepted drop is passed to the
            // presenter.
            if (droppedView == materialsTab) {
                return true;
            }
            return false;
        }

        @Override
        public void onDocumentDropped(PublicDocumentVersion document) {
            presenter.dropDocument(document);
        }
    }

    /**
     * Used by the favourite button: the returned documents are added to the folder list, then the
     * folder and the library list refresh.
     */
    private final class AddDocumentsCallback implements FolderDocumentActions.SelectionCallback {
        @Override
        public void onResult(AbstractDocument[] docs) {
            panelsManager.getFolderList().addDocuments(docs);
            reloadFolderContent();
            panelsManager.getLibraryPanel().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Inverts one document's selection in the shared screen info and redraws the given adapter, so
     * the grid and the list can both use it.
     */
    public final void toggleDocumentSelection(BaseAdapter adapter, AbstractDocument document) {
        centerModel.getScreenInfo().invertSelected(document);
        updateActionButtons();
        adapter.notifyDataSetChanged();
    }

    public final int getPanelWidth() {
        return panelWidth;
    }

    public final int getDisplayMode() {
        return presenter.getLibraryMode();
    }

    public final ViewState getPanelState() {
        return this.panelsManager.getViewState().getState();
    }

    public static boolean isTablet() {
        return isTablet;
    }

    public final FolderController getPresenter() {
        return presenter;
    }

    public final boolean canOpenFolder(Folder folder) {
        return centerModel.isCurrentFolder(folder);
    }

    public final void clearSelection() {
        this.presenter.clearSelection();
    }

    public void onClick_CreateDeleteFolder(View v) {
        presenter.onClick_CreateDeleteFolder();
    }

    /**
     * Resets the filter panel to no active filter and an empty tag array, and greys out the
     * button, matching what the tags listener would do for no tags.
     */
    public void onClick_ClearAllFilters(View view) {
        panelsManager.getFilterPanel().setFilter(false, null, new Tag[] {});
        clearFilterButton.setEnabledStyle(false);
    }

    public final void loadFolders() {
        // The pending folder must be set before the restart, because FolderLoaderCallbacks reads
        // it through refreshPending once the list arrives.
        panelsManager.getMyListPanel().setPendingFolder(centerModel.getCurrentFolder());
        getLoaderManager().restartLoader(1, null, new FolderLoaderCallbacks()).forceLoad();
    }

    /**
     * The progress shown in onPrepare is hidden on a document, an error or completion; a finished
     * share opens My Materials and shows the share link.
     */
    private final class ShareCallback implements ShareHandler.ShareListener {
        @Override
        public void onPrepare() {
            showProgress(R.string.loading_wait);
        }

        @Override
        public void onDocument(PrivateDocument document) {
            onFileUploaded(document);
            hideProgressDialog();
        }

        @Override
        public void onError(Throwable error) {
            hideProgressDialog();
        }

        @Override
        public void onDone() {
            hideProgressDialog();
        }

        @Override
        public void onShared(ShareObject sharedFile) {
            panelsManager.openMyMaterials();
            presenter.getPopupManager().showShareLink(sharedFile, presenter.getLibraryMode());
        }
    }

    final void showProgress(int stringResId) {
        // The dialog is not cancelable, so the user cannot dismiss it; it stays until
        // hideProgressDialog runs. Each call replaces the stored reference.
        progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(stringResId), false, false);
    }

    /** Dismisses the progress dialog unless the activity is finishing or already destroyed. */
    final void hideProgressDialog() {
        // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
        // alone. When the activity is going away, the dialog is not dismissed and the field keeps
        // its reference.
        boolean destroyed = Build.VERSION.SDK_INT >= 17 && isDestroyed();
        if (progressDialog != null && !isFinishing() && !destroyed) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final class SyncCallback implements FolderSync.FullSyncListener {
        @Override
        public void onSettings(UserSettings settings) {
            // New settings from the sync refresh the inherited header and are applied to the
            // presenter.
            FolderActivity.super.setUpHeader(settings, presenter.getLibraryMode(), true, true, R.color.yellow_grey_fbce07);
            presenter.applySettings(settings);
        }

        @Override
        public void onDataReady() {
            // Completes the sync started by the sync button, which is re-enabled here. Synced
            // versions get their live and updatable flags as after the other syncs.
            LiveVersionUpdater.refreshAll(true);
            presenter.onSyncComplete();
            hideProgressDialog();
            syncButton.setEnabled(true);
            getLibraryPanel().applyFilter();
            getLibraryPanel().loadUpdates();
        }

        @Override
        public void onDone() {
            // Final step after the data is ready: reloads the folder's documents, reapplies the
            // library filter and refreshes My List's adapters.
            reloadFolderContent();
            getLibraryPanel().applyFilter();
            getMyListPanel().notifyAdapters();
        }
    }
}
