/*
 * Builds a slide-in panel with two tabs for sharing either a YouTube video or a plain web link
 * through DocumentSync.shareLink. After a successful share it hides and reapplies the library
 * panel's filter. On the video tab the user must first press check, which validates the link,
 * fetches its title and thumbnail off the main thread and enables add. Any later edit to the link
 * undoes that check. The link tab validates URL and title only when add is pressed, and the
 * showing tab is read from the video tab layout's x position.
 */
package com.cynovia.commercial.sales.cvp.ui.video;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DocumentSync;
import com.cynovia.commercial.sales.cvp.ui.IndicatorSlideAnimation;
import com.cynovia.commercial.sales.cvp.ui.common.SlidingPanel;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.RedLineView;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.HttpUtil;
import com.cynovia.commercial.sales.cvp.util.ImageDownloadTask;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.util.ToastUtils;
import com.cynovia.commercial.sales.cvp.util.UrlExtensions;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddLinkWindow extends SlidingPanel
{

	FolderActivity			folderActivity;

	/**
	 * Non-null only while a tab slide plays; each animation's onSlideFinished sets it back to
	 * null, so both tab buttons ignore clicks until then.
	 */
	private IndicatorSlideAnimation tabSwitcher;

	private ImageButton closeButton;

	private MGButton addButton;

	/**
	 * Derived from the link in checkVideoUrl and used only to build the thumbnail URL.
	 */
	private String youtubeId;

	private MGButton youtubeTabButton;

	private MGButton linkTabButton;

	private RedLineView		redLine;

	private LinearLayout	youtubeTabLayout;

	private LinearLayout	linkTabLayout;

	private ImageView thumbnailView;

	private EditText		linkUrlField;

	private EditText		linkTitleField;

	private EditText		youtubeTitleField;

	/**
	 * Set to true by checkVideoUrl and back to false by any later edit of the link, so only a
	 * checked link is added.
	 */
	private boolean urlValid = false;

	private MGButton		checkButton;

	private EditText		youtubeLinkField;

	private RelativeLayout	youtubePanel;

	public WebView			webView;

	/**
	 * Last link text that passed isValidUrl in checkVideoUrl, even if it then failed the video
	 * check; tapping the preview loads it.
	 */
	private String			videoUrl;

	private RelativeLayout	videoPreviewLayout;

	private TextView		youtubeTitleLabel;

	public AddLinkWindow(FolderActivity activity, int type)
	{
		super(activity, type);

		folderActivity = activity;

		// Inflated without a parent and handed to the SlidingPanel by setContent only at the end,
		// after every listener is wired.
		contentView = folderActivity.getLayoutInflater().inflate(R.layout.add_link_window, null);

		closeButton = (ImageButton) contentView.findViewById(R.id.buttonAddVideoClose);
		addButton = (MGButton) contentView.findViewById(R.id.buttonAddVideoAdd);
		checkButton = (MGButton) contentView.findViewById(R.id.buttonCheckVideo);

		youtubeTitleLabel = (TextView) contentView.findViewById(R.id.textViewYoutubeTitleLabel);
		youtubeLinkField = (EditText) contentView.findViewById(R.id.editTextYoutubeLink);
		youtubeTitleField = (EditText) contentView.findViewById(R.id.editTextYoutubeTitle);

		linkTitleField = (EditText) contentView.findViewById(R.id.editTextLinkTitle);
		linkUrlField = (EditText) contentView.findViewById(R.id.editTextLinkUrl);

		videoPreviewLayout = (RelativeLayout) contentView.findViewById(R.id.relativeAddVideoPreview);
		youtubePanel = (RelativeLayout) contentView.findViewById(R.id.relativeYoutube);
		thumbnailView = (ImageView) contentView.findViewById(R.id.imageViewYoutube);
		webView = (WebView) contentView.findViewById(R.id.webViewVideo);

		youtubeTabLayout = (LinearLayout) contentView.findViewById(R.id.layoutTabYoutube);
		linkTabLayout = (LinearLayout) contentView.findViewById(R.id.layoutTabLink);

		youtubeTabButton = (MGButton) contentView.findViewById(R.id.buttonTabAddYoutubeVideo);
		linkTabButton = (MGButton) contentView.findViewById(R.id.buttonTabAddLink);

		redLine = (RedLineView) contentView.findViewById(R.id.redLineAddMaterial);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				hide();
			}

		});

		closeButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Dims the close button while it is pressed; returning false lets the click
				// listener still fire.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) closeButton.setAlpha(0.5F);
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) closeButton.setAlpha(1.0F);
				return false;
			}
		});

		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The video tab is the one showing when its layout sits at x 0.
				if (youtubeTabLayout.getX() == 0)
				{
					if (urlValid)
					{
						// fetchYoutubeTitle puts this failure text in the field when no title
						// could be read, so a matching title stops the share.
						if (youtubeTitleField.getText().toString().equals(folderActivity.getString(R.string.failed_to_get_data)))
						{
							DialogUtils.showMessageDialog(folderActivity.getString(R.string.failed_to_get_data), "OK", folderActivity);
						}
						else
						{
							// On success the panel hides and the library list is filtered again; a
							// failure is only logged in debug mode and leaves the panel open.
							DocumentSync.shareLink(youtubeLinkField.getText().toString(), youtubeTitleField.getText().toString(), new DocumentSync.UploadCallback() {

								@Override
								public void onError(Throwable t)
								{
									if (AppConfig.debugMode) Log.d("jorin", "MyMaterial.upload failed");
								}

								@Override
								public void onDocument(PrivateDocument privateDocument)
								{
									hide();
									folderActivity.getLibraryPanel().applyFilter();
									if (AppConfig.debugMode) Log.d("jorin", "MyMaterial.upload success = " + privateDocument.getTitle());
								}
							});
						}
					}
					else
					{
						youtubeLinkField.setError(Html.fromHtml("<font color='red'>" + folderActivity.getResources().getString(R.string.resource_not_found) + "</font>"));
					}
				}
				else
				{
					boolean valid = true;
					// The link tab needs a URL that URLUtil accepts and that uses http or https,
					// plus a non-empty title. Both field errors can be set at once, and the URL
					// error appears only when isValidUrl fails.
					if (linkUrlField.getText() == null || !URLUtil.isValidUrl(linkUrlField.getText().toString()) || (!URLUtil.isHttpUrl(linkUrlField.getText().toString()) && !URLUtil.isHttpsUrl(linkUrlField.getText().toString())) || linkTitleField.getText() == null
							|| linkTitleField.getText().toString().equals(""))
					{
						if (linkTitleField.getText().toString().equals("")) linkTitleField.setError(Html.fromHtml("<font color='red'>" + folderActivity.getResources().getString(R.string.empty_title) + "</font>"));
						if (!URLUtil.isValidUrl(linkUrlField.getText().toString())) linkUrlField.setError(Html.fromHtml("<font color='red'>" + folderActivity.getResources().getString(R.string.resource_not_found) + "</font>"));
						valid = false;
					}
					else
					{
						// Clears errors left on the fields by an earlier failed attempt.
						addButton.setEnabled(true);
						linkTitleField.setError(null);
						linkUrlField.setError(null);
					}

					if (valid == true) DocumentSync.shareLink(linkUrlField.getText().toString(), linkTitleField.getText().toString(), new DocumentSync.UploadCallback() {

						@Override
						public void onError(Throwable t)
						{
							if (AppConfig.debugMode) Log.d("jorin", "MyMaterial.upload failed");
						}

						@Override
						public void onDocument(PrivateDocument privateDocument)
						{
							hide();
							folderActivity.getLibraryPanel().applyFilter();
							if (AppConfig.debugMode) Log.d("jorin", "MyMaterial.upload success = " + privateDocument.getTitle());
						}
					});
				}
			}
		});

		// Tapping the thumbnail swaps it for the WebView, which loads the checked link with
		// JavaScript enabled; setting a WebViewClient keeps page navigation inside the WebView.
		youtubePanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				v.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				webView.setWebViewClient(new WebViewClient() {
				});
				webView.setWebChromeClient(new WebChromeClient() {
				});
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webView.loadUrl(videoUrl);
			}
		});

		checkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				checkVideoUrl();
			}
		});

		youtubeLinkField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// An edited link must be checked again, so this disables the button until then.
				urlValid = false;
				addButton.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Removes every newline, walking from the end so a deletion never shifts
				// characters not yet visited; the i <= s.length() test allows for the text
				// shrinking during the loop. Pasting "abc\n" leaves "abc".
				for (int i = s.length(); i > 0; i--)
					if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n")) s.replace(i - 1, i, "");
			}
		});

		youtubeTabButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Slides to the video tab only when the link tab is showing and no slide is
				// running.
				if (youtubeTabLayout.getX() != 0 && tabSwitcher == null)
				{
					tabSwitcher = new IndicatorSlideAnimation(redLine, youtubeTabButton, linkTabButton, youtubeTabLayout, linkTabLayout) {
						@Override
						public void onSlideFinished()
						{
							tabSwitcher = null;
						}
					};
					tabSwitcher.play();
				}
			}
		});

		linkTabButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Slides to the link tab only from the video tab and only when no slide is
				// running.
				if (youtubeTabLayout.getX() == 0 && tabSwitcher == null)
				{
					tabSwitcher = new IndicatorSlideAnimation(redLine, linkTabButton, youtubeTabButton, linkTabLayout, youtubeTabLayout) {
						@Override
						public void onSlideFinished()
						{
							tabSwitcher = null;
						}
					};
					tabSwitcher.play();
				}

			}
		});

		setContent(contentView);
	}

	public void showLinkTab()
	{
		// Goes through the tab button's click guard, so it does nothing while the link tab already
		// shows or a slide runs.
		linkTabButton.performClick();
	}

	@Override
	public void hide()
	{
		if (webView != null) webView.loadUrl("");
		super.hide();
	}

	public void setYoutubeLink(String url)
	{
		// Setting the text fires the link watcher, which clears urlValid and disables add until
		// checkVideoUrl passes again.
		youtubeLinkField.setText(url);
	}

	public void setLinkUrl(String url)
	{
		linkUrlField.setText(url);
	}

	public void checkVideoUrl()
	{
		// A link that fails isValidUrl only gets a field error. One that passes but is not a video
		// URL also hides the preview. A video URL marks the link valid, enables add, shows the
		// title and preview, then starts the title fetch and thumbnail download.
		if (youtubeLinkField.getText() == null || !URLUtil.isValidUrl(youtubeLinkField.getText().toString()))
		{
			youtubeLinkField.setError(Html.fromHtml("<font color='red'>" + folderActivity.getResources().getString(R.string.resource_not_found) + "</font>"));
		}
		else
		{
			videoUrl = youtubeLinkField.getText().toString();
			if (UrlExtensions.isVideoUrl(videoUrl))
			{
				urlValid = true;
				addButton.setEnabled(true);
				youtubeLinkField.setError(null);
				youtubeTitleLabel.setVisibility(View.VISIBLE);
				youtubeTitleField.setVisibility(View.VISIBLE);

				videoPreviewLayout.setVisibility(View.VISIBLE);
				// The field receives either the fetched title or the failure text that the add
				// button checks for. The title is fetched off the main thread.
				new IsolatedAsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... urls)
					{
						return fetchYoutubeTitle(urls[0]);
					}

					@Override
					protected void onPostExecute(String title)
					{
						youtubeTitleField.setText(title);
					}
				}.startTask(videoUrl);

				// Extract the video id from a youtu.be or youtube.com link
				String id;
				if (videoUrl.contains("youtu.be"))
				{
					String[] parts = videoUrl.split("/");
					id = parts[parts.length - 1];
				}
				else if (!videoUrl.contains("youtube.com") && !videoUrl.contains("m.youtube.com"))
				{
					// Video links from other hosts are left with no id.
					id = "";
				}
				else
				{
					Matcher matcher = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*").matcher(videoUrl);
					id = matcher.find() ? matcher.group() : "";
				}
				youtubeId = id;

				String url = "http://img.youtube.com/vi/" + youtubeId + "/0.jpg";
				// ImageDownloadTask receives only the view, with the thumbnail URL stored on its
				// tag.
				thumbnailView.setTag(url);
				ImageDownloadTask task = new ImageDownloadTask() {
					@Override
					protected void onPreExecute()
					{
						ToastUtils.showShortToast("Loading youtube video");
					}
				};
				task.startTask(new ImageView[] { thumbnailView });
			}
			else
			{
				videoPreviewLayout.setVisibility(View.GONE);
				youtubeLinkField.setError(Html.fromHtml("<font color='red'>" + folderActivity.getResources().getString(R.string.resource_not_found) + "</font>"));
			}
		}
	}

	/**
	 * Called on the title task's background thread. It requests the oEmbed JSON for the link and
	 * reads its title field. A null link, a null response or JSON without a title all yield the
	 * failure text that the add button checks for.
	 */
	private String fetchYoutubeTitle(String url)
	{
		String title;

		if (url != null) try
		{
			String json = HttpUtil.fetchText("http://www.youtube.com/oembed?url=" + url);

			if (json != null)
			{
				JSONObject object = JSONObjectInstrumentation.init(json);
				title = object.getString("title");
			}
			else
			{
				// Thrown so a null response falls through to the same fallback as unreadable JSON.
				throw new JSONException("Failed to retrieve data");
			}

		}
		catch (JSONException e)
		{
			title = folderActivity.getString(R.string.failed_to_get_data);
		}
		else title = folderActivity.getString(R.string.failed_to_get_data);

		return title;
	}

	@Override
	public String toString()
	{
		return "AddLinkWindow";
	}

	@Override
	public void onClose()
	{
		// Closing the panel by any other route takes the same hide path as the close button.
		hide();
	}
}
