/*
 * Robolectric job tests for the demo tool: its download at sign-in, playing each gesture type
 * through the scenes, a language change, and the frame cache with looping. The @Before method
 * gives document 401's first version every tag, makes each media player report a 1000 ms length,
 * records each created player's shadow in players, and registers a fake accelerometer and
 * magnetometer. Tests open the tool from the library search through openDemo. gesture turns the
 * k-th interaction type into touches via touch and pinch, or into sensor readings via sense. layer
 * finds the animation layer on the panel so the class expected at each step can be checked.
 */
package com.cynovia.commercial.sales.cvp.ui.demotool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.AnimatedImageView;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.AnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.DragCircularAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.DragLinearAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.PinchAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.ShakeAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.SwipeAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TapAndHoldAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TapAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TiltAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.animation.TurnAnimationLayer;
import com.cynovia.commercial.sales.cvp.ui.demotool.cache.ThreadedBitmapProvider;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs D1-D3: the demo tool downloaded, played gesture by gesture through its scenes, and switched to another language. */
public class DemoToolJobTest extends BackendTest {

    /**
     * The layer class expected for each of the first nine interactions, in order; index k pairs
     * with case k in gesture.
     */
    private static final List<Class<?>> LAYERS = List.of(TapAnimationLayer.class, TapAndHoldAnimationLayer.class, DragCircularAnimationLayer.class,
            DragLinearAnimationLayer.class, TiltAnimationLayer.class, ShakeAnimationLayer.class, PinchAnimationLayer.class, SwipeAnimationLayer.class,
            TurnAnimationLayer.class);

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private SensorManager sensors;

    @Before
    public void device() throws Exception {
        // The first sync downloads the library documents with a tag of every category, so the demo tool gets them all.
        JSONArray tags = new JSONArray();
        for (int i = 0; i < server.store().rows("tag").length(); i++) tags.put(server.store().rows("tag").getJSONObject(i).getInt("id"));
        server.store().row("document", 401).getJSONArray("versions").getJSONObject(0).put("tags", tags);
        // Each data source reports a 1000 ms duration and zero preparation delay, so players can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
    }

    @Test
    public void demoToolIsDownloadedWithItsFramesAndSounds() {
        SignedIn.signIn(server, app);

        // Sign-in alone must have fetched the tool for version 4001, frames f1 and f3, and sound
        // s1.
        assertTrue(server.store().requests.containsAll(List.of("GET /api/version/4001/demotool", "GET /files/demotool/frame/4001/f1.png",
                "GET /files/demotool/frame/4001/f3.png", "GET /files/demotool/audio/4001/s1.mp3")));
        DemoTool tool = PublicDocumentVersionDao.getById(4001).dbGetDemoTool();
        assertEquals(10, tool.getInteractions().size());
        assertEquals(2, tool.getTranslations().size());
        assertEquals(9, tool.getScenes().size());
        List<Integer> types = new ArrayList<>();
        for (DTInteraction interaction : tool.getInteractions()) types.add(interaction.getTypeId());
        // Nine interactions with types 1 to 9 in order, then a tenth of type 1.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 1), types);
        // Decoding the stored f3 frame and finding it 16 px wide shows that an image was written,
        // not just an empty file.
        assertEquals(16, BitmapFactory.decodeFile(StorageFiles.getDemoToolImageFile(tool, "f3.png").getPath()).getWidth());
        assertTrue(StorageFiles.getDemoToolAudioFile(tool, "s1.mp3").length() > 0);
    }

    @Test
    public void everyGestureMovesTheDemoToItsTargetSceneWithSound() {
        Activity demo = openDemo();
        assertEquals(List.of("Engine demo", "English", "How the oil protects the engine.", "Tap the engine", "Engine", "For demonstration only."),
                AppRunner.visibleTexts(demo));
        ViewGroup panel = demo.findViewById(R.id.demo_tool_interaction_layout);

        // Each pass checks the current layer, performs gesture k, then polls up to 30 times at 100
        // ms, about 3 s, for layer k+1. (k + 1) % 9 means the ninth gesture must lead back to the
        // tap layer.
        for (int k = 0; k < 9; k++) {
            assertEquals(LAYERS.get(k), layer(panel).getClass());
            if (k == 2) {
                // A short straight move is no turn: the circular drag waits for a real one.
                long t = SystemClock.uptimeMillis();
                touch(panel, t, MotionEvent.ACTION_DOWN, 120, 120);
                touch(panel, t + 20, MotionEvent.ACTION_MOVE, 140, 140);
                touch(panel, t + 40, MotionEvent.ACTION_UP, 140, 140);
                // One second of idle gives the layer time to react, and it must still be the
                // circular drag.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(LAYERS.get(2), layer(panel).getClass());
            }
            gesture(demo, panel, k);
            if (k == 0) {
                // The first tap must start the first player on the s1 file stored on the device.
                assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
                assertEquals(DataSource.toDataSource(demo, Uri.parse(StorageFiles.getDemoToolAudioFile(
                        PublicDocumentVersionDao.getById(4001).dbGetDemoTool(), "s1.mp3").getAbsolutePath())), players.get(0).getDataSource());
            }
            Class<?> next = LAYERS.get((k + 1) % 9);
            for (int t = 0; t < 30 && layer(panel).getClass() != next; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals("after gesture " + (k + 1), next, layer(panel).getClass());
        }
        // After the full round, the first player is IDLE and the first tap prompt is shown again.
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
        assertTrue(AppRunner.visibleTexts(demo).contains("Tap the engine"));
    }

    @Test
    public void languageChoiceRelabelsTheTextsAndOverlays() {
        Activity demo = openDemo();
        demo.findViewById(R.id.demo_tool_language_button).performClick();
        SignedIn.idle();
        // The language dialog lists the tool's two translations; row 1 is picked, then the done
        // button is pressed.
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.common_language_list);
        assertEquals(2, languages.getCount());
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_language_dialog_done_button).performClick();
        SignedIn.idle();

