/*
 * Drives the wallpaper engine through the host's lifecycle calls under Robolectric and checks the
 * rects it paints on one shadow canvas. show() builds the engine and captures the canvas whose
 * paint history every test reads. pass() advances the main looper clock so that scheduled frames
 * run. frames() and rect() turn that flat history into frame, row and index by using the fixed
 * count of rects per frame. The tests cover the first frame, the 15 ms cadence, row drift with and
 * without tilt, rows jumping back, the slower cadence while touched, and drawing stopping on hide,
 * surface loss or destroy.
 */
package cyvatro.foryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.RectPaintHistoryEvent;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 6: the engine run the way the host runs it, judged by what it draws on its surface. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /** 11 even rows of 16 squares, 10 odd rows of 17 squares and a gray line on each of the 21 rows. */
    private static final int RECTS_PER_FRAME = 367;

    /**
     * This is the manager the engine registers with, as the listener-count test shows, and its
     * shadow is used to add sensors and deliver events.
     */
    private final SensorManager sensorManager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    /**
     * Stays null unless addAccelerometer ran, so tests that skip it show the engine with no
     * accelerometer at all.
     */
    private Sensor accelerometer;
    private WallpaperService.Engine engine;
    private ShadowCanvas canvas;

    private void addAccelerometer() {
        // The sensor must be added before show() so that the engine finds it when it starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    private void tilt(float x) {
        // Only x varies; the tests show that its size alone matters, since -10 and 10 both add 10
        // to each step.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0f, 9.8f}).build());
    }

    /** Creates the service and its engine and shows it on a 480 x 800 surface, as the host does. */
    private void show() {
        // setupService creates the service and runs its onCreate.
        CrazyChess service = Robolectric.setupService(CrazyChess.class);
        engine = service.onCreateEngine();
        // The host's part: the engine is attached to a window and may draw.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Locking and posting once yields the Canvas this holder hands out, and its shadow then
        // keeps every rect the engine paints, which frames() and rect() read.
        Canvas surfaceCanvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(surfaceCanvas);
        canvas = shadowOf(surfaceCanvas);
        // The calls follow the host's order: create, surface created, sized 480 x 800, then
        // visible, and the first frame is expected by the time visibility turns on.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
    }

    private static void pass(long ms) {
        // Moves the looper clock on by ms and runs every task due in that span, so delayed frames
        // are drawn in order.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private int frames() {
        // Integer division drops a partly drawn frame; for example, 734 rects count as 2 frames.
        return canvas.getRectPaintHistoryCount() / RECTS_PER_FRAME;
    }

    /** The rect drawn in frame (from 1) and row, at index (a square, or the gray line after the last one). */
    private RectPaintHistoryEvent rect(int frame, int row, int index) {
        // Even rows hold 17 rects and odd rows 18, and (row+1)/2 counts the even rows before row
        // while row/2 counts the odd ones; for row 3 that gives 2*17 + 1*18 = 52.
        int rowStart = (row + 1) / 2 * 17 + row / 2 * 18;
        return canvas.getDrawnRect((frame - 1) * RECTS_PER_FRAME + rowStart + index);
    }

    private void assertRect(RectPaintHistoryEvent rect, float left, float top, float right, float bottom, int color) {
        // The 0.01 tolerance absorbs float error from summed steps such as 0.2, while the color
        // must match exactly.
        assertEquals(left, rect.left, 0.01f);
        assertEquals(top, rect.top, 0.01f);
        assertEquals(right, rect.right, 0.01f);
        assertEquals(bottom, rect.bottom, 0.01f);
        assertEquals(color, rect.paint.getColor());
    }

    @Test
    public void shownDrawsTheCheckerboardAtOnceThenEvery15ms() {
        addAccelerometer();
        show();
        // show() alone draws the first full frame, before any time passes.
        assertEquals(RECTS_PER_FRAME, canvas.getRectPaintHistoryCount());
        for (int row = 0; row <= 20; row += 2) {
            for (int i = 0; i < 16; i++) {
                // Even rows start half a square in, at 30, with white first; squares are 60 wide
                // and rows 60 tall.
                assertRect(rect(1, row, i), 30 + 60 * i, 60 * row, 90 + 60 * i, 60 * row + 60,
                        i % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
            // The gray line runs from 0 to 800, 3 tall, at the top of each row and is drawn after
            // that row's squares.
            assertRect(rect(1, row, 16), 0, 60 * row, 800, 60 * row + 3, Color.GRAY);
        }
        for (int row = 1; row < 20; row += 2) {
            for (int i = 0; i < 17; i++) {
                // Odd rows start at 0 with black first and hold one more square.
                assertRect(rect(1, row, i), 60 * i, 60 * row, 60 + 60 * i, 60 * row + 60,
                        i % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
            assertRect(rect(1, row, 17), 0, 60 * row, 800, 60 * row + 3, Color.GRAY);
        }

        // At 14 ms the next frame is not yet due, at 15 ms it is, and 150 ms more bring ten
        // frames, for 12 in all.
        pass(14);
        assertEquals(1, frames());
        pass(1);
        assertEquals(2, frames());
        pass(150);
        assertEquals(12, frames());
    }

    @Test
    public void rowsDriftWithNoAccelerometerAtAll() {
        show();
        pass(30);
        assertEquals(3, frames());
        for (int frame = 1; frame <= 3; frame++) {
            // With no sensor each frame moves 0.2, so even rows go right from 30 and odd rows go
            // left from 0.
            float step = 0.2f * (frame - 1);
            assertEquals(30 + step, rect(frame, 0, 0).left, 0.01f);
            assertEquals(-step, rect(frame, 1, 0).left, 0.01f);
        }
    }

    @Test
    public void tiltEitherWayAddsItsSizeToEachStep() {
        addAccelerometer();
        show();
        tilt(-10f);
        pass(30);
        // A tilt sent before time passes shows only from frame 3: frame 2 still moved 0.2, then
        // 30.2 + 10.2 = 40.4, while odd rows go -0.2 and then -10.4.
        assertEquals(30.2f, rect(2, 0, 0).left, 0.01f);
        assertEquals(40.4f, rect(3, 0, 0).left, 0.01f);
        assertEquals(-0.2f, rect(2, 1, 0).left, 0.01f);
        assertEquals(-10.4f, rect(3, 1, 0).left, 0.01f);
    }

    @Test
    public void evenRowsJumpBackPast60AndOddRowsPast120() {
        addAccelerometer();
        show();
        tilt(10f);
        // 225 ms is 15 frames after the first, so 16 frames in all.
        pass(15 * 15);
        // Even rows: 30, 30.2, 40.4, 50.6, 60.8, then -60 and on by 10.2.
        assertEquals(60.8f, rect(5, 0, 0).left, 0.01f);
        assertEquals(-60f, rect(6, 0, 0).left, 0.01f);
        assertEquals(-49.8f, rect(7, 0, 0).left, 0.01f);
        // Odd rows move left to 122.6 in frame 14 and start again at 0.
        assertEquals(-112.4f, rect(13, 1, 0).left, 0.01f);
        assertEquals(-122.6f, rect(14, 1, 0).left, 0.01f);
        assertEquals(0f, rect(15, 1, 0).left, 0.01f);
        assertEquals(-10.2f, rect(16, 1, 0).left, 0.01f);
    }

    @Test
    public void aFingerDownSlowsFramesTo250msUntilItIsLifted() {
        show();
        // The 15 ms frame already scheduled still comes after the touch, and only the one after it
        // waits 250 ms.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pass(15);
        assertEquals(2, frames());
        pass(249);
        assertEquals(2, frames());
        // Frames land at 265 and 515 ms, which makes 4.
        pass(251);
        assertEquals(4, frames());
        // After the lift, the frame already waiting 250 ms still comes at 765, and then 15 ms
        // frames resume, giving 10 more in 150 ms.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        pass(250);
        assertEquals(5, frames());
        pass(150);
        assertEquals(15, frames());
    }

    @Test
    public void noFrameAfterHiddenSurfaceDestroyedOrEngineDestroyed() {
        // Three ways to stop drawing, each checked on a fresh engine.
        List<Consumer<WallpaperService.Engine>> endings = List.of(
                e -> e.onVisibilityChanged(false),
                e -> e.onSurfaceDestroyed(e.getSurfaceHolder()),
                WallpaperService.Engine::onDestroy);
        for (Consumer<WallpaperService.Engine> ending : endings) {
            // show() replaces engine and canvas, so each round counts only its own frames.
            show();
            pass(15);
            ending.accept(engine);
            pass(1000);
            // Only the first frame and the 15 ms one are drawn, and none in the second that
            // follows.
            assertEquals(2, frames());
        }
    }

    @Test
    public void aDestroyedEngineLetsGoOfTheAccelerometer() {
        addAccelerometer();
        show();
        // While shown, the engine holds exactly one sensor listener.
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        engine.onDestroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
