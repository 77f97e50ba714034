/*
 * Abstract side panel that slides a content view in from the right screen edge over a dimmed
 * overlay, and back out. The constructor takes the parent container, window container and overlay
 * from the activity's layout by id, so the activity must include them; it also installs a swipe
 * listener and builds the two slide animations. A subclass calls setContent once, then show2 and
 * hide. The subclass's onClose runs on a right swipe or an overlay tap, and onShown runs after
 * slide-in ends. While either slide runs, the animating flag makes show2 and hide ignore calls.
 */
package com.cynovia.commercial.sales.cvp.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.DialogUtils;
import com.cynovia.commercial.sales.cvp.util.KeyboardUtils;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class SlidingPanel {

    public Activity activity;


    private FrameLayout parentContainer;
    public LinearLayout windowContainer;
    private LinearLayout overlay;
    private int width;
    private int screenWidth;
    private SlideAnimation slideIn;
    private SlideAnimation slideOut;
    public View contentView;
    /**
     * True from an animation's start to its end; isOpen, show2 and hide check it.
     */
    protected boolean animating;

    public SlidingPanel(Activity activity, int width) {
        this.activity = activity;
        this.width = width;
        screenWidth = DeviceInfo.getScreenWidth();

        parentContainer = (FrameLayout) activity.findViewById(R.id.windowParentContainer);
        windowContainer = (LinearLayout) activity.findViewById(R.id.windowContainer);
        windowContainer.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            // Movement below the system touch slop counts as a tap, not a swipe.
            private int touchSlop = ViewConfiguration.get(SlidingPanel.this.activity).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Positive distX means the finger moved left. With a slop of 16 px, down
                        // at x 100 and up at x 300 gives distX -200; if the vertical drift stays
                        // under about 66 px, a third of 200, onClose runs.
                        float distX = downX - event.getX();
                        float distY = downY - event.getY();
                        // A mostly horizontal swipe is consumed; swiping right closes the panel
                        if (Math.abs(distX) > touchSlop && Math.abs(distY) < Math.abs(distX) / 3) {
                            if (distX < 0) SlidingPanel.this.onClose();
                            // Leftward swipes are consumed too but trigger nothing.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        overlay = (LinearLayout) activity.findViewById(R.id.windowOverlay);

        // Slides from x = screenWidth to screenWidth - width while the overlay fades from 0 to 0.6
        // alpha; with a 1200 px screen and a 400 px panel, halfway through the panel sits at x
        // 1000 with alpha 0.3.
        slideIn = new SlideAnimation(windowContainer, screenWidth, screenWidth - width) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                overlay.setAlpha(0.6f * interpolatedTime);
            }
        };
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                contentView.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // While the panel is open the window resizes for the keyboard; after closing it
                // goes back to panning.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Overlay taps close the panel only after slide-in finishes, and the listener is
                // removed again at the end of slide-out.
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClose();
                    }
                });
                onShown();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Reverse of slideIn: x goes back to screenWidth and the overlay fades from 0.6 to 0.
        slideOut = new SlideAnimation(windowContainer, screenWidth - width, screenWidth) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                overlay.setAlpha(0.6f + -0.6f * interpolatedTime);
            }
        };
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                animating = false;
                // All three containers are hidden again, so show2 finds the GONE state it
                // requires.
                contentView.setVisibility(View.GONE);
                windowContainer.setVisibility(View.GONE);
                parentContainer.setVisibility(View.GONE);
                overlay.setOnClickListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Sizes the window container to the panel width, parks it just off the right edge at x =
     * screenWidth and hides it until show2.
     */
    protected final void setContent(View view) {
        contentView = view;
        windowContainer.setVisibility(View.GONE);
        windowContainer.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
        windowContainer.setX(screenWidth);
        contentView.setVisibility(View.GONE);
        windowContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final View getContentView() {
        return contentView;
    }

    /**
     * False during either animation, even though the container is visible then.
     */
    public final boolean isOpen() {
        return !animating && windowContainer.getVisibility() == View.VISIBLE;
    }

    public void show2() {
        if (!animating && windowContainer.getVisibility() == View.GONE) {
            windowContainer.setVisibility(View.VISIBLE);
            parentContainer.setVisibility(View.VISIBLE);
            windowContainer.startAnimation(slideIn);
        }
    }

    public void hide() {
        KeyboardUtils.hideKeyboard(contentView);
        // The keyboard is hidden on every call, even when no slide starts.
        if (!animating && windowContainer.getVisibility() == View.VISIBLE) contentView.startAnimation(slideOut);
    }

    protected void onShown() {
    }

    public final Activity getActivity() {
        return activity;
    }

    public abstract void onClose();

    /**
     * Moves the target by setting its x on each frame, so the view's real position changes and not
     * just its drawing; the accelerate interpolator makes the 300 ms slide start slowly.
     */
    class SlideAnimation extends Animation {

        private View target;
        private float from, to;

        public SlideAnimation(View target, float from, float to) {
            this.target = target;
            this.from = from;
            this.to = to;
            setInterpolator(new AccelerateInterpolator());
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear mapping from interpolatedTime 0..1 onto from..to; from 1200 to 800 at 0.25
            // gives 1100.
            target.setX(from + (to - from) * interpolatedTime);
        }
    }

    /**
     * Copies the block's data file to the temp directory as "<emailSubject>.pdf" and offers it
     * through a chooser. The mail subject comes from a string resource, not from emailSubject. If
     * the copy fails, the stack trace is printed, the message is shown in a dialog and no chooser opens.
     */
    protected final void shareAsPdf(Block block, String emailSubject) {
        // ACTION_SEND_MULTIPLE takes an EXTRA_STREAM list, which here holds one file.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_ps_dacademy));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the chosen mail app read the FileProvider URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // message/rfc822 limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");

        ArrayList<Uri> uris = new ArrayList<>();

        File blockFile = block.getDataFile();
        // emailSubject becomes the attachment name, so Report gives Report.pdf in the temp
        // directory.
        String fileName = emailSubject + ".pdf";
        File pdfFile = new File(StorageFiles.getTempDir(), fileName);

        try {
            if (blockFile.exists()) {
                blockFile.setReadable(true);
            }

            StorageFiles.copyFile(blockFile, pdfFile);
            // The copy is shared through a content URI under StorageFiles.FILE_PROVIDER_AUTHORITY
            // rather than a file path.
            uris.add(FileProvider.getUriForFile(activity, StorageFiles.FILE_PROVIDER_AUTHORITY, pdfFile));

        } catch (IOException e) {
            e.printStackTrace();
            DialogUtils.showMessageDialog(e.getMessage(), activity.getString(R.string.ok_upper), activity);
            return;
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.send_email)));

        } catch (android.content.ActivityNotFoundException ex) {
            DialogUtils.showMessageDialog(ex.getMessage(), activity.getString(R.string.ok_upper), activity);
        }
    }
}