        // Every visible text, in the same order as the English list, now comes from the second
        // translation.
        assertEquals(List.of("Motor-Demo", "Deutsch", "Wie das \u00d6l den Motor sch\u00fctzt.", "Tippen Sie auf den Motor", "Motor", "Nur zur Demonstration."),
                AppRunner.visibleTexts(demo));
        ViewGroup panel = demo.findViewById(R.id.demo_tool_interaction_layout);
        gesture(demo, panel, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The scene reached by the tap is also shown in the new language.
        assertTrue(AppRunner.visibleTexts(demo).contains("Halten Sie den Deckel"));
    }

    @Test
    public void framesAreCachedAroundTheShownFrameAndLoopingWrapsBothWays() {
        SignedIn.signIn(server, app);
        DemoTool tool = PublicDocumentVersionDao.getById(4001).dbGetDemoTool();
        tool.setDocument(PublicDocumentVersionDao.getById(4001));
        DTInteractionAnimation loop = null;
        for (DTInteraction interaction : tool.getInteractions()) {
            // The interaction with server id 10 supplies the animation tested below; only its
            // first animation is taken.
            if (interaction.getServerId() == 10) loop = interaction.getOptions().getAnimations().iterator().next();
        }

        ThreadedBitmapProvider frames = new ThreadedBitmapProvider(tool, loop);
        // Prefetching frame 0 caches it and the next four, 0 to 4.
        frames.prefetch(0);
        assertTrue(SignedIn.waitUntil(() -> cached(frames).equals(List.of(0, 1, 2, 3, 4)), 5000));
        Bitmap second = frames.getCachedBitmap(1);
        frames.prefetch(9);
        // Jumping forward to 9 caches only frame 9, with no wrap to 0. The earlier bitmaps are
        // recycled, as the check on frame 1 shows.
        assertTrue(SignedIn.waitUntil(() -> cached(frames).equals(List.of(9)), 5000));
        assertTrue(second.isRecycled());
        frames.setReversed(true);
        frames.prefetch(9);
        // When reversed, the window runs backward from 9, caching 5 to 9.
        assertTrue(SignedIn.waitUntil(() -> cached(frames).equals(List.of(5, 6, 7, 8, 9)), 5000));
        frames.release();
        assertEquals(List.of(), cached(frames));

        AnimatedImageView view = new AnimatedImageView(RuntimeEnvironment.getApplication());
        view.init(tool, loop);
        // Seeking before the first frame wraps to the last, f10.png; seeking past the last wraps
        // to the first, f1.png.
        assertTrue(view.seekToFrame(-1));
        assertEquals(StorageFiles.getDemoToolImageFile(tool, "f10.png").getPath(), shadowOf(shown(view)).getCreatedFromPath());
        assertTrue(view.seekToFrame(10));
        assertEquals(StorageFiles.getDemoToolImageFile(tool, "f1.png").getPath(), shadowOf(shown(view)).getCreatedFromPath());
    }

    private static List<Integer> cached(ThreadedBitmapProvider frames) {
        List<Integer> indexes = new ArrayList<>();
        // Checks indexes 0 to 9, the range the prefetch assertions use.
        for (int i = 0; i < 10; i++) if (frames.getCachedBitmap(i) != null) indexes.add(i);
        return indexes;
    }

