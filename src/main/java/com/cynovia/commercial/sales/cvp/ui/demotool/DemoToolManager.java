/*
 * Loads and holds the state behind the demo tool screen. The constructor sets the activity header,
 * loads the document named by the intent's id, links it to its demo tool, refreshes each
 * interaction's options and creates an AudioPlayer. The activity then asks it for the background
 * image and its bounds, plays or stops interaction audio, and stores the chosen translation here.
 * release frees the player.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynovia.commercial.sales.cvp.util.AudioPlayer;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.demotool.DTInteractionOptionsDao;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public final class DemoToolManager {
    private UserSettings settings;
    private PublicDocumentVersion document;
    private DemoTool demoTool;
    private DTTranslation currentTranslation;
    private AudioPlayer player;


    public DemoToolManager(DemoToolActivity activity) {
        settings = UserSettingsRepo.get();

        activity.setUpHeader(settings, 0, false, false, R.color.yellow_grey_fbce07);

        // load the document and demo tool
        int documentId = activity.getIntent().getIntExtra("document_id", -1);
        document = PublicDocumentVersionDao.getById(documentId);
        demoTool = document.dbGetDemoTool();
        // Linking back lets getDocumentTitle and the activity's analytics reach the document
        // through the demo tool.
        demoTool.setDocument(document);

        // refresh the options of each interaction from the database
        for (DTInteraction interaction : demoTool.getInteractions()) {
            try {
                // A failed refresh is only logged; the loop goes on, and that interaction keeps
                // its unrefreshed options.
                DTInteractionOptionsDao.getDao().refresh(interaction.getOptions());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        player = new AudioPlayer(activity);

        ImageLoader.requestManager.reset();
    }

    public final void release() {
        player.releaseAll();
    }

    public final Bitmap getBackgroundBitmap() {
        // Decodes the full background file at its native size with default options.
        return BitmapFactory.decodeFile(StorageFiles.getDemoToolImageFile(demoTool, demoTool.getBackgroundFileName()).getAbsolutePath());
    }

    public final BitmapFactory.Options getBackgroundOptions() {
        // Only the dimensions are read: with inJustDecodeBounds no pixels are returned, but
        // outWidth and outHeight are filled in.
        File file = StorageFiles.getDemoToolImageFileByIndex(demoTool, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // no heap allocation for the bitmap
        options.inSampleSize = 1; // no scaling
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    public final void playInteraction(DTInteraction interaction) {
        try {
            // Playback errors are logged, so the interaction stays silent and nothing is thrown.
            player.play(getInteractionPath(interaction));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void queueInteraction(DTInteraction interaction) {
        // Calls stop on the player with this interaction's audio path.
        player.stop(getInteractionPath(interaction));
    }

    private String getInteractionPath(DTInteraction interaction) {
        return StorageFiles.getDemoToolAudioFile(demoTool, interaction.getFilename()).getAbsolutePath();
    }

    public final DemoTool getDemoTool() {
        return demoTool;
    }


    public final String getDocumentTitle() {
        // For document id 42 and title "Intro", this gives "42 - Intro".
        return demoTool.getDocument().getDocument().getId() + " - " + demoTool.getDocument().getTitle();
    }

    public final DTTranslation getTranslation() {
        // This is null until setTranslation is first called, which the activity does in its
        // delayed runnable.
        return currentTranslation;
    }

    public final void setTranslation(DTTranslation translation) {
        currentTranslation = translation;
    }
}
