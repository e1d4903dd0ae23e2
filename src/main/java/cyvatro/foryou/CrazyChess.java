/*
 * Draws an endlessly scrolling black-and-white checkerboard as an Android live wallpaper, with
 * even rows sliding right and odd rows sliding left. The service hands out one BonkEngine, which
 * reads the accelerometer's x value into a shared field. doNextFrame adds that value to two scroll
 * offsets each frame, so tilting the device either way speeds the rows up. The engine redraws
 * itself through the service's Handler every FRAME_INTERVAL milliseconds while visible. A touch
 * stretches that interval until the finger lifts.
 */
package cyvatro.foryou;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class CrazyChess extends WallpaperService {

    public final static int FG_COLOR = 0xC8C800;
    public final static int BG_COLOR = 0x37;
    public final static int WAVE_COLOR = 0x7700AA;
    /**
     * Not final: touch events change it at run time, and since it belongs to the service, every
     * engine it creates reads the same value.
     */
    private int FRAME_INTERVAL = 15;
    private static final int MAX_RADIUS = 40;
    private static final int MIN_RADIUS = 3;
    private static final int MIN_NBONKS = 3;
    private static final int MAX_NBONKS = 200;
    private static final int DEFAULT_ALPHA = 70;
    private static final int BONK_LIFETIME = 200;
    private int displayBreite;
    private int displayHoehe;
    /**
     * Built on the thread that creates the service, so every scheduled frame runs on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();

    public void onCreate() {

        super.onCreate();
        // The display size is fixed here rather than read from the device; each engine derives its
        // square width from displayBreite when it is constructed.
        displayBreite = 480;
        displayHoehe = 800;

    }

    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public Engine onCreateEngine() {
        return new BonkEngine(this);
    }

    /**
     * Holds the drawing state, the sensor registration and the frame loop for one wallpaper
     * instance.
     */
    class BonkEngine extends Engine {
        private static final String TAG = "com.emirac.bonk.BonkEngine";
        private final Paint mPaint = new Paint();
        private float oldZ = 0F;
        private float lageX = 0F;  // wird über den SensorListener gesetzt
        private int mBonkLifetime = 10;
        private Canvas mCanvas = null;
        private Bitmap mBitmap = null;
        private Bitmap bierImage = null;
        private boolean mVisible = true;
        private float mTouchDownY = 0f;
        private float mTouchDownX = 0f;
        private float mTouchUpX = 0f;
        private float mTouchUpY = 0f;
        private int mHeight = 0;
        private int mWidth = 0;
        private float mXOff = 0;
        private float mYOff = 0;
        private int mXOffPix = 0;
        private int mYOffPix = 0;
        private WallpaperService mContext = null;
        private SharedPreferences mPrefs = null;
        private int mMaxRadius = CrazyChess.MAX_RADIUS;
        private int mMinRadius = CrazyChess.MIN_RADIUS;
        private int mMaxNumBonks = CrazyChess.MAX_NBONKS;
        private int mBgColor = CrazyChess.BG_COLOR;   // default background color
        private int mFgColor = CrazyChess.FG_COLOR;   // default foreground color
        private int mWaveColor = CrazyChess.WAVE_COLOR;   // default wave color
        private boolean mUseSound = true;
        private boolean mTrails = false;
        private boolean mShowBonks = true;
        private int mBonkStyle = 0;
        private String mBgImageString = null;
        private Bitmap mBgBitmap = null;
        private boolean mUseBgImage = false;
        private int thisAge;
        private int speed;
        private int fuelle;
        private Bitmap bierschaumImage;
        private Bitmap bierschaumImage2;
        private Matrix matrix;
        private float oldX;
        private float oldY;
        private SensorManager myManager;
        private List<Sensor> sensors;
        private Sensor accSensor;
        private List<Bitmap> bierschaumImages = new ArrayList<Bitmap>();
        private float counter = 0;
        private float counter2;
        /**
         * Evaluated when the engine is constructed, after the service's onCreate, so with
         * displayBreite 480 each square is 60 pixels wide.
         */
        private int rectBreite = displayBreite/8;
        private int breite1;
        private int breite2;
        private float startwert;
        private float wert;
        private long lastChange;


        /**
         * Kept as a single instance so the same object can be both posted and removed from
         * mHandler.
         */
        private final Runnable mDoNextFrame = new Runnable() {
            public void run() {
                doNextFrame();
            }
        };


        private final SensorEventListener mySensorListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {

                // values[0] is the acceleration along the device's x axis; it may be negative and
                // is made positive in doNextFrame.
                lageX = event.values[0];
            }
        };

        BonkEngine(WallpaperService ws) {
            // Integer half of a square, for example 30 for 60-pixel squares, so the even rows
            // start half a square out of line with the odd rows.
            counter = rectBreite/2;
            breite1 = 20; breite2 = 20; startwert = 240; wert = 240; lastChange = System.currentTimeMillis();
            mPaint.setColor(Color.WHITE); mPaint.setAntiAlias(true); mPaint.setStrokeWidth(2); mPaint.setStrokeCap(Paint.Cap.ROUND); mPaint.setStyle(Paint.Style.STROKE);
            mContext = ws; mBonkLifetime = BONK_LIFETIME * 100;
            myManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // Takes the first accelerometer the SensorManager reports, if there is one.
            if (sensors.size() > 0) accSensor = sensors.get(0);
            myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
            Log.v(TAG, "started");

        }



        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                                Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels the pending frame and stops sensor delivery so nothing touches this engine
            // after it is destroyed.
            mHandler.removeCallbacks(mDoNextFrame);
            myManager.unregisterListener(mySensorListener);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                // Draws one frame at once; that frame then schedules the following ones.
                doNextFrame();
            } else {
                mHandler.removeCallbacks(mDoNextFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mWidth = width;
            mHeight = height;

            // Scales with surface area and is capped at MAX_NBONKS, for example 480 by 800 gives
            // 384000 / (40 * 320) = 30.
            mMaxNumBonks = (mWidth*mHeight)/(mMaxRadius*320);
            if(mMaxNumBonks > CrazyChess.MAX_NBONKS)
                mMaxNumBonks = CrazyChess.MAX_NBONKS;

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops doNextFrame from rescheduling itself after the surface is
            // gone.
            mVisible = false;
            mHandler.removeCallbacks(mDoNextFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            mXOff = xOffset;  // value between 0 and 1
            mYOff = yOffset;
            if(mBgBitmap != null) {
                // Offsets run from 0 to 1, so when the bitmap is wider than the surface the
                // difference is negative and the image shifts left, for example 0.5 * (480 - 960)
                // = -240.
                mXOffPix = (int)(mXOff * (mWidth - mBgBitmap.getWidth()));
                mYOffPix = (int)(mYOff * (mHeight - mBgBitmap.getHeight()));

            }
        }


        @Override
        public void onTouchEvent(MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                // While a finger is down frames come every 250 ms instead of every 15 ms;
                // ACTION_UP restores the fast rate.
                FRAME_INTERVAL= 250;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                mTouchUpX = event.getX();
                mTouchUpY = event.getY();
                FRAME_INTERVAL = 15;
            }
            super.onTouchEvent(event);
        }

        void doNextFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            try {
                c = holder.lockCanvas();
                Paint myPaint= new Paint();
                myPaint.setColor(Color.WHITE);
                Paint myPaint2 = new Paint();
                myPaint2.setColor(Color.BLACK);
                Paint myPaint3 = new Paint();
                myPaint3.setColor(Color.GRAY);
                // lockCanvas can return null when the surface is not ready; drawing is skipped
                // then, but the next frame is still scheduled below.
                if (c != null) {

                    c.drawColor(Color.BLACK);

                    // Paints 21 rows of square cells from the top; each row also gets a gray
                    // separator strip along its top edge.
                    for(int z = 0; z <= 20; z++) {

                        if(z%2 == 0) {
                            // The 16 cells cover 960 pixels starting at counter, which stays
                            // between -rectBreite and rectBreite, so a 480-pixel width stays
                            // filled.
                            for(int i = 0; i<=15; i++) {
                                if(i%2 == 0) {
                                    c.drawRect(counter+rectBreite*i, rectBreite*z, counter+rectBreite*(i+1), rectBreite*(z+1),myPaint);
                                }
                                else {
                                    c.drawRect(counter+rectBreite*i, rectBreite*z, counter+rectBreite*(i+1), rectBreite*(z+1),myPaint2);

                                }
                            }
                        }
                        else {
                            // The odd rows use 17 cells shifted left by counter2 of up to two
                            // squares, with colors swapped so the columns alternate against the
                            // even rows.
                            for (int i = 0; i <= 16; i++) {
                                if(i%2 ==0) {
                                    c.drawRect(rectBreite * i - counter2, rectBreite * z, rectBreite * (i + 1) - counter2, rectBreite * (z + 1), myPaint2);

                                }
                                else {
                                    c.drawRect(rectBreite * i - counter2, rectBreite * z, rectBreite * (i + 1) - counter2, rectBreite * (z + 1), myPaint);
                                }
                            }
                        }
                        c.drawRect(0,rectBreite*z, 800,rectBreite*z + 3, myPaint3);
                    }
                    // Taking the magnitude means tilt in either direction speeds the rows up and
                    // never reverses them.
                    lageX = Math.abs(lageX);
                    if(counter < rectBreite) {
                        counter = counter + (float)0.2 + lageX;
                    } else {
                        // Jumping back by two squares, from 60 to -60, leaves the pattern
                        // unchanged because cells two apart have the same color, so the wrap does
                        // not show.
                        counter = -rectBreite;
                    }
                    if(counter2 <= rectBreite*2){
                        counter2 = counter2 + (float)0.2 + lageX;

                    } else {
                        // Resetting by two squares works the same way for the odd rows, so their
                        // leftward scroll also wraps without a jump in the pattern.
                        counter2 = 0;
                    }
                }
            } finally {
                // The finally block hands the canvas back even if drawing throws, but only when
                // the lock succeeded.
                if (c != null) holder.unlockCanvasAndPost(c);
            }


            // Dropping any frame already queued keeps at most one frame pending, so an extra
            // doNextFrame call from onVisibilityChanged cannot start a second loop.
            mHandler.removeCallbacks(mDoNextFrame);

            if (mVisible) {
                mHandler.postDelayed(mDoNextFrame, FRAME_INTERVAL);
            }
        }

    }
}
