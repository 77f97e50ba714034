/*
 * A sliding panel that shows one block's title and text, with a close button and a share button.
 * setBlock must run before sharing, because the share handler reads the block field. Sharing needs
 * a network: it tracks the share, disables the button, downloads the block's media file, then
 * shares it as a PDF or shows a download error, re-enabling the button either way.
 */
package com.cynovia.commercial.sales.cvp.ui.academy.information;

import android.view.LayoutInflater;
import android.view.View;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DacademyFileDownloader;
import com.cynovia.commercial.sales.cvp.ui.academy.AcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public final class ChecklistController extends SlidingPanel {

    /**
     * Kept for the alert dialogs shown by the share handler.
     */
    private AcademyActivity activity;
	private Block block;
	
	private MGTextView titleText;
	private MGTextView informationText;
	private MGButton closeButton;
	private MGButton shareButton;
	
	public ChecklistController(final AcademyActivity activity, int side) {
		super(activity, side);
		this.activity = activity;
        final LayoutInflater inflater = activity.getLayoutInflater();
		this.contentView = inflater.inflate(R.layout.window_information, null);
        titleText = (MGTextView)contentView.findViewById(R.id.windowTitle);
		informationText = (MGTextView)contentView.findViewById(R.id.textViewInformation);
		closeButton = (MGButton)contentView.findViewById(R.id.closeInformationButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

        shareButton = (MGButton)contentView.findViewById(R.id.shareTextButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
                // When offline, an alert is shown and nothing is tracked or downloaded.
                if (!ApiRequests.isNetworkAvailable()) {
                    DialogUtils.showAlertDialog(R.string.app_name, R.string.no_internet, R.string.ok_upper, ChecklistController.this.activity);
                    return;
                }

                AnalyticsTracker.trackBlockShare(block, getActivity());

                // Disabled while downloading so repeated taps do not start more downloads; each
                // listener callback turns it back on.
                view.setEnabled(false);
                DacademyFileDownloader.downloadBlockFile(block, block.getBlockMediaId(), new DacademyFileDownloader.BlockDownloadListener() {
                    @Override
					public void onBlockReady(Block block) {
						// This block is the one the downloader hands back, shadowing the field,
						// and its name is used for the shared file.
						shareAsPdf(block, block.getName());

                        view.setEnabled(true);
					}

					@Override
					public void onBlockError(Throwable e) {
						e.printStackTrace();
						DialogUtils.showAlertDialog(R.string.app_name, R.string.download_error, R.string.ok_upper, ChecklistController.this.activity);

                        view.setEnabled(true);
					}
				});
			}
		});
		
		setContent(contentView);
    }

	/**
	 * Replaces the shown block; sharing always uses the block set last.
	 */
	public void setBlock(Block block) {
		this.block = block;
        titleText.setText(block.getName());
		informationText.setText(block.getText());
	}
	
	@Override
	public void hide() {
		super.hide();
	}
	
	@Override
	public String toString() {
		return "InformationWindow";
	}
	
	@Override
	public void onClose() {
		// Closing by other means hides the panel the same way the close button does.
		super.hide();
	}
}
