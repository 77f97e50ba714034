/*
 * Drives the academy features end to end for a user signed in with d_academy 1 and cvp 0. It
 * covers the How-to stage picker, the stage tabs and block grids, likes, link, video and
 * information blocks, checklists and POPSA surveys, saved surveys, the decision tool and the offer
 * planning tool. Helpers turn user steps into view actions. pickStage taps a stage tile and waits
 * until the academy's pager adapter exists and its update button is enabled. gridOf and tile find
 * a block's page and its visible tile by name, and openBlock taps the tile and then advances the
 * main looper by 700 ms. Each test then checks the screen, the requests the test server logged,
 * the server's stored rows and the local DAOs. Saving, sharing and liking finish in the
 * background, so results are awaited with SignedIn.waitUntil under a time limit, and shared PDFs
 * are read back from the e-mail chooser intent.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.DMTDao;
import com.cynovia.commercial.sales.cvp.db.academy.MySurveyDao;
import com.cynovia.commercial.sales.cvp.db.academy.SaleStageDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.ui.academy.decision.DecisionMakingToolActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.offer.OfferPlanningToolActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.surveys.MySurveyActivity;
import com.cynovia.commercial.sales.cvp.ui.academy.video.VideoAcademyActivity;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The academy jobs from the launcher, for an academy-only user (d_academy 1, cvp 0). */
public class AcademyJobsTest extends BackendTest {

    /**
     * With d_academy 1 and cvp 0, sign-in must land on the How-to screen; any other screen fails
     * here at once.
     */
    private Activity signInToHowTo() {
        Activity screen = SignedIn.signIn(server, app, "d_academy", 1, "cvp", 0);
        assertEquals(HowToAcademyActivity.class, screen.getClass());
        return screen;
    }

    /** From the "How to" screen, taps the tile of a sales stage and waits for the academy's pages. */
    private AcademyActivity pickStage(Activity howTo, int tile) {
        // The child at index tile is clicked with tile as both position and id. This matches the
        // adapter only while the grid's first laid-out child is position 0.
        GridView tiles = howTo.findViewById(R.id.gridViewHowTo);
        tiles.performItemClick(tiles.getChildAt(tile), tile, tile);
        // The screen after settling is cast to AcademyActivity, so a tap that opens anything else
        // fails with a ClassCastException.
        AcademyActivity academy = (AcademyActivity) app.settle();
        // Waits up to 20 s for the pager adapter to exist and the update button to be enabled,
        // which the test takes as the academy being ready.
        assertTrue(SignedIn.waitUntil(() -> academy.pagerAdapter != null && academy.updateButton.isEnabled(), 20000));
        return academy;
    }

    /**
     * Stage tile 0, the first stage, is the default starting point for most tests.
     */
    private AcademyActivity openAcademy() {
        return pickStage(signInToHowTo(), 0);
    }

