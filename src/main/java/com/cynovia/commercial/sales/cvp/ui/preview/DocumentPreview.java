/*
 * Shows a sliding side panel with the details of one document and the actions a user can run on
 * it: open or download, favourite, package-and-send selection, folder add or delete, and updating
 * to the latest published version. show3 binds a document into the panel through bindDetails and
 * bindButtons, which read folder membership, selection, favourite and download state. While the
 * panel is shown, a shared DocumentDownloader listener keeps the progress bar, open button and
 * thumbnail in step with downloads of the current document or of its pending newer version. The
 * update action downloads the latest version, then repoints every folder link from the old version
 * to the new one before the UI is reloaded and folders are synced.
 */
package com.cynovia.commercial.sales.cvp.ui.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;
import com.cynovia.commercial.sales.cvp.db.document.AbstractDocumentDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncOperation;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentDownloader;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FavoritesSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.FolderSync;
import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncAction;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderController;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderDocumentActions;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.PanelController;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.ViewStateController;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.DocumentOpener;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Set;

public final class DocumentPreview extends SlidingPanel {

	/**
	 * The four collaborators below are read from the activity in the constructor: folderState
	 * holds the activity's presenter, presenter holds that presenter's panel controller, and
	 * folderController holds its document actions.
	 */
	FolderActivity activity3;
	FolderController folderState;
	PanelController  presenter;
	FolderDocumentActions folderController;
	
	/**
	 * Document currently bound by show3; most handlers dereference it, so show3 has to run before
	 * any button of the panel is used.
	 */
	AbstractDocument document;
	
	private TextView titleView, typeSizeView, recommendedEmptyView;
	private ImageView previewImage, typeIcon, recommendedProgress;
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private ProgressBar progressBar;
	private RelativeLayout thumbnailLayout;
	private ImageButton closeButton;
	private RelativeLayout materialLayout, viewPagerLayout;
	private MGButton favoriteButton, moveButton, deleteButton;
	MGButton updateButton;
	private MGButton openButton;
	/**
	 * Latest published version whose download is running as an update of document; the download
	 * listener also accepts events for it, and the update callback clears it when the download
	 * completes.
	 */
	PublicDocumentVersion pendingVersion;
	private RecommendationPagerAdapter pageListener;
	/**
	 * True when the current folder holds document; it switches the delete button between its
	 * delete and add-to-folder roles.
	 */
	private boolean inFolder;
	
	/**
	 * Mirrors whether a download for this panel is running; set only through setDownloading except
	 * for the reset in show3, and it gates the move button, the delete press feedback and the 100%
	 * progress step.
	 */
	private boolean downloading = false;
	/**
	 * Folder given through setFolder; the move button stays disabled while it is null, and it is
	 * passed on to DocumentOpener when a document is opened.
	 */
	private Folder folder;
	private Animation spinAnimation;
	
