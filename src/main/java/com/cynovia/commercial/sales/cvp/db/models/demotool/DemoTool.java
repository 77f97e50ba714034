/*
 * Fetches the demo tool description for a document version from the server and builds the tool
 * with its translations, interactions and scenes. It stores that whole object graph in one bulk
 * batch, then fetches the frame and sound files and marks the version as downloaded. Once stored,
 * the ORMLite-mapped object answers lookups for the translation matching the current locale, the
 * first scene, a scene by server id, and the interactions that a scene's transitions point to.
 * Deletion runs the other way: fullDelete queues child rows before the parent in a batch the
 * caller supplies, and deleteFiles clears the tool's folder on disk.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.demotool.DTInteractionParser;
import com.cynovia.commercial.sales.cvp.serviceapi.demotool.DTSceneParser;
import com.cynovia.commercial.sales.cvp.serviceapi.library.DemoToolUploader;
import com.cynovia.commercial.sales.cvp.util.Downloader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "demo_tools")
public class DemoTool {

    /**
     * Public constant reused as the column name of backgroundFileName, so the mapping and any
     * lookup by this name stay in step.
     */
    public static final String COLUMN_BACKGROUND_FILE_NAME = "background_file_name";

    /**
     * Local primary key, generated on insert; serverId holds the id the server sent.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int serverId;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String path;
    @DatabaseField(columnName = COLUMN_BACKGROUND_FILE_NAME)
    private String backgroundFileName;
    /**
     * Child collections are loaded eagerly whenever the tool is read. maxEagerLevel caps how many
     * further levels of nested foreign collections ORMLite also loads eagerly: 4 below
     * interactions and 2 below scenes.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 4)
    Collection<DTInteraction> interactions;
    @ForeignCollectionField(eager = true)
    Collection<DTTranslation> translations;
    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    Collection<DTScene> scenes;
    /**
     * Owning document version, indexed by its foreign key; getDocument refreshes it when only the
     * id has been loaded.
     */
    @DatabaseField(foreign = true, index = true)
    PublicDocumentVersion document;

    /**
     * Requests the demo tool JSON for the given version, builds and stores the tool, downloads its
     * media and flags the version as downloaded. Any parse, insert or download exception is
     * logged, and the version flag is then left as it was. onFinish, if not null, runs from the
     * handler's own onFinish callback.
     */
    public static void download(final PublicDocumentVersion version, final Runnable onFinish, final Downloader.DownloadListener downloadListener) {
        ApiRequests.getWithResponse("version/" + version.getId() + "/demotool", new CvpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    DemoTool demoTool = new DemoTool();

                    // id and uuid are required: getInt and getString throw when either is missing,
                    // which aborts the whole insert. path and background use optString, which
                    // gives an empty string when the key is absent.
                    demoTool.setServerId(response.getInt("id"));
                    demoTool.setUuid(response.getString("uuid"));
                    demoTool.setPath(response.optString("path"));
                    demoTool.setBackgroundFileName(response.optString("background"));

                    Collection<DTTranslation> translations = new ArrayList<>();
                    // A missing translations array yields an empty collection. Every entry must
                    // carry all five keys, or getString throws.
                    JSONArray jsonTranslations = response.optJSONArray("translations");
                    if (jsonTranslations != null) {
                        for (int i = 0; i < jsonTranslations.length(); i++) {
                            JSONObject transObject = jsonTranslations.getJSONObject(i);
                            DTTranslation translation = new DTTranslation();
                            translation.setLocale(transObject.getString("locale"));
                            translation.setTitle(transObject.getString("title"));
                            translation.setDescription(transObject.getString("description"));
                            translation.setDisclaimer(transObject.getString("disclaimer"));
                            translation.setLanguageName(transObject.getString("language"));
                            // Each child points back to this tool object; insertAll queues the
                            // tool before any child.
                            translation.setDemoTool(demoTool);
                            translations.add(translation);
                        }
                    }
                    demoTool.setTranslations(translations);

                    Collection<DTInteraction> interactions = new ArrayList<>();
                    JSONArray jsonInteractions = response.optJSONArray("interactions");
                    if (jsonInteractions != null) {
                        for (int i = 0; i < jsonInteractions.length(); i++) {
                            DTInteraction interaction = DTInteractionParser.parseInteraction(jsonInteractions.getJSONObject(i));
                            interaction.setDemoTool(demoTool);
                            interactions.add(interaction);
                        }
                    }
                    demoTool.setInteractions(interactions);

                    Collection<DTScene> scenes = new ArrayList<>();
                    JSONArray jsonScenes = response.optJSONArray("scenes");
                    if (jsonScenes != null) {
                        for (int i = 0; i < jsonScenes.length(); i++) {
                            DTScene scene = DTSceneParser.parseScene(jsonScenes.getJSONObject(i));
                            scene.setDemoTool(demoTool);
                            scenes.add(scene);
                        }
                    }
                    demoTool.setScenes(scenes);
                    // getFrameNames and getSoundNames read their media lists from this document.
                    demoTool.setDocument(version);

                    // All rows are written before any file transfer starts, so a failure here
                    // skips both the file download and the downloaded flag.
                    insertAll(demoTool);

                    // Files are fetched only when the server sent a path. An absent path becomes
                    // "" and leaves the tool without media.
                    if (!TextUtils.isEmpty(demoTool.getPath())) {
                        downloadFiles(demoTool, downloadListener);
                    }

                    // Reloads the version from the database before setting the flag, so the update
                    // starts from the stored row rather than the in-memory copy.
                    PublicDocumentVersionDao.refresh(version);
                    version.setDownloaded(true);
                    PublicDocumentVersionDao.update(version);
                } catch (Exception ex) {
                    Log.e("DT", "Insert of DemoTool details failed", ex);
                }
            }

            @Override
            public void onFinish() {
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
    }

    /**
     * Fetches every frame and then every sound through DemoToolUploader, one file at a time, and
     * reports progress after each file. Progress is split evenly over the file count and scaled to
     * the version's download size, not to the real byte size of each file.
     */
    public static void downloadFiles(DemoTool demoTool, Downloader.DownloadListener downloadListener) {
        List<String> frames = demoTool.getFrameNames();
        List<String> audios = demoTool.getSoundNames();
        int uploads = frames.size() + audios.size();
        long totalSize = demoTool.getDocument().getDownloadSize();
        int uploadsComplete = 0;
        for (String frame : frames) {
            DemoToolUploader.uploadFrame(demoTool, frame);
            uploadsComplete = reportDownloadingProgress(downloadListener, totalSize, uploadsComplete, uploads);
        }
        for (String sound : audios) {
            DemoToolUploader.uploadAudio(demoTool, sound);
            uploadsComplete = reportDownloadingProgress(downloadListener, totalSize, uploadsComplete, uploads);
        }
    }

    /**
     * Reports the share of totalSize for counter+1 finished files out of count, then returns the
     * incremented counter. Example: with 4 files, a totalSize of 1000 and a counter of 1, it
     * reports 2*1000/4 = 500. Multiplying before dividing keeps integer precision. count is never
     * zero here, because this method is only called inside a loop over at least one file.
     */
    private static int reportDownloadingProgress(Downloader.DownloadListener downloadListener, long totalSize, int demoToolFileCounter, int demoToolFilesCount) {
        if (downloadListener != null) {
            downloadListener.onProgress2((demoToolFileCounter + 1) * totalSize / demoToolFilesCount, totalSize);
        }
        // Only the returned value carries the new count; += on the parameter changes just the
        // local copy.
        return (demoToolFileCounter += 1);
    }

    /**
     * Queues the tool and its whole child tree in one BulkBatch and writes it with a single
     * execute. Parents are queued before their children: first the tool, then its translations,
     * then each interaction followed by its contents (each with its translations and positions)
     * and its options with their animations, and last the scenes with their transitions. Every
     * collection walked here must be non-null; only options is checked.
     */
    public static void insertAll(DemoTool demoTool) throws SQLException {
        BulkBatch batch = new BulkBatch();
        batch.insert(demoTool);
        for (DTTranslation translation : demoTool.getTranslations()) {
            batch.insert(translation);
        }
        for (DTInteraction interaction : demoTool.getInteractions()) {
            batch.insert(interaction);
            for (DTInteractionContent interactionContent : interaction.getContents()) {
                batch.insert(interactionContent);
                for (DTContentTranslation contentTranslation : interactionContent.getTranslations()) {
                    batch.insert(contentTranslation);
                }
                for (DTContentPosition contentPosition : interactionContent.getPositions()) {
                    batch.insert(contentPosition);
                }
            }
            // Options may be absent on an interaction; in that case no animations are queued for
            // it.
            if (interaction.getOptions() != null) {
                batch.insert(interaction.getOptions());
                for (DTInteractionAnimation animation : interaction.getOptions().getAnimations()) {
                    batch.insert(animation);
                }
            }
        }

        for (DTScene scene : demoTool.getScenes()) {
            batch.insert(scene);
            for (DTSceneTransition transition : scene.getTransitions()) {
                batch.insert(transition);
            }
        }

        batch.execute();
    }

    /**
     * Queues deletes into the caller's batch with children first: translations, then each
     * interaction and each scene after its own fullDelete has queued its children, and the tool
     * last. Nothing is removed until the caller executes the batch.
     */
    public void fullDelete(BulkBatch batch) {
        for (DTTranslation translation : getTranslations()) {
            batch.delete(translation);
        }

        for (DTInteraction interaction : getInteractions()) {
            interaction.fullDelete(batch);
            batch.delete(interaction);
        }

        for (DTScene scene : getScenes()) {
            scene.fullDelete(batch);
            batch.delete(scene);
        }

        batch.delete(this);
    }

    /**
     * Deletes only the entries directly inside the tool's storage folder and then the folder
     * itself. File.delete removes a directory only once it is empty.
     */
    public void deleteFiles() {
        File toolDir = StorageFiles.getDemoToolDir(this);
        File[] files = toolDir.listFiles();
        for (File file : files) {
            file.delete();
        }
        toolDir.delete();
    }

    /**
     * Compares each translation's locale, ignoring case, with the string forms of the current and
     * default locales. An exact match on the current locale returns at once. Otherwise the method
     * returns the last match on the default locale, or null when neither locale appears. Example:
     * with current fr_FR, default en_US and translations en_US and de_DE, it returns en_US.
     */
    public DTTranslation getLocalizedTranslation() {
        String currentLocale = LocaleManager.getCurrentLocale().toString();
        String defaultLocale = LocaleManager.getDefaultLocale().toString();
        DTTranslation localeTranslation = null;
        for (DTTranslation translation : getTranslations()) {
            if (translation.getLocale().equalsIgnoreCase(currentLocale)) {
                return translation;
            }
            if (translation.getLocale().equalsIgnoreCase(defaultLocale)) {
                localeTranslation = translation;
            }
        }
        return localeTranslation;
    }

    /**
     * Copies the scenes into a list, sorts it by DTScene's natural ordering and returns the
     * smallest scene, or null when there are none. Sorting a copy leaves the stored collection
     * order untouched.
     */
    public DTScene getFirstScene() {
        DTScene firstScene = null;

        if (getScenes() != null && getScenes().size() > 0) {
            Collection<DTScene> scenes = getScenes();
            ArrayList<DTScene> scenesList = new ArrayList<>(scenes);
            Collections.sort(scenesList);
            firstScene = scenesList.get(0);
        }

        return firstScene;
    }

    /**
     * Returns the scene whose serverId equals id. When none matches, it falls back to the first
     * scene in iteration order instead of returning null. It returns null only when there are no
     * scenes.
     */
    public DTScene getSceneById(int id) {
        DTScene scene = null;

        if (getScenes() != null && getScenes().size() > 0) {
            for (DTScene currentScene : getScenes()) {
                if (currentScene.getServerId() == id) {
                    scene = currentScene;
                    break;
                }
            }

            if (scene == null) {
                scene = getScenes().iterator().next();
            }
        }

        return scene;
    }

    /**
     * Collects the interaction ids that the scene's transitions point to, then keeps the tool's
     * interactions whose serverId is in that list, in the tool's own interaction order. A scene
     * whose transitions are null gives an empty list. The list check is a linear scan, so the cost
     * grows with transitions times interactions.
     */
    public ArrayList<DTInteraction> getInteractionsFromScene(DTScene scene) {
        ArrayList<DTInteraction> foundInteractions = new ArrayList<>();

        if (scene.getTransitions() != null) {
            ArrayList<Integer> interactionIds = new ArrayList<>();

            for (DTSceneTransition transition : scene.getTransitions()) {
                interactionIds.add(transition.getInteractionId());
            }

            for (DTInteraction interaction : interactions) {
                if (interactionIds.contains(interaction.getServerId())) {
                    foundInteractions.add(interaction);
                }
            }
        }

        return foundInteractions;
    }

    @Override
    public String toString() {
        // Goes through getDocument, so it may query the database when the title has not been
        // loaded.
        return "[DemoTool id=" + id + " name=" + getDocument().getTitle() + "]";
    }

    // Getters and setters
    public void setDocument(PublicDocumentVersion document) {
        this.document = document;
    }

    /**
     * A version loaded only as a foreign id has a null title; refresh fills it in place before it
     * is returned. document must already be set.
     */
    public PublicDocumentVersion getDocument() {
        if (document.getTitle() == null) {
            PublicDocumentVersionDao.refresh(document);
        }
        return document;
    }

    /**
     * Reads the version's frames field as a JSON array of names; with no document the list is
     * empty.
     */
    public List<String> getFrameNames() {
        List<String> frames = new ArrayList<>();
        if (document != null) {
            frames.addAll(parseJsonValues(document.getFrames()));
        }
        return frames;
    }

    public List<String> getSoundNames() {
        List<String> audios = new ArrayList<>();
        if (document != null) {
            audios.addAll(parseJsonValues(document.getSounds()));
        }
        return audios;
    }

    /**
     * Parses the string as a JSON array and returns its entries as strings. On a JSONException it
     * prints the stack trace and returns whatever was added before the error, which is empty if
     * the string itself does not parse.
     */
    private List<String> parseJsonValues(String values) {
        List<String> valuesList = new ArrayList<>();
        try {
            JSONArray arr = JSONArrayInstrumentation.init(values);
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.getString(i);
                valuesList.add(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valuesList;
    }

    public int getId() {
        return id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBackgroundFileName() {
        return backgroundFileName;
    }

    public void setBackgroundFileName(String backgroundFileName) {
        this.backgroundFileName = backgroundFileName;
    }

    /**
     * True only for a non-null, non-empty name. download stores "" when the server omits the
     * background.
     */
    public boolean hasBackground() {
        return !TextUtils.isEmpty(getBackgroundFileName());
    }

    public Collection<DTInteraction> getInteractions() {
        return interactions;
    }

    public void setInteractions(Collection<DTInteraction> interactions) {
        this.interactions = interactions;
    }

    public Collection<DTTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(Collection<DTTranslation> translations) {
        this.translations = translations;
    }

    public Collection<DTScene> getScenes() {
        return scenes;
    }

    public void setScenes(Collection<DTScene> scenes) {
        this.scenes = scenes;
    }
}
