/*
 * Shows a demo tool document. The static start passes the document id as an intent extra, and
 * setUpContent binds the views and builds a DemoToolManager, which reads that id and loads the
 * demo tool. After 100 ms the localized translation is stored on the manager, and the texts,
 * background and first scene are drawn into the ScenePanel. The language button opens dialog 0,
 * whose view calls back onTranslationSelected, and onDestroy releases the manager's audio.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTScene;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.demotool.view.LanguageDialogView;
import com.cynovia.commercial.sales.cvp.ui.demotool.view.ScenePanel;
import com.cynovia.commercial.sales.cvp.ui.views.MGButton;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.sitibv.distributor.sales.cvp.R;

public class DemoToolActivity extends AbstractActivity implements LanguageDialogView.TranslationSelectListener {
    private MGTextView titleText;
    private MGTextView descriptionText;
    private MGTextView disclaimerText;
    private MGButton languageButton;
    private ScenePanel scenePanel;
    private ImageView arrowIcon;
    private ImageView backgroundImage;
    private Dialog languageDialog;

    private DemoToolManager manager;

    /**
     * The "document_id" key must match the one DemoToolManager reads with getIntExtra; if the
     * extra is missing, it reads -1.
     */
    public static void start(Context context, PublicDocumentVersion document) {
        Intent i = new Intent(context, DemoToolActivity.class);
        i.putExtra("document_id", document.getId());
        context.startActivity(i);
    }

    @Override
    protected final void setUpContent() {
        setContentView(R.layout.demo_tool_activity);

        titleText = (MGTextView) findViewById(R.id.demo_tool_title_text);
        descriptionText = (MGTextView) findViewById(R.id.demo_tool_description_text);
        disclaimerText = (MGTextView) findViewById(R.id.demo_tool_disclaimer_text);
        languageButton = (MGButton) findViewById(R.id.demo_tool_language_button);
        scenePanel = (ScenePanel) findViewById(R.id.demo_tool_interaction_layout);
        arrowIcon = (ImageView) findViewById(R.id.demo_tool_arrow_icon);
        backgroundImage = (ImageView) findViewById(R.id.demo_tool_interaction_background);

        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        findViewById(R.id.textViewCategory).setVisibility(View.GONE);
        findViewById(R.id.textViewCompany).setVisibility(View.GONE);

        // The manager must exist before the delayed runnable and the analytics calls below,
        // because both dereference it; its constructor also sets up the header and loads the demo
        // tool.
        manager = new DemoToolManager(this);

        // The runnable runs on this thread's looper after setUpContent returns. The translation is
        // stored on the manager first, so the language dialog later gets it as the current one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DTTranslation translation = manager.getDemoTool().getLocalizedTranslation();
                manager.setTranslation(translation);
                showDemoTool(manager.getDemoTool(), translation);
            }
        }, 100);

        AnalyticsTracker.setCustomDimension(11, "true");
        // The screen name comes from getDocumentTitle, in the form "id - title".
        AnalyticsTracker.trackScreenName(manager.getDocumentTitle());
        AnalyticsTracker.trackHsseLabelEvent(R.string.track_user_interaction, R.string.track_open_demo_tool, manager.getDemoTool().getDocument().getTitle());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        manager.release();
        scenePanel.showInteractions();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the only id the language button passes to showDialog; any other id gets null.
        // Activity-managed dialogs are created once and then reused, so the view gets the
        // translation that is current on first open. The dialog cannot be cancelled and closes
        // only through onTranslationSelected.
        if (id == 0) {
            LanguageDialogView languageView = new LanguageDialogView(this);
            languageView.show(manager.getDemoTool(), manager.getTranslation(), this);

            languageDialog = new Dialog(this);
            languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            languageDialog.setContentView(languageView);
            languageDialog.setCancelable(false);

            return languageDialog;
        }
        return null;
    }

    public final DemoToolManager getManager() {
        return manager;
    }

    private void showDemoTool(DemoTool demoTool, DTTranslation translation) {
        showTexts(translation);

        // The bitmap is set only when a background exists, but the panel offset always comes from
        // the bounds of image index 0.
        if (demoTool.hasBackground()) {
            Bitmap bitmap = manager.getBackgroundBitmap();
            backgroundImage.setImageBitmap(bitmap);
        }

        BitmapFactory.Options options = manager.getBackgroundOptions();
        // The bounds come from a decode that reads only the header, so outWidth and outHeight are
        // the image's own pixel size, for example 1024 and 768.
        scenePanel.setOffset(options.outWidth, options.outHeight);

        // The locale tag also marks the panel as set up; onTranslationSelected checks it with
        // hasTag.
        scenePanel.setTag(translation.getLocale());
        // setup first scene
        DTScene scene = demoTool.getFirstScene();

        if (scene != null) {
            scenePanel.setup(this, demoTool, scene);
        } else {
            scenePanel.setup(this, demoTool);
        }

        // Interactions start hidden; onDestroy shows them again.
        scenePanel.hideInteractions();
    }

    private void showTexts(DTTranslation translation) {
        titleText.setText(translation.getTitle());
        descriptionText.setText(translation.getDescription());
        disclaimerText.setText(translation.getDisclaimer());
        languageButton.setText(translation.getLanguageName());
    }

    @Override
    public final void onTranslationSelected(DTTranslation translation) {
        manager.setTranslation(translation);
        // Once the panel has been set up, a language change only swaps the texts and re-tags every
        // scene view. Otherwise, for example if the delayed first render has not run yet, it
        // renders everything with the chosen translation.
        if (scenePanel.hasTag()) {
            showTexts(translation);
            scenePanel.setTagForAll(translation.getLocale());
        } else {
            showDemoTool(manager.getDemoTool(), translation);
        }
        // languageDialog is set in onCreateDialog, which runs before this view can call back.
        languageDialog.dismiss();
    }
}