    private static void animate() {
        // Advances the main looper's clock by 700 ms, so delayed work posted by taps, such as page
        // changes and panel animations, runs before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** The grid page showing this block. */
    private static GridView gridOf(AcademyActivity academy, int blockId) {
        // Only pages currently attached to the pager as children are searched, so a block on a
        // page the pager has not laid out is reported missing.
        for (int p = 0; p < academy.viewPager.getChildCount(); p++) {
            View page = academy.viewPager.getChildAt(p);
            if (page instanceof GridView) {
                BlockAdapter blocks = (BlockAdapter) ((GridView) page).getAdapter();
                for (int i = 0; i < blocks.getCount(); i++) {
                    // A page is found when its BlockAdapter holds the block at any position,
                    // whether or not its tile is laid out.
                    if (blocks.getBlock(i).getId() == blockId) {
                        return (GridView) page;
                    }
                }
            }
        }
        // The AssertionError fails the calling test with the block's id.
        throw new AssertionError("no page shows block " + blockId);
    }

    private static List<String> blockNames(GridView grid) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter in its order, not from the laid-out tiles, so blocks
        // scrolled out of view are included.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((BlockAdapter) grid.getAdapter()).getBlock(i).getName());
        }
        return names;
    }

    /** The tile a user sees for a block. */
    private static View tile(AcademyActivity academy, int blockId) {
        GridView grid = gridOf(academy, blockId);
        // Idles first, so the grid has laid out its tiles before they are searched.
        SignedIn.idle();
        String name = BlockDao.getById(blockId).getName();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Tiles are matched by the block's name as shown. If two blocks share a name, the
            // first tile found is returned.
            if (name.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.textViewBlockName)).getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile for " + name);
    }

    /** Taps a block's tile in the grid, as the user opens it. */
    private static void openBlock(AcademyActivity academy, int blockId) {
        GridView grid = gridOf(academy, blockId);
        View tile = tile(academy, blockId);
        // indexOfChild counts from the first visible item, so the first visible position is added
        // to get the adapter position; for example, child 2 with first visible 3 gives position 5.
        int position = grid.indexOfChild(tile) + grid.getFirstVisiblePosition();
        grid.performItemClick(tile, position, position);
        // Advances the looper, so the panel or the screen the tap opens is in place.
        animate();
    }

    /** The side panel last opened (each opened block adds its panel to the window container). */
    private static View panel(AcademyActivity academy) {
        // Each opened block adds its panel to this container, so the last child is the newest
        // panel.
        ViewGroup container = academy.findViewById(R.id.windowContainer);
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean requested(String request) {
        // An exact match on method and path, including any query string.
        return server.store().requests.contains(request);
    }

    /** The e-mail chooser the screen started last: its attachment's bytes. */
    private static byte[] chosenAttachment(Activity screen) throws Exception {
        // getNextStartedActivity consumes the intent, so each shared file can be read only once.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND_MULTIPLE intent; only its first attached stream is read.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        return SignedIn.sharedBytes(send, files.get(0));
    }

    private static String pdfText(byte[] pdf) {
        // ISO-8859-1 maps each byte to exactly one character, so plain text inside the PDF can be
        // searched even among binary bytes.
        return new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void syncOnFirstUseThenByBlockDelta() throws Exception {
        Activity howTo = signInToHowTo();
        // The first use of the academy fetches the sale stages and downloads every block with its
        // thumbnail, the video's data file and each decision scene's thumbnail.
        assertTrue(requested("GET /api/salestage"));
        assertEquals(6, SaleStageDao.getAll().length);
        Block[] blocks = BlockDao.getAll();
        assertEquals(8, blocks.length);
        for (Block block : blocks) {
            assertTrue(block.getName(), block.isDownloaded() && block.getThumbnailFile().exists());
        }
        assertTrue(BlockDao.getById(602).getDataFile().exists());
        for (DMTScene scene : DMTDao.getById(951).getScenes()) {
            assertTrue(scene.getThumbnailFile().exists());
        }

        // Block 609 is stamped with the server's current time, placed in sale stage 1 with sort_id
        // 0, and given a preview image.
        long now = server.store().now();
        server.store().rows("block").put(new JSONObject().put("id", 609).put("id_sale_stage", 1).put("type_id", 3).put("sort_id", 0)
                .put("name", "Fresh link").put("tagline", "New").put("date_published", now).put("_created", now).put("_updated", now)
                .put("contentMedia", new JSONObject().put("id", 709).put("external_link", "https://www.example.com/new")
                        .put("preview_url", "{files}blocks/609_preview.png")));
        AcademyActivity academy = pickStage(howTo, 0);

        // Sale stages are still fetched only once; opening the stage sends a block sync with a
        // timestamp instead.
        assertEquals(1, server.store().requests.stream().filter(r -> r.startsWith("GET /api/salestage")).count());
        assertTrue(server.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/block/?method=sync&timestamp=")));
        // The grid for stage 1 lists the fresh block first, ahead of the five existing ones, and
        // its preview is downloaded.
        assertEquals(List.of("Fresh link", "Safety first", "Product tutorial", "Product site", "Know your customer", "Visit checklist"),
                blockNames(gridOf(academy, 609)));
        assertTrue(requested("GET /files/blocks/609_preview.png"));
        assertTrue(BlockDao.getById(609).getThumbnailFile().exists());
    }

    @Test
    public void updateShowsTheServerChangesOnTheOpenScreen() throws Exception {
        AcademyActivity academy = openAcademy();
        View screen = academy.getWindow().getDecorView();
        assertNotNull(SignedIn.find(screen, "Product site", 0));

        long now = server.store().now();
        // Two blocks are deleted and block 609 is added on the server while the academy screen
        // stays open.
        server.store().row("block", 603).put("_deleted", now);
        server.store().row("block", 608).put("_deleted", now);
        server.store().rows("block").put(new JSONObject().put("id", 609).put("id_sale_stage", 1).put("type_id", 3).put("sort_id", 0)
                .put("name", "Fresh link").put("tagline", "New").put("date_published", now).put("_created", now).put("_updated", now)
                .put("contentMedia", new JSONObject().put("id", 709).put("external_link", "https://www.example.com/new")
                        .put("preview_url", "{files}blocks/609_preview.png")));
        // The update button makes the open screen pick up the server's changes.
        academy.updateButton.performClick();

        // Waits up to 20 s for the new tile to appear and "Product site" to disappear from the
        // open screen.
        assertTrue(SignedIn.waitUntil(() -> SignedIn.find(screen, "Fresh link", 0) != null && SignedIn.find(screen, "Product site", 0) == null, 20000));
        // The deleted block's decision tree goes with it, and the update's spinner stops.
        assertNull(DMTDao.getById(951));
        assertEquals(View.GONE, academy.progressCircle.getVisibility());
    }

    @Test
    public void pickASalesStageOnTheHowToScreen() {
        Activity howTo = signInToHowTo();
        // The How-to screen shows all six stage names.
        assertTrue(AppRunner.visibleTexts(howTo).containsAll(List.of("Prepare", "Understand", "Develop", "Show", "Negotiate", "Close")));

        // Tile 1 picks the second stage, so the pager must open on page 1 and the How-to screen
        // must finish.
        AcademyActivity academy = pickStage(howTo, 1);

        assertTrue(howTo.isFinishing());
        // The wait's result is ignored; the assertion after it reports any failure.
        SignedIn.waitUntil(() -> academy.viewPager.getCurrentItem() == 1, 5000);
        assertEquals(1, academy.viewPager.getCurrentItem());
        assertEquals(1, academy.currentStage);
        assertEquals(List.of("POPSA", "Offer planning", "Discount request"), blockNames(gridOf(academy, 606)));
    }

    @Test
    public void browseTheStageTabsAndBlockGrid() {
        AcademyActivity academy = openAcademy();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < academy.stepButtons.size(); i++) {
            // The stage tab buttons in order; they carry the same six names as the How-to tiles.
            tabs.add(academy.stepButtons.get(i).getText().toString());
        }
        assertEquals(List.of("Prepare", "Understand", "Develop", "Show", "Negotiate", "Close"), tabs);
        assertEquals(List.of("Safety first", "Product tutorial", "Product site", "Know your customer", "Visit checklist"),
                blockNames(gridOf(academy, 601)));
        // Zero likes are shown with the plural "likes".
        assertEquals("0 likes", ((TextView) tile(academy, 601).findViewById(R.id.textViewBlockLikes)).getText().toString());

        // The last tab (index 5) has no blocks, so its page is a plain TextView with the
        // content_empty text instead of a grid.
        academy.stepButtons.get(5).performClick();
        animate();
        assertEquals(5, academy.viewPager.getCurrentItem());
        assertEquals(academy.getString(R.string.content_empty), ((TextView) academy.viewPager.getChildAt(5)).getText().toString());
        academy.stepButtons.get(0).performClick();
        animate();

        // Opening block 601 starts no new activity; any started intent would be returned here.
        openBlock(academy, 601);
        assertNull(shadowOf(academy).getNextStartedActivity());

        // The info button leads back to the How-to screen.
        academy.findViewById(R.id.buttonInfo).performClick();
        assertEquals(HowToAcademyActivity.class, app.settle().getClass());
    }

    /** How many users like the block on the server. */
    private int likes(int blockId) {
        try {
            // A missing _likes array counts as 0 likes. JSONException is rethrown unchecked, so
            // the method can be called from the waitUntil lambda below.
            JSONArray likes = server.store().row("block", blockId).optJSONArray("_likes");
            return likes == null ? 0 : likes.length();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String likesShown(AcademyActivity academy, int blockId) {
        // Re-finds the tile on each call, because the grid may rebuild its tiles after a like.
        return ((TextView) tile(academy, blockId).findViewById(R.id.textViewBlockLikes)).getText().toString();
    }

    @Test
    public void likeAndUnlikeABlock() throws Exception {
        AcademyActivity academy = openAcademy();

        // Tapping the like count toggles the user's like; one like is shown in the singular, "1
        // like".
        tile(academy, 603).findViewById(R.id.textViewBlockLikes).performClick();
        assertTrue(SignedIn.waitUntil(() -> "1 like".equals(likesShown(academy, 603)), 10000));
        // The server records the like under the user's e-mail, and the local block is marked as
        // liked.
        assertEquals(SignedIn.EMAIL, server.store().row("block", 603).getJSONArray("_likes").getString(0));
        assertTrue(BlockDao.getById(603).isiLike());

        // A second tap undoes the like on the server, on screen and in the local count.
        tile(academy, 603).findViewById(R.id.textViewBlockLikes).performClick();
        assertTrue(SignedIn.waitUntil(() -> likes(603) == 0 && "0 likes".equals(likesShown(academy, 603)), 10000));
        assertFalse(BlockDao.getById(603).isiLike());
        assertEquals(0, BlockDao.getById(603).getLikes());
    }

    @Test
    public void aWebLinkBlockOpensItsLink() {
        AcademyActivity academy = openAcademy();
        openBlock(academy, 603);
        // A web-link block starts a VIEW intent for its link rather than a screen of the app.
        Intent opened = shadowOf(academy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/", opened.getDataString());
    }

    @Test
    public void aVideoBlockPlays() {
        AcademyActivity academy = openAcademy();
        openBlock(academy, 602);
        // A video block opens the player screen, which plays the block's downloaded data file.
        VideoAcademyActivity player = (VideoAcademyActivity) app.settle();

        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(BlockDao.getById(602).getDataFile()).toString(), shadowOf(video).getVideoURIString());
        // Calling the prepared listener by hand starts playback here and hides the progress
        // circle; the listener is passed a null media player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.progressCircle).getVisibility());
    }

    @Test
    public void readAnInformationBlockAndEmailItAsPdf() throws Exception {
        AcademyActivity academy = openAcademy();
        openBlock(academy, 604);
        // An information block opens a side panel with its title and text.
        View panel = panel(academy);
        assertTrue(panel.isShown());
        assertEquals("Know your customer", ((TextView) panel.findViewById(R.id.windowTitle)).getText().toString());
        assertTrue(((TextView) panel.findViewById(R.id.textViewInformation)).getText().toString().contains("Learn about the customer"));

        // Sharing disables the button until the PDF is ready, so the wait for it to be enabled is
        // the wait for the share to finish.
        panel.findViewById(R.id.shareTextButton).performClick();
        assertTrue(SignedIn.waitUntil(() -> panel.findViewById(R.id.shareTextButton).isEnabled(), 10000));
        // The share requests the information block's file from the server, and the mailed PDF
        // contains the block's text.
        assertTrue(requested("GET /api/getFileForDacademy/4/704"));
        assertTrue(pdfText(chosenAttachment(academy)).contains("Learn about the customer"));
    }

    /** Types into the panel's questions: answer of the first, ticks it, adds one own question. */
    private static void fillIn(View panel, String answer, String ownQuestion) {
        // Fills the first question's answer and ticks its box, then adds a question row and fills
        // its question. The new row is taken as the container's last child.
        ViewGroup questions = panel.findViewById(R.id.linearCustChecklist);
        ((EditText) questions.getChildAt(0).findViewById(R.id.editTextAnswer)).setText(answer);
        questions.getChildAt(0).findViewById(R.id.imageViewCheckbox).performClick();
        panel.findViewById(R.id.addQuestionButton).performClick();
        View added = questions.getChildAt(questions.getChildCount() - 1);
        ((EditText) added.findViewById(R.id.editTextQuestion)).setText(ownQuestion);
    }

    /** In the save dialog: types the name and saves. */
    private static void nameAndSave(String name) {
        // Both the save and the share button open this dialog; the name is typed into it and then
        // confirmed.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextSaveChecklist)).setText(name);
        dialog.findViewById(R.id.buttonSaveChecklistOk).performClick();
    }

    @Test
    public void fillInSaveAndShareAChecklistAndAPopsaSurvey() throws Exception {
        AcademyActivity academy = openAcademy();
        openBlock(academy, 605);
        View panel = panel(academy);
        // Saving checklist block 605 under a name must leave exactly one local checklist within 10
        // s.
        fillIn(panel, "Monday 10:00", "Parking arranged?");
        panel.findViewById(R.id.saveChecklistButton).performClick();
        nameAndSave("ACME visit");
        assertTrue(SignedIn.waitUntil(() -> MySurveyDao.countByChecklist(true) == 1, 10000));
        animate();

        // The server's saved survey has three items: the first answered and ticked (check 1) and
        // the added question last, at index 2. The same three items are stored locally.
        JSONObject saved = server.store().list("mysurvey").getJSONObject(0);
        assertEquals("ACME visit", saved.getString("name"));
        assertEquals(605, saved.getInt("block_id"));
        JSONArray content = saved.getJSONArray("content");
        assertEquals(3, content.length());
        assertEquals("Monday 10:00", content.getJSONObject(0).getString("answer"));
        assertEquals(1, content.getJSONObject(0).getInt("check"));
        assertEquals("Parking arranged?", content.getJSONObject(2).getString("question"));
        assertEquals(3, MySurveyDao.getAllByChecklist(true)[0].getUserSurveys().length);
        // After saving, the panel closes and the checklist counter shows 1.
        assertFalse(panel.isShown());
        assertEquals("1", ((TextView) academy.findViewById(R.id.textViewCountChecklist)).getText().toString());

        // On the second stage, block 606 is a POPSA survey; here it is shared instead of saved.
        academy.stepButtons.get(1).performClick();
        animate();
        openBlock(academy, 606);
        fillIn(panel(academy), "Agree the trial", "Who decides?");
        panel(academy).findViewById(R.id.shareChecklistButton).performClick();
        nameAndSave("ACME POPSA");
        // Sharing a survey requests its file with type 6 in the path.
        assertTrue(SignedIn.waitUntil(() -> server.store().requests.stream().anyMatch(r -> r.startsWith("GET /api/getFileForDacademy/6/")), 10000));
        // This wait's result is ignored; it only gives the chooser time to be started before it is
        // read.
        SignedIn.waitUntil(() -> panel(academy).findViewById(R.id.shareChecklistButton).isEnabled(), 10000);
        // The ticked first question is printed as "[x]" with its answer. The survey is stored as a
        // non-checklist entry, and the POPSA counter shows 1.
        assertTrue(pdfText(chosenAttachment(academy)).contains("[x] Purpose: Agree the trial"));
        assertEquals(1, MySurveyDao.countByChecklist(false));
        assertEquals("1", ((TextView) academy.findViewById(R.id.textViewCountPopsa)).getText().toString());
    }

    @Test
    public void editAndDeleteMySavedChecklists() throws Exception {
        // Seeds one saved checklist, id 700, owned by the user for block 605, with a single item.
        // item.put changes item in place, so the item in the array carries survey_block_user_id
        // 700.
        JSONObject item = new JSONObject().put("sort_id", 0).put("header", "Before").put("question", "Visit planned?").put("answer", "Not yet").put("check", 0);
        server.store().list("mysurvey").put(new JSONObject().put("id", 700).put("_owner", SignedIn.EMAIL).put("block_id", 605)
                .put("name", "Saved visit").put("content", new JSONArray().put(item.put("survey_block_user_id", 700))));
        AcademyActivity academy = openAcademy();
        // The seeded checklist is synced on opening, and the counter shows 1.
        assertEquals("1", ((TextView) academy.findViewById(R.id.textViewCountChecklist)).getText().toString());

        academy.findViewById(R.id.buttonChecklists1).performClick();
        MySurveyActivity mine = (MySurveyActivity) app.settle();
        ListView list = mine.findViewById(R.id.listViewChecklist);
        // Idles so the list view lays out its rows before row 0 is read.
        SignedIn.idle();
        View row = list.getChildAt(0);
        assertEquals("Saved visit", ((TextView) row.findViewById(R.id.textViewChecklistName)).getText().toString());

        // Editing opens the checklist's questions with their stored answers.
        row.findViewById(R.id.imageViewEditChecklist).performClick();
        animate();
        ViewGroup questions = mine.findViewById(R.id.linearCustChecklist);
        EditText answer = questions.getChildAt(0).findViewById(R.id.editTextAnswer);
        assertEquals("Not yet", answer.getText().toString());
        answer.setText("Yes, Tuesday");
        mine.findViewById(R.id.saveChecklistButton).performClick();
        // The save dialog opens with the checklist's current name already filled in.
        assertEquals("Saved visit", ((EditText) latestDialog().findViewById(R.id.editTextSaveChecklist)).getText().toString());
        nameAndSave("Saved visit v2");
        assertTrue(SignedIn.waitUntil(() -> "Saved visit v2".equals(MySurveyDao.getAllByChecklist(true)[0].getName()), 10000));
        animate();
        // An edit is sent as a PUT to the existing id 700, not as a new POST. The server and the
        // local copy both hold the new name and answer.
        assertTrue(requested("PUT /api/mysurvey/700"));
        assertEquals("Yes, Tuesday", server.store().row("mysurvey", 700).getJSONArray("content").getJSONObject(0).getString("answer"));
        MySurvey edited = MySurveyDao.getAllByChecklist(true)[0];
        assertEquals("Saved visit v2", edited.getName());
        assertEquals("Yes, Tuesday", edited.getUserSurveys()[0].getAnswer());
        // Idles so the list redraws its row with the new name.
        SignedIn.idle();
        assertEquals("Saved visit v2", ((TextView) list.getChildAt(0).findViewById(R.id.textViewChecklistName)).getText().toString());

        // Delete asks for confirmation; after OK the checklist is gone locally and on the server,
        // and the empty text is shown.
        list.getChildAt(0).findViewById(R.id.imageViewDeleteChecklist).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SignedIn.waitUntil(() -> MySurveyDao.countByChecklist(true) == 0, 10000));
        assertTrue(requested("DELETE /api/mysurvey/700"));
        assertNull(server.store().row("mysurvey", 700));
        assertTrue(mine.findViewById(R.id.textViewMySurveyEmpty).isShown());
    }

    @Test
    public void walkTheDecisionToolFromItsBaseSceneToAnEnd() {
        AcademyActivity academy = openAcademy();
        academy.stepButtons.get(1).performClick();
        animate();
        // Block 608, on the second stage, opens the decision tool at its base scene.
        openBlock(academy, 608);
        DecisionMakingToolActivity tool = (DecisionMakingToolActivity) app.settle();

        assertEquals("A customer asks for a discount.", ((TextView) tool.findViewById(R.id.tvDMTGameScenarioContent)).getText().toString());
        assertEquals("What do you do?", ((TextView) tool.findViewById(R.id.tvDMTCommentary)).getText().toString());
        TextView first = tool.findViewById(R.id.tvDMTopt1);
        assertEquals("Explain the value", first.getText().toString());
        assertEquals("Give the discount", ((TextView) tool.findViewById(R.id.tvDMTopt2)).getText().toString());
        // The base scene has two options, so the third option view is invisible.
        assertEquals(View.INVISIBLE, tool.findViewById(R.id.tvDMTopt3).getVisibility());

        ((TextView) tool.findViewById(R.id.tvDMTopt2)).performClick();
        // Choosing the second option shows its response, moves to scene 2 and hides the first
        // option.
        assertEquals("Margin lost.", ((TextView) tool.findViewById(R.id.tvDMTResponse)).getText().toString());
        assertEquals(tool.getString(R.string.scene, 2), ((TextView) tool.findViewById(R.id.tvDMTSceneNumber)).getText().toString());
        assertEquals(View.INVISIBLE, first.getVisibility());

        // Back returns to the base scene. The same first-option view is then shown and can be
        // chosen again.
        tool.findViewById(R.id.backButtonDMT).performClick();
        assertEquals("What do you do?", ((TextView) tool.findViewById(R.id.tvDMTCommentary)).getText().toString());
        first.performClick();
        assertEquals("Good choice.", ((TextView) tool.findViewById(R.id.tvDMTResponse)).getText().toString());
        assertEquals("The customer buys.", ((TextView) tool.findViewById(R.id.tvDMTCommentary)).getText().toString());

        // Restart returns to scene 1, and the close button finishes the tool.
        tool.findViewById(R.id.restartButtonDMT).performClick();
        assertEquals(tool.getString(R.string.scene, 1), ((TextView) tool.findViewById(R.id.tvDMTSceneNumber)).getText().toString());
        clickText(tool, tool.getString(R.string.close));
        assertTrue(tool.isFinishing());
    }

    private static void clickText(Activity screen, String label) {
        // Finds the first view in the window whose text is the label; a missing label fails with
        // the label as the message.
        View button = SignedIn.find(screen.getWindow().getDecorView(), label, 0);
        assertNotNull(label, button);
        button.performClick();
    }

    private static List<EditText> planFields(OfferPlanningToolActivity tool) {
        List<EditText> fields = new ArrayList<>();
        collect(tool.findViewById(R.id.linearScrollOfferPlanning), fields);
        return fields;
    }

    private static void collect(View view, List<EditText> fields) {
        // Depth-first, in child order, so the fields come back in layout order.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void fillInSaveAndEmailAnOfferPlan() throws Exception {
        AcademyActivity academy = openAcademy();
        academy.stepButtons.get(1).performClick();
        animate();
        openBlock(academy, 607);
        // Block 607 opens the offer planning tool with two empty step fields.
        OfferPlanningToolActivity tool = (OfferPlanningToolActivity) app.settle();
        assertTrue(AppRunner.visibleTexts(tool).containsAll(List.of("Goal", "Describe the offer.", "Plan", "Step 1", "Step 2")));
        List<EditText> fields = planFields(tool);
        assertEquals(2, fields.size());
        fields.get(0).setText("Call the buyer");
        fields.get(1).setText("Send the offer");

        // SAVE finishes the tool and posts the plan to the server.
        clickText(tool, "SAVE");
        assertTrue(SignedIn.waitUntil(tool::isFinishing, 10000));
        assertTrue(requested("POST /api/myOpt"));
        // The typed steps are in the value array of content item 1, each as a sort_id with the
        // text under placeholder. They are sorted as "sort_id:text" strings, so the server's order
        // does not matter.
        JSONArray content = server.store().list("myOpt").getJSONObject(0).getJSONArray("content");
        JSONArray values = content.getJSONObject(1).getJSONArray("value");
        List<String> typed = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            typed.add(values.getJSONObject(i).getInt("sort_id") + ":" + values.getJSONObject(i).getString("placeholder"));
        }
        typed.sort(null);
        assertEquals(List.of("1:Call the buyer", "2:Send the offer"), typed);

        // Reopening the block loads the saved steps into the fields.
        openBlock(academy, 607);
        OfferPlanningToolActivity again = (OfferPlanningToolActivity) app.settle();
        List<EditText> reloaded = planFields(again);
        assertEquals("Call the buyer", reloaded.get(0).getText().toString());
        assertEquals("Send the offer", reloaded.get(1).getText().toString());

        reloaded.get(1).setText("Send the revised offer");
        // SHARE updates the existing plan with a PUT to its id and requests its file with type 7
        // before the chooser opens.
        clickText(again, "SHARE");
        assertTrue(SignedIn.waitUntil(again::isFinishing, 10000));
        int optId = server.store().list("myOpt").getJSONObject(0).getInt("id");
        assertTrue(requested("PUT /api/myOpt/" + optId));
        assertTrue(requested("GET /api/getFileForDacademy/7/" + optId));
        // The mailed PDF lists the revised step, and the local block keeps a link to its offer
        // plan.
        assertTrue(pdfText(chosenAttachment(again)).contains("- Send the revised offer"));
        assertNotNull(BlockDao.getById(607).getMyOfferPlanningTool());
    }
}