    private static Bitmap shown(AnimatedImageView view) {
        // Draws the view once before reading its drawable's bitmap, whose source path the caller
        // compares.
        view.draw(new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private Activity openDemo() {
        Activity folder = SignedIn.signIn(server, app);
        ((TextView) folder.findViewById(R.id.searchFieldLibrary)).setText("Engine demo");
        View[] row = new View[1];
        // The one-element array lets the lambda keep the row it found; the search gets up to 5000
        // ms.
        assertTrue(SignedIn.waitUntil(() -> (row[0] = SignedIn.find(folder.findViewById(R.id.rightPanelInner), "Engine demo", 0)) != null, 5000));
        View r = row[0];
        while (r.findViewById(R.id.relativeDocPrev) == null) r = (View) r.getParent();
        r.findViewById(R.id.relativeDocPrev).performClick();
        SignedIn.idle();
        TextView open = folder.findViewById(R.id.openPopButton);
        assertEquals("OPEN DEMO TOOL", open.getText().toString());
        open.performClick();
        Activity demo = app.settle();
        assertTrue(demo instanceof DemoToolActivity);
        // Idling for 200 ms lets the first scene be set up before a test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return demo;
    }

    private static AnimationLayer layer(ViewGroup panel) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof AnimationLayer) return (AnimationLayer) panel.getChildAt(i);
        }
        // Fails the test when no child of the panel is an AnimationLayer.
        throw new AssertionError("No animation layer");
    }

    /** Performs the gesture of the k-th interaction type (0 = tap) on the panel or the device. */
    private void gesture(Activity demo, ViewGroup panel, int k) {
        long t = SystemClock.uptimeMillis();
        // Case 0 taps, with down and up 50 ms apart. Case 1 presses and never lifts. Case 2 moves
        // diagonally, then bends to 150,170. Case 3 moves 60 px right. Case 4 sends one
        // magnetometer reading, then two accelerometer readings leaning opposite ways. Case 5
        // sends four strong x readings 10 ms apart. Case 6 adds a second finger and spreads both
        // apart. Case 7 swipes left and lifts. The default flips the display rotation and sends
        // gravity along y.
        switch (k) {
            case 0: touch(panel, t, MotionEvent.ACTION_DOWN, 120, 120); touch(panel, t + 50, MotionEvent.ACTION_UP, 120, 120); break;
            case 1: touch(panel, t, MotionEvent.ACTION_DOWN, 120, 120); break;
            case 2: touch(panel, t, MotionEvent.ACTION_DOWN, 120, 120); touch(panel, t + 20, MotionEvent.ACTION_MOVE, 140, 140); touch(panel, t + 40, MotionEvent.ACTION_MOVE, 150, 170); break;
            case 3: touch(panel, t, MotionEvent.ACTION_DOWN, 60, 120); touch(panel, t + 20, MotionEvent.ACTION_MOVE, 120, 120); break;
            case 4:
                sense(magnetometer, 0, 0, 30, -30);
                sense(accelerometer, 1, -5, 0, 8.5f);
                sense(accelerometer, 2, 0, 5, 8.5f);
                break;
            case 5: for (int i = 0; i < 4; i++) sense(accelerometer, i * 10, 20, 0, 0); break;
            case 6:
                touch(panel, t, MotionEvent.ACTION_DOWN, 70, 120);
                // The first event is ACTION_POINTER_DOWN with pointer index 1 shifted into its
                // bits. After it, the half span grows 50, 70, 90, 110, 130 px, with events 10 ms
                // apart.
                for (int i = 0; i < 5; i++) pinch(panel, t, t + 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE, 50 + 20 * i);
                break;
            case 7:
                touch(panel, t, MotionEvent.ACTION_DOWN, 180, 120);
                touch(panel, t + 10, MotionEvent.ACTION_MOVE, 120, 120);
                touch(panel, t + 20, MotionEvent.ACTION_MOVE, 60, 120);
                touch(panel, t + 30, MotionEvent.ACTION_UP, 40, 120);
                break;
            default:
                int rotation = demo.getWindowManager().getDefaultDisplay().getRotation();
                // Switching between 0 and 90 degrees makes the rotation change whatever it was
                // before.
                shadowOf(demo.getWindowManager().getDefaultDisplay()).setRotation(rotation == Surface.ROTATION_0 ? Surface.ROTATION_90 : Surface.ROTATION_0);
                sense(accelerometer, 100, 0, 9.8f, 0);
                break;
        }
        SignedIn.idle();
    }

    private static void touch(ViewGroup panel, long time, int action, float x, float y) {
        // A single-pointer event whose down time equals its event time; it is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers spread around the panel's centre, halfSpan px each side. */
    private static void pinch(ViewGroup panel, long down, long time, int action, float halfSpan) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Pointer 0 sits halfSpan left of x 120 and pointer 1 halfSpan right, both at y 120.
            // For example, halfSpan 50 gives x 70 and 170, which matches the first finger's down
            // at 70 in case 6.
            coords[i].x = 120 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 120;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    private void sense(Sensor sensor, long ms, float x, float y, float z) {
        // The event timestamp is in nanoseconds, ms times 1,000,000, so readings 10 ms apart
        // differ by 10,000,000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z})
                .setTimestamp(ms * 1000000L).build());
    }
}
