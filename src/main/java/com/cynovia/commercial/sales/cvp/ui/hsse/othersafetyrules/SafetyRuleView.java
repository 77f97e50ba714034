/*
 * Shows one safety rule inside the carousel: a preview image with an optional play button and
 * video title, a title, a scrollable description and a button that opens a document. bind fills
 * the view from SafetyRuleData and stores the paths the click handlers read later, so the carousel
 * can rebind the same view to other rules. The play and document buttons launch external viewers
 * with startActivityForResult using request codes 1 and 0 and record a start time in static
 * fields. trackActivityResult, given the request and result codes, reports the time since that
 * start. Horizontal flings on the scroll view ask the HsseActivity to show the next or previous
 * rule.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.MediaUtil;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;

public final class SafetyRuleView extends LinearLayout {
    private ImageView playIcon;
    private ImageView videoImage;
    private MGTextView videoTitleText;
    private RelativeLayout videoTitleContainer;
    private MGTextView videoTimeText;
    private MGTextView titleText;
    private MGTextView contentText;
    private LinearLayout openDocumentButton;
    private SwipeGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private ScrollView scrollView;
    private String videoFilePath;
    private String documentPath;
    private boolean externalLink;
    private SafetyRuleCarousel carousel;
    private Context context;
    /**
     * These three fields are static and shared by every SafetyRuleView, so with two carousel views
     * trackingTitle holds whatever the last bind call set.
     */
    private static long videoStartTime;
    private static long documentStartTime;
    private static String trackingTitle;

    public SafetyRuleView(Context context, SafetyRuleCarousel carousel, SafetyRuleData rule) {
        super(context);
        // In the layout editor nothing is inflated and no listeners are set.
        if(!this.isInEditMode()) {
            this.context = context;
            this.carousel = carousel;
            inflate(getContext(), R.layout.hsse_other_safety_rules_layout, this);

            playIcon = (ImageView) findViewById(R.id.hsseOtherSafetyRulesPlayIcon);
            videoImage = (ImageView) findViewById(R.id.hsseOtherSafetyRulesVideoImage);
            videoTitleContainer = (RelativeLayout) findViewById(R.id.hsseOtherSafetyRulesVideoTitleContainer);
            videoTitleText = (MGTextView) findViewById(R.id.hsseOtherSafetyRulesVideoTitle);
            videoTimeText = (MGTextView) findViewById(R.id.hsseOtherSafetyRulesVideoTime);
            titleText = (MGTextView) findViewById(R.id.hsseOtherSafetyRulesTitle);
            scrollView = (ScrollView) findViewById(R.id.hsseOtherSafetyRulesScrollView);
            contentText = (MGTextView) findViewById(R.id.hsseOtherSafetyRulesContent);
            openDocumentButton = (LinearLayout) findViewById(R.id.hsseOpenDocumentButton);

            // bind runs before the listeners are set, but the listeners read videoFilePath,
            // documentPath and externalLink at click time, so a later rebind changes what they
            // open.
            bind(rule);

            playIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // videoFile is used only in the debug log; the Uri below resolves the same
                    // name again.
                    File videoFile = StorageFiles.getHsseFileByName(videoFilePath);
                    if(AppConfig.debugMode) {
                        Log.d("openVideo", "VideoPath=" + videoFilePath + ", File=" + videoFile.getName() + ", exists? " + videoFile.exists());
                    }
                    // The external player opens the file through a content Uri with read access
                    // granted.
                    Uri videoUri = FileProvider.getUriForFile(context, StorageFiles.FILE_PROVIDER_AUTHORITY, StorageFiles.getHsseFileByName(videoFilePath));
                    Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
                    intent.setDataAndType(videoUri, "video/mp4");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The Context passed in must be an Activity, because the cast is needed to
                    // call startActivityForResult.
                    final Activity resultActivity = (Activity) context;
                    try {
                        // The start time and click event are recorded before launching, and
                        // request code 1 matches the video branch of trackActivityResult.
                        videoStartTime = System.currentTimeMillis();
                        AnalyticsTracker.trackHsseEvent(R.string.track_hsse_other_safety_rules_section, R.string.track_hsse_click_video, R.string.track_hsse_video_title, trackingTitle);
                        resultActivity.startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException e) {
                        // When no installed app can view the content Uri, a toast is shown
                        // instead.
                        Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            });
            openDocumentButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent;
                    File documentFile = null;
                    // An external link is opened as a URL with ACTION_VIEW and no type; a local
                    // document goes through the FileProvider as application/pdf with read
                    // permission granted.
                    if(externalLink) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(documentPath));
                    } else {
                        documentFile = StorageFiles.getHsseFileByName(documentPath);
                        if(AppConfig.debugMode) {
                            Log.d("openDocument", "DocumentPath=" + documentPath + ", File=" + documentFile.getName() + ", exists? " + documentFile.exists());
                        }
                        Uri documentUri = FileProvider.getUriForFile(context, StorageFiles.FILE_PROVIDER_AUTHORITY, documentFile);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(documentUri, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Launches only when there is a link or a resolved file, using request code 0
                    // for the document branch of trackActivityResult; otherwise a
                    // resource-not-found toast is shown.
                    if(externalLink || documentFile != null) {
                        final Activity resultActivity = (Activity) context;
                        try {
                            documentStartTime = System.currentTimeMillis();
                            AnalyticsTracker.trackHsseEvent(R.string.track_hsse_other_safety_rules_section, R.string.track_hsse_click_document, R.string.track_hsse_document_title, trackingTitle);
                            resultActivity.startActivityForResult(intent, 0);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.resource_not_found, Toast.LENGTH_LONG).show();
                    }
                }
            });

            gestureListener = new SwipeGestureListener();
            gestureDetector = new GestureDetector(this.context, gestureListener);
            // Sets the activity on every touch, so the context must be an HsseActivity. It returns
            // the detector's result, which the listener's overrides leave false, so the scroll
            // view still handles the same touches for scrolling.
            scrollView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureListener.setActivity((HsseActivity) context);
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    public void bind(SafetyRuleData rule) {
        // A null preview path marks a video rule in SafetyRuleData, so the thumbnail is taken from
        // the video file with MediaUtil.
        if (rule.getPreviewFilePath() == null) {
            Bitmap videoThumb = MediaUtil.getVideoThumbnail(context, Uri.fromFile(StorageFiles.getHsseFileByName(rule.getVideoFilePath())));
            videoImage.setImageBitmap(videoThumb);
        } else {
            com.b.a.u.a(context).a(StorageFiles.getHsseFileByName(rule.getPreviewFilePath())).a(videoImage);
        }
        videoTitleText.setText(rule.getVideoTitle());
        // Shows the value SafetyRuleData got from MediaUtil.getVideoDuration, empty for non-video
        // rules.
        videoTimeText.setText(rule.getVideoUri());
        titleText.setText(rule.getTitle());
        contentText.setText(rule.getDescription());

        // Kept so the click handlers open the rule this view was last bound to.
        this.documentPath = rule.getDocumentFilePath();
        this.externalLink = rule.isDocumentExternalLink();
        this.videoFilePath= rule.getVideoFilePath();

        // Without a video path, the play button and video title are removed from the layout with
        // GONE.
        if(videoFilePath == null) {
            playIcon.setVisibility(View.GONE);
            videoTitleContainer.setVisibility(View.GONE);
        } else {
            playIcon.setVisibility(View.VISIBLE);
            videoTitleContainer.setVisibility(View.VISIBLE);
        }

        // Overwrites the shared static title under which the next click and result events are
        // reported.
        trackingTitle = rule.getGoogleAnalyticsTitle();

        // INVISIBLE keeps the button's space, so the layout does not shift between rules with and
        // without documents.
        if(StorageFiles.hasHsseFile(documentPath) || this.externalLink) {
            openDocumentButton.setVisibility(View.VISIBLE);
        } else {
            openDocumentButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This receives results from the two startActivityForResult calls: 0 is a document and 1 is a
     * video. RESULT_OK and RESULT_CANCELED are tracked, since viewers usually return cancelled on
     * back. The duration is now minus start, so a start at 10000 ms
     * and a result at 25000 ms gives 15000 ms.
     */
    public static void trackActivityResult(int requestCode, int resultCode) {
        // Any other request code, and any result code other than OK or cancelled, reports nothing.
        if(requestCode == 0) { // Document
            if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                AnalyticsTracker.trackHsseSafetyRule(R.string.track_hsse_timetracking_document, R.string.track_hsse_document_title, trackingTitle, System.currentTimeMillis()-documentStartTime);
            }
        } else if(requestCode == 1){ // Video
            if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                AnalyticsTracker.trackHsseSafetyRule(R.string.track_hsse_timetracking_video, R.string.track_hsse_video_title, trackingTitle, System.currentTimeMillis()-videoStartTime);
            }
        }
    }

    /**
     * Turns a fling into a rule change, and returns false on every path so the gesture is never
     * marked consumed.
     */
    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels and velocity in pixels per second, as MotionEvent and
         * GestureDetector report them.
         */
        private final static float SWIPE_MAX_OFF_PATH = 250;
        private final static float SWIPE_MIN_DISTANCE = 120;
        private final static float SWIPE_THRESHOLD_VELOCITY = 200;
        private HsseActivity activity;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is treated as a scroll, not a
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Example: start x 500, end x 300, vertical drift 40 and velocityX -800 give a
                    // 200 px leftward move (over 120) at a speed over 200, so the next rule is
                    // shown.
                    this.activity.showNextOtherRule();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A rightward move past the same limits shows the previous rule; slower or
                    // shorter flings do nothing.
                    this.activity.showPreviousOtherRule();
                }

            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Called by the touch listener before each event reaches the detector, so activity is set
         * by the time onFling runs.
         */
        public void setActivity(HsseActivity activity) {
            this.activity = activity;
        }
    }
}