	/**
	 * Registered only between show2 and hide, and it hears every download in the downloader, so
	 * each callback first checks that the event is for document or pendingVersion.
	 */
	private DocumentDownloader.DownloadListener downloadListener = new DocumentDownloader.DownloadListener() {
		@Override
		public void onProgress(final AbstractDocument doc, final int percentage) {
			// Calls setProgress directly, unlike onDownloaded, which hops to the UI thread.
			if (doc.equals(document) || doc.equals(pendingVersion))
				setProgress(percentage);
		}
		@Override
		public void onDownloaded(final AbstractDocument doc) {
			// All view changes and the database update run on the UI thread, because the
			// downloader may report completion from another thread.
			activity3.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!doc.equals(document) && !doc.equals(pendingVersion))
						return;
					thumbnailLayout.setAlpha(1f);
					progressBar.setVisibility(View.INVISIBLE);
					openButton.setVisibility(View.VISIBLE);
					
					if (doc.isPublicDocumentVersion()) {
						// Persists the finished version so later reads of it see the downloaded
						// state.
						PublicDocumentVersionDao.update(doc.asPublicDocumentVersion());
					}
					
					if (AppConfig.debugMode)
						Log.d("Download", "Downloaded " + doc.getTitle() + ", " + doc.isDownloaded());
					
					// The callback fires for failed downloads as well, so isDownloaded decides
					// between the error dialog and reloading the thumbnail and library panel.
					if (!doc.isDownloaded()) {
						DialogUtils.showAlertDialog(
								R.string.document_preview,
								R.string.download_error,
								R.string.ok_upper,
								activity);
					} else {
						thumbnailLayout.setAlpha(1f);
						if (doc.isPublicDocumentVersion()) {
							ImageLoader.loadImage(previewImage, doc.asPublicDocumentVersion().getThumbnailFile("large"));		
						}							
						presenter.getLibraryPanel().reload();
					}
					updateOpenText();
					// Only clears the flag and re-evaluates the move button; the progress bar and
					// open button were already restored at the top of this runnable.
					setDownloading(false);
				}
			});
		}	
	};	
	
	/**
	 * The activity must already have a presenter, since its panel controller and document actions
	 * are read here and kept for the panel's lifetime.
	 */
	public DocumentPreview(final FolderActivity activity, int gravity) {
		super(activity, gravity);
		this.activity3 = activity;
		
		folderState  = activity.getPresenter();
		presenter = folderState.getPanelController();
		folderController = folderState.getDocumentActions();
		

		// Every view reference below is looked up in this inflated layout, so it has to be
		// inflated before any findViewById call and before setContent at the end.
		contentView = activity.getLayoutInflater().inflate(R.layout.documents_preview, null);

		titleView = (TextView) contentView.findViewById(R.id.textViewNamePreview2);
		typeSizeView = (TextView) contentView.findViewById(R.id.textViewTypeSize);
		recommendedEmptyView = (TextView) contentView.findViewById(R.id.textViewRecommendedEmpty);
		typeIcon = (ImageView) contentView.findViewById(R.id.imageTypeDocument);
		previewImage = (ImageView) contentView.findViewById(R.id.imageViewPreview);
		pager = (ViewPager) contentView.findViewById(R.id.viewPagerDocPreview);
		pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.pageIndicator);
		progressBar = (ProgressBar) contentView.findViewById(R.id.downloadProgressBar);
		thumbnailLayout = (RelativeLayout) contentView.findViewById(R.id.relativeThumbnail);
		closeButton = (ImageButton) contentView.findViewById(R.id.buttonClosePreview);
		materialLayout = (RelativeLayout) contentView.findViewById(R.id.relativeMaterialPreview);
		viewPagerLayout = (RelativeLayout) contentView.findViewById(R.id.relativeViewpager);
		recommendedProgress = (ImageView) contentView.findViewById(R.id.progressBarRecommended);
		// One animation instance is reused for each document; show3 sets its repeat count and
		// starts it, and the pager adapter's b() override cancels it.
		spinAnimation = AnimationUtils.loadAnimation(activity, R.anim.my_progress_indeterminate);
		
		
		favoriteButton = (MGButton) contentView.findViewById(R.id.favPopButton);
		moveButton = (MGButton) contentView.findViewById(R.id.movPopButton);
		deleteButton = (MGButton) contentView.findViewById(R.id.deletePopButton);
		updateButton = (MGButton) contentView.findViewById(R.id.updatePopButton);
		openButton = (MGButton) contentView.findViewById(R.id.openPopButton);
				
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		
		// Gives press feedback by dimming the button; returning false leaves the event unconsumed,
		// so the click listener above still closes the panel.
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					closeButton.setAlpha(.5f);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					closeButton.setAlpha(1f);
				}
				return false;
			}
			});
		
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		moveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMove();
			}
		});
		// In a folder the button asks for confirmation before passing the document to
		// packageAndSendDocument; outside a folder it hands the document to onDocumentSelected
		// instead.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inFolder)
					confirmDelete();
				else
					removeFromFolder();
			}
		});
		
		deleteButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onDeleteTouch(event);
			}
			
		});
				
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmUpdate();
			}
		});
			
		openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOrDownload(activity);
			}
		});
		// Hands the fully wired view to the SlidingPanel base class.
		setContent(contentView);
	}
			
	// listen for download progress while the preview is shown
	@Override
	public void show2() {
		super.show2();
		DocumentDownloader.addListener(downloadListener);
	}
	
	@Override
	public void hide() {
		// Unregisters the download listener so a hidden panel no longer reacts to downloads.
		super.hide();
		DocumentDownloader.removeListener(downloadListener);
	}

	
	/**
	 * Only rebinds when the flag actually changes; a second call while already in the folder does
	 * nothing.
	 */
	public void addToFolder() {
		if (!inFolder) {
			inFolder = true;
			bindButtons(document);
		}
	}
	
	public void hideViewPager() {
		viewPagerLayout.setVisibility(View.GONE);
	}
	
	private void showViewPager() {
		viewPagerLayout.setVisibility(View.VISIBLE);			
		recommendedEmptyView.setVisibility(View.VISIBLE);	
	}
	
	
	/**
	 * Entry point for binding a document. For public versions the recommendation pager is built
	 * now only if the panel is already open; otherwise it stays hidden until onShown builds it.
	 */
	public void show3(final AbstractDocument document) {
		if (document.isPublicDocumentVersion()) {			
			if (isOpen()) {
				showViewPager();
				setupPager();
			} else {
				hideViewPager();
				recommendedEmptyView.setVisibility(View.GONE);
			}
			// The spinner turns until the pager adapter's b() override stops it, so it runs with
			// an infinite repeat count.
			spinAnimation.setRepeatCount(Animation.INFINITE);
			recommendedProgress.setVisibility(View.VISIBLE);
			recommendedProgress.startAnimation(spinAnimation);
		}
		
		this.document = document;
		// Membership is recomputed for every document, since the same panel instance is reused
		// across documents.
		inFolder = folderController.getScreenInfo().currentFolderContainsDocument(document);
		materialLayout.setVisibility(document.isPrivateDocument() ? View.INVISIBLE : View.VISIBLE);
		
		// for the "GC" role, track access to documents tagged outside the user's own tags
		if (document.isPublicDocumentVersion() && folderState.getUserRole().equals("GC")) {
			// trackOutsideTagAccess does repository lookups, so it is handed to
			// IsolatedAsyncTask.runOnDefaultExecutor rather than called inline.
			IsolatedAsyncTask.runOnDefaultExecutor(new Runnable() {
				public void run() {
					trackOutsideTagAccess(document.asPublicDocumentVersion());
				}
				
			});			
		}
		
		// Resets the flag before binding; bindButtons may set it again when the latest version of
		// an updatable document is already downloading, which the expression below keeps.
		downloading = false;
		bindDetails(document);
		updateOpenText();
		// Reflects a download of this document, or of its latest version, that is already
		// running, e.g. one started from another screen.
		setDownloading(downloading || DocumentDownloader.isDownloading(document));
	}
	
	/**
	 * Call after folder contents change: it recomputes membership and rebinds every detail and
	 * button without touching the pager or download listener.
	 */
	public void refreshFolderState() {
		inFolder = folderController.getScreenInfo().currentFolderContainsDocument(document);
		bindDetails(document);
	}
	
	/**
	 * Runs once the panel is open; the pager is set up here for public versions that show3 bound
	 * while the panel was closed.
	 */
	@Override
	protected void onShown() {
		showViewPager();
		if (document.isPublicDocumentVersion())
			setupPager();
	}
	
	private void setupPager() {
		// A new adapter is built for each call, so the pager always reflects the current document.
		// Its b() override stops the spinner and attaches the page indicator once the adapter's
		// own b() has run.
		pageListener = new RecommendationPagerAdapter(document, activity3) {
			@Override
			public void b() {
				super.b();
				spinAnimation.cancel();
				recommendedProgress.clearAnimation();
				recommendedProgress.setVisibility(View.GONE);
				pageIndicator.a(pager);
				pageIndicator.c(pager.b());
			}
		};
		
		pager.a(pageListener);
	}
	
	/**
	 * Rebinds every visible detail for a document: title, download state, type and size text,
	 * buttons, type icon and preview image.
	 */
	private void bindDetails(AbstractDocument document) {	
				titleView.setText(document.getTitle());

				openButton.setEnabled(true);				
				if (document.isPrivateDocument()) {
					PrivateDocument pd = document.asPrivateDocument();
					if (AppConfig.debugMode) {
						Log.d("previewdebug","PrivateDocument.isFavorite() = " + pd.isFavorite());
						Log.d("previewdebug","PrivateDocument.getOperation() = " + pd.getOperation());		
						Log.d("previewdebug","PrivateDocument.isDeleteddWhileOffline() = " + pd.isDeleteddWhileOffline());		
						Log.d("previewdebug","PrivateDocument.isDeleted() = " + pd.isDeleted());
					} 
					// A private document that is deleted, was deleted offline, or has a pending
					// DELETE sync action cannot be toggled as favourite.
					boolean disable = pd.isDeleted() || pd.isDeleteddWhileOffline() || pd.getOperation() == SyncAction.DELETE;
					favoriteButton.setEnabled(!disable);
				}
				
				// download progress bar
				progressBar.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
				openButton.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
				
				//document type and size
				typeSizeView.setVisibility(View.GONE);
				if (document.isPublicDocumentVersion()) {
					PublicDocumentVersion doc = document.asPublicDocumentVersion();
					// Type and size appear only for file documents, joined as extension, comma,
					// space, then the formatted size; every other document keeps the text hidden.
					if (doc.isFileDocument()) {					
						String type = doc.getExtension() + ", ";
						String size = StorageFiles.formatFileSize(doc.getFileSize());	
						typeSizeView.setVisibility(View.VISIBLE);
						typeSizeView.setText(type + size);
					}					
				}
				
				// buttons
				bindButtons(document);
						
				// image
				previewImage.setImageResource(R.drawable.ic_launcher_big);
											
				// The first matching type wins, so a document reporting more than one type gets
				// the icon of the earliest branch; with no match the previous icon stays.
				if (document.isDiscoverySheet()) {
					typeIcon.setImageResource(R.drawable.thumbnail_ds_40x40);
				} else if (document.isValueCalculator()) {
					typeIcon.setImageResource(R.drawable.thumbnail_vc_40x40);
				} else if (document.isDemoTool()) {
					typeIcon.setImageResource(R.drawable.thumbnail_dt_40x40);
				} else if (document.isPDF()) {
					typeIcon.setImageResource(R.drawable.thumbnail_pdf_40x40);
				} else if (document.isMovie()) {
					typeIcon.setImageResource(R.drawable.thumbnail_movie_40x40);
				} else if (document.isImage()) {
					typeIcon.setImageResource(R.drawable.thumbnail_image_40x40);
				} else if (document.isMP3()) {
					typeIcon.setImageResource(R.drawable.thumbnail_sound_40x40);
				} else if (document.isYoutubeLink()) {
					typeIcon.setImageResource(R.drawable.thumbnail_youtube_40x40);
				} else if (document.isNormalLink()) {
					typeIcon.setImageResource(R.drawable.thumbnail_normallink_40x40);
				}
				
				typeIcon.setVisibility(View.VISIBLE);
				
				// A large thumbnail that loads replaces the default image and keeps the small type
				// icon on top; when there is no thumbnail or loadImage returns false, a full-size
				// placeholder for the type is shown and the icon is hidden.
				if (document.hasThumbnails()) {
					if (!ImageLoader.loadImage(previewImage, document.getThumbnailFile("large"))) {
						bindPlaceholderImage(document);
						typeIcon.setVisibility(View.GONE);
					}
				} else {
					bindPlaceholderImage(document);
					typeIcon.setVisibility(View.GONE);
				}
	}
	
	/**
	 * Updates the favourite, delete and move button icons from current state, and decides whether
	 * an update to a newer version can be offered.
	 */
	private void bindButtons(AbstractDocument document) {
		// The move icon reflects whether the document is in the package-and-send selection, not
		// whether a move is possible.
		boolean isSelected = folderState.getPackageAndSendSelection().isSelected(document);
		
		favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 
				document.isFavoriteUI() ? R.drawable.material_selected_icon_favourite_select : R.drawable.material_selected_icon_favourite, 
				0, 0);

		// With inFolder false the same button shows the add-to-folder icon and text, matching the
		// branch its click listener takes.
		deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, 
				inFolder ? R.drawable.material_selected_icon_delete : R.drawable.material_selected_add_to_folder_icon, 
				0, 0);
		
		deleteButton.setText(inFolder ? activity.getString(R.string.delete_upper) : activity.getString(R.string.add_to_folder_upper));
		
		moveButton.setCompoundDrawablesWithIntrinsicBounds(0, 
				isSelected ? R.drawable.material_selected_icon_move_to_ps_select : R.drawable.material_selected_icon_move_to_ps, 
				0, 0);
		
		
		// asPublicDocumentVersion is called only inside this branch, so isUpdatable has to hold
		// for public versions only.
		if (document.isUpdatable()) {
			PublicDocumentVersion pdv = PublicDocumentVersionDao.getLatestPublished(document.asPublicDocumentVersion());		
			// When the newer version is already downloading, the update button is hidden and that
			// version becomes pendingVersion, so the listener routes its progress here and the
			// panel shows it as downloading.
			if (DocumentDownloader.isDownloading(pdv)) {
				updateButton.setVisibility(View.INVISIBLE);
				pendingVersion = pdv;
				setDownloading(true);
			} else {
				updateButton.setVisibility(View.VISIBLE);
				// Updating is allowed only for a document held by the current folder and outside
				// presentation mode.
				boolean enabled = folderController.getScreenInfo().currentFolderContainsDocument(document) 
						&& presenter.getViewState().getState() != ViewStateController.ViewState.PRESENTATION_MODE;	
				updateButton.setEnabled(enabled);
			}
		} else {
			updateButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Picks the large block image for the type, in an order different from the icon chain; with no
	 * match previewImage keeps the default image set in bindDetails.
	 */
	private void bindPlaceholderImage(AbstractDocument doc) {
		if (doc.isPDF()) {
			previewImage.setImageResource(R.drawable.materials_selected_pdf_block_440x440);
		} else if (doc.isMovie()) {
			previewImage.setImageResource(R.drawable.materials_selected_movie_block_440x440);
		} else if (doc.isMP3()) {
			previewImage.setImageResource(R.drawable.materials_selected_sound_block_440x440);
		} else if (doc.isImage()) {
			previewImage.setImageResource(R.drawable.materials_selected_image_block_440x440);
		} else if (doc.isYoutubeLink()) {
			previewImage.setImageResource(R.drawable.materials_selected_youtube_block_440x440);
		} else if (doc.isNormalLink()) {
			previewImage.setImageResource(R.drawable.materials_selected_normallink_block_440x440);
		} else if(document.isDiscoverySheet()) {
			previewImage.setImageResource(R.drawable.materials_selected_ds_block_440x440);
		}else if(document.isValueCalculator()) {
			previewImage.setImageResource(R.drawable.materials_selected_vc_block_440x440);
		}else if(document.isDemoTool()) {
			previewImage.setImageResource(R.drawable.materials_selected_dt_block_440x440);
		}
	}
	
	/**
	 * Expects a percentage; onProgress passes the downloader's value and the download callback
	 * passes 100.
	 */
	public void setProgress(final int percentage) {
				progressBar.setProgress(percentage);
	}
	
	/**
	 * A document not downloaded is shown with its thumbnail at half opacity, and the open button
	 * offers a type-specific download text instead of an open text.
	 */
	private void updateOpenText() {
		final boolean downloaded = document.isDownloaded();
		thumbnailLayout.setAlpha((downloaded) ? 1f : .5f);
		if (document.isPDF()) {
		openButton.setText((downloaded) ? R.string.open_pdf_upper : R.string.download_pdf_upper); 
		} else if (document.isMovie()) {
		    openButton.setText((downloaded) ? R.string.open_video_upper : R.string.download_video_upper);
		}
		else if (document.isDiscoverySheet()) {
		     openButton.setText((downloaded) ? R.string.open_ds_upper: R.string.download_ds_upper);		
		}
		else if (document.isValueCalculator()) {
		     openButton.setText((downloaded) ? R.string.open_vc_upper: R.string.download_vc_upper);		
		}
		else if (document.isDemoTool()) {
		     openButton.setText((downloaded) ? R.string.open_dt_upper: R.string.download_dt_upper);		
		}
		else if (document.isImage()) {
			 openButton.setText((downloaded) ? R.string.open_image_upper : R.string.download_image_upper);
		} else if (document.isMP3()){
			 openButton.setText((downloaded) ? R.string.open_audio_upper : R.string.download_audio_upper);
		} else if (document.isYoutubeLink()){
			 openButton.setText(R.string.open_youtube_link_upper);
		} else if (document.isNormalLink()){
			 openButton.setText(R.string.open_link_upper);
		} 
	}
	
	// start downloading the current document
	private void downloadDocument() {
		// The callback sets the bar to 100 only if the panel still counts this download as
		// running.
		downloadThen(document, new Runnable() {
			public void run() { 
				if (downloading)
					setProgress(100);
			}
		});
	}
	
	/**
	 * Passing true resets the bar to 0, shows it, hides the open button and dims the thumbnail;
	 * passing false only clears the flag, leaving the views to onDownloaded or bindDetails.
	 */
	private void setDownloading(boolean downloading) {
		this.downloading = downloading;
		if (downloading) {
			setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			openButton.setVisibility(View.INVISIBLE);
			thumbnailLayout.setAlpha(.5f);
		}
		// The move button depends on the download flag, so it is re-evaluated on every change of
		// it.
		updateMoveButton();
	}
	
	/**
	 * For example, with a folder set and the document in the current folder, a running download or
	 * a demo tool document still disables the button.
	 */
	private void updateMoveButton() {
		moveButton.setEnabled(
				folder != null && folderController.getScreenInfo().currentFolderContainsDocument(document) && !downloading && !document.isDemoTool()	
				);
	}		
	
	
	/**
	 * Marks the panel as downloading before asking the document to download, so the UI is already
	 * in its downloading state when progress events arrive.
	 */
	private void downloadThen(AbstractDocument doc, final Runnable then) {
		setDownloading(true);
		doc.asyncDownload(then);
	}

	@Override
	public String toString() {
		return "DocPreview";
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	/**
	 * Re-enables the open button after openOrDownload disabled it while a document was opening,
	 * and refreshes its text.
	 */
	public void refreshState() {
		openButton.setEnabled(true);
		updateOpenText();
	}

	@Override
	public void onClose() {
		hide();
	}
	
	/**
	 * Category filters 1 and 3 are compared separately: when the document's tag in a category and
	 * the user's initial tag for it both exist and differ, an outside-access event with the
	 * document's tag name is tracked, so one call can track zero, one or two events.
	 */
	private void trackOutsideTagAccess(PublicDocumentVersion doc) {
		Category cat = CategoryRepo.getById(activity3.getPresenter().getCategoryFilter(1).getCategoryId());
		Tag tagDoc = doc.getTag(cat);
		Tag tagUser = TagRepo.getInitialForCategory(cat);
		Category cat2 = CategoryRepo.getById(activity3.getPresenter().getCategoryFilter(3).getCategoryId());
		Tag tagDoc2 = doc.getTag(cat2);
		Tag tagUser2 = TagRepo.getInitialForCategory(cat2);
		
		if (tagDoc != null && tagUser != null && !tagDoc.equals(tagUser)) {
			AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_access_outside,tagDoc.getName());
		}
		if (tagDoc2 != null && tagUser2 != null && !tagDoc2.equals(tagUser2)) {
			AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_access_outside,tagDoc2.getName());
		}
	}
	
	/**
	 * Downloaded documents and links are opened; otherwise a download starts when the network is
	 * up and none is running for this document, and without network a message dialog is shown.
	 */
	private void openOrDownload(final FolderActivity activity) {
		if (document.isDownloaded() || document.isYoutubeLink() || document.isNormalLink()) {
			// The button is disabled while opening so repeated taps do not open the document
			// twice.
			openButton.setText(R.string.opening_upper);
			openButton.setEnabled(false);
			DocumentOpener.openDocument(document, activity, folder);
			return;
		}
			
		else if (ApiRequests.isNetworkAvailable()  ) {
			if(!DocumentDownloader.isDownloading(document))
				downloadDocument();
		}
			
		else
			DialogUtils.showMessageDialog(activity.getResources().getString(R.string.no_internet),
					activity.getResources().getString(R.string.ok_upper),
					activity);
	}
	
	/**
	 * Dims the delete button while pressed, but not during a download; it returns false so the
	 * click listener still gets the tap.
	 */
	private boolean onDeleteTouch(MotionEvent event) {
		if (!downloading) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				deleteButton.setAlpha(.5f);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				deleteButton.setAlpha(1f);					
			}
		}
		return false;
		
	}

	/**
	 * Replaces the bound public version with its latest published version in every folder that
	 * holds it; documents that are not public versions are ignored.
	 */
	private void updateInAllFolders(final FolderActivity activity) {
		if (!document.isPublicDocumentVersion()) {
			if (AppConfig.debugMode)
				Log.w("PreviewDebug", "updateInAllFolders called for " + document);
			return;
		}
		
		final PublicDocumentVersion version = document.asPublicDocumentVersion();
		// A null result means no newer version is known, which ends in the download error dialog
		// below.
		final PublicDocumentVersion latest = PublicDocumentVersionDao.getLatestPublished(version);			
		if (latest != null) {
			// From here on the update is in progress, so the button stays hidden and the listener
			// accepts events for the latest version through pendingVersion.
			updateButton.setVisibility(View.INVISIBLE);
			pendingVersion = latest;
			if (DocumentDownloader.isDownloading(latest)) {
				updateButton.setVisibility(View.INVISIBLE);
				setDownloading(true);
			}
			
			else {
		  		// The update waits for the latest version's download; only then are folder links
		  		// rewritten and the UI and sync refreshed.
		  		Runnable update = new Runnable() {
							
					@Override
					public void run() {
						// download the latest version, then swap it into every folder holding the old one
						downloadThen(latest, new Runnable() {
							
							@Override
							public void run() {
								// The pending download is finished, so the listener stops matching
								// on it.
								pendingVersion = null;
								
								// Each link to the old version is repointed. For file documents
								// and demo tools the old link is marked deleted first; other types
								// keep their old link alongside the new one.
								for (FolderPublicDocument folderPublicDocument: FolderPublicDocumentDao.findFolderPublicDocumentsByVersion(version)) {
									if (version.isFileDocument() || version.isDemoTool()) {
										folderPublicDocument.setDeleted();
										FolderPublicDocumentDao.updateFolderPublicDocument(folderPublicDocument);
									}						
						
									Folder folderLatest = folderPublicDocument.getFolder();
									FolderDao.refreshFolder(folderLatest);
									// The new link is marked for insert and then either updates an
									// existing row for that folder and version or creates one, so
									// running the update twice does not add a duplicate link.
									FolderPublicDocument latestFolderPublicDocument = new FolderPublicDocument(folderLatest, latest);
									
									// Marking the folder dirty with an Update operation queues it
									// for the FolderSync.syncAll call that ends this callback.
									folderLatest.setDirtyState(SyncOperation.Update);
									FolderDao.updateFolder(folderLatest);						
									latestFolderPublicDocument.setInsert();
									
									if (FolderPublicDocumentDao.isDocumentInFolder(latestFolderPublicDocument))
										FolderPublicDocumentDao.updateFolderPublicDocument(latestFolderPublicDocument);
									else
										FolderPublicDocumentDao.createFolderPublicDocument(latestFolderPublicDocument);					
								}
								// After the database changes the live version data, folder
								// updates, folder content and library panel are refreshed before
								// the panel rebinds itself to the latest version.
								LiveVersionUpdater.refreshForVersion(latest);
								
								folderController.resetCurrentFolderUpdates();
								
								activity.reloadFolderContent();
								
								presenter.getLibraryPanel().refresh();
								presenter.getLibraryPanel().reload();						
								
								// Rebinding makes latest the panel's document, so later actions
								// apply to the new version.
								show3(latest);
								
								LiveVersionUpdater.refreshAll(true);
								
								// Live versions are refreshed again once folder sync finishes,
								// picking up anything the sync changed.
								FolderSync.syncAll(new Runnable() {
									public void run() {
										LiveVersionUpdater.refreshAll(true);
										if (AppConfig.debugMode)
											Log.d("previewdebug","ClientFolderSync.syncAll DONE!");
									}
								});
							}
						});
					}
				};		
				
				// A favourite stays a favourite across the update: the latest version is marked,
				// and the update runs only after favourites have synced.
				if (document.isFavorite()) {
					latest.setFavorite(true);
					FavoritesSync.setFavorite(latest, true);
					FavoritesSync.syncFavorites(update);		
					
				} else {
					update.run();
				}
			}
			
		} else {
			DialogUtils.showAlertDialog(
					R.string.document_preview,
					R.string.download_error,
					R.string.ok_upper,
					activity);
		}
	}
	
	/**
	 * Flips the favourite flag, saves it, queues it for favourites sync and refreshes both folder
	 * and library views.
	 */
	private void toggleFavorite() {
		boolean newFavorite = !document.isFavorite();			
		// Making a document a favourite also starts its download when the network is up, the file
		// is missing and no download is running; removing a favourite never downloads anything.
		if (newFavorite && ApiRequests.isNetworkAvailable() && !document.isDownloaded() && !downloading) {
			downloadDocument();
		}
		
		document.setFavorite(newFavorite);
		FavoritesSync.setFavorite(document, newFavorite);
		favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, newFavorite ? R.drawable.material_selected_icon_favourite_select : R.drawable.material_selected_icon_favourite, 0, 0);
		// The flag is saved locally before the sync below, so the change holds even when no
		// network is available.
		AbstractDocumentDao.save(document);		
		activity3.reloadFolderContent();
		
		
		// Without a network the change stays queued by setFavorite for a later sync.
		if (ApiRequests.isNetworkAvailable())
			FavoritesSync.syncFavorites(null);
		
		// Redraws the library list so its favourite markers match the new flag.
		presenter.getLibraryPanel().getAdapter().notifyDataSetChanged();		
	}
	
	/**
	 * Toggles the document in the package-and-send selection; for example, a selected document is
	 * removed and unflagged in screen info, and an unselected one is added and flagged.
	 */
	private void toggleMove() {
		Set<AbstractDocument> sel = folderState.getPackageAndSendSelection().getSelection();
		if (sel.contains(document)) {
			sel.remove(document);
			folderController.getScreenInfo().setPackageAndSend(document, false);
		}
		else {
			sel.add(document);
			folderController.getScreenInfo().setPackageAndSend(document, true);

		}
		moveButton.setCompoundDrawablesWithIntrinsicBounds(0, sel.contains(document) ? R.drawable.material_selected_icon_move_to_ps_select : R.drawable.material_selected_icon_move_to_ps, 0, 0);
		// The changed set is passed back to the selection so it can react to the new contents.
		folderState.getPackageAndSendSelection().updateSelection(sel);
		activity3.reloadFolderContent();
	}
	
	/**
	 * The dialog cannot be cancelled by tapping outside, so only the two buttons close it.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(activity)
	    .setTitle(R.string.app_name)
	    .setMessage(activity3.getResources().getString(R.string.delete_selected_files_folder))
	    .setCancelable(false)		
		.setNegativeButton(R.string.cancel_upper, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
	    .setPositiveButton(R.string.ok_upper, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface arg0, int arg1) {
	    		// On confirmation the document is passed to packageAndSendDocument and the panel
	    		// closes.
	    		activity3.packageAndSendDocument(document);
	    		hide();
	    	}
	    }).show();
		
	}
	
	/**
	 * Hands the document to the presenter's selection handler, then re-evaluates the move button,
	 * whose state depends on folder membership.
	 */
	private void removeFromFolder() {
		      
		folderState.onDocumentSelected(document);
		updateMoveButton();
	}
	
	/**
	 * Asks for confirmation before updateInAllFolders runs, and without network shows a message
	 * instead.
	 */
	private void confirmUpdate() {
		// Disabled until the dialog is answered; show() returns without waiting for an answer.
		updateButton.setEnabled(false);
		
		try {
		if (ApiRequests.isNetworkAvailable()  ) {
			new AlertDialog.Builder(activity)
		    .setTitle(R.string.app_name)
		    .setMessage(activity3.getString(R.string.update_document_question, document.getTitle()))
		    .setCancelable(false)
			.setNegativeButton(
					R.string.no_upper,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Declining restores the button for a later attempt.
							updateButton.setEnabled(true);
							dialog.dismiss();						
						}							
			})
		    .setPositiveButton(R.string.yes_upper, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface arg0, int arg1) {
		    		// updateInAllFolders only starts the download, so the button is re-enabled
		    		// while the update may still be running.
		    		updateInAllFolders(activity3);
		    		updateButton.setEnabled(true);
					// Once folders have synced, the presenter's current state is set again so its
					// views redraw with the updated folders.
					folderState.runWhenSynced(new Runnable() {
						public void run() {
							folderState.setState(folderState.getState());
						}
					}, true);
		    	}
		    }).show();
		 
		} 
				
		else {
			// Without network the update is not offered; the button is enabled again right after
			// the message is shown.
			DialogUtils.showMessageDialog(activity3.getResources().getString(R.string.no_internet),
					activity.getResources().getString(R.string.ok_upper),
					activity);
			updateButton.setEnabled(true);
		}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}	
	}
}
