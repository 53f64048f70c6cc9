/*
 * Runs an animated live wallpaper that draws full-screen JPEG frames from the app's private files
 * and plays a sound when the user taps a region of the screen. If the frames are missing when the
 * engine is created, a download task starts and reports back through downloadProgress,
 * downloadFinished and downloadError, which draw a percentage screen on the engine's surface. Once
 * the files are present, a Handler loop repeatedly calls draw, which shows the preloaded frame,
 * loads the next one and schedules itself using per-frame times from Consts. Visibility and
 * surface callbacks start and stop that loop and create or release the ten MediaPlayer instances,
 * five for each background choice.
 */
package pl.oblevia.facefree;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class FaceWallpaperService extends WallpaperService {

    /**
     * Vertical reference for drawHvAlignedText: the given y becomes the text's top, centre,
     * baseline or bottom; Baseline leaves y unchanged.
     */
    public enum TextVertAlign {
        Top,
        Middle,
        Baseline,
        Bottom
    }

    /**
     * Only the engine from the most recent onCreateEngine call; the download callbacks below
     * always act on this one.
     */
    private FaceWallpaperEngine _engine;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        _engine = new FaceWallpaperEngine();
        return _engine;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public class FaceWallpaperEngine extends Engine {

        /**
         * Created when the engine is constructed and shared by every post, postDelayed and
         * removeCallbacks call, so any runnable can be cancelled from the engine's other
         * callbacks.
         */
        private final Handler handler = new Handler();
        /**
         * Animation tick; it does nothing until filesOnDevice is true, and exceptions are printed
         * so a bad frame does not stop the service.
         */
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                if (filesOnDevice) {
                    try {
                        draw();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        /**
         * Posted once from onCreate so the pending message appears with 0% before the first
         * progress callback arrives.
         */
        private final Runnable drawStartDownloadRunner = new Runnable() {
            @Override
            public void run() {
                try {
                    drawProgress(getString(R.string.file_download_pending), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        /**
         * 0 means the idle animation; a tap sets it to 1..5 and drawPattern resets it to 0 after
         * the last frame. It is the row index into Consts.frameAnimationFrames and
         * Consts.frameAnimationTimes.
         */
        int currentAnimation = 0;
        private boolean visible = true;
        /**
         * False until onCreate finds every image or downloadFinished reports success; it gates
         * drawing, tap handling and player creation.
         */
        private Boolean filesOnDevice = false;
        /**
         * Column index into the current animation's rows; it always refers to the frame that
         * animationBitmap will hold after the next prepareBitmap.
         */
        private int currentFrame = 0;
        /**
         * Holds the frame loaded in advance, so drawPattern can draw it and then load the
         * following one.
         */
        private Bitmap animationBitmap = null;
        private Paint paint = new Paint();
        private int screenWidth;
        private int screenHeight;
        /**
         * Tap area, set in onSurfaceChanged; it is null before the first surface change.
         */
        private Rect rectHead;
        private ImageManager imageManager;
        /**
         * Resolution folder passed to ImageManager to check for and download the images for this
         * display size.
         */
        private String resFolder;
        private String selectedBackground = "first";
        /**
         * Player volume from 0 to 1, derived from the "volume" preference.
         */
        private float volume;
        private DownloadTask task;
        private MediaPlayer mpAnim1Smack;
        private MediaPlayer mpAnim1Fart;
        private MediaPlayer mpAnim1Sigh;
        private MediaPlayer mpAnim1Laugh;
        private MediaPlayer mpAnim1Roar;
        private MediaPlayer mpAnim2Smack;
        private MediaPlayer mpAnim2Fart;
        private MediaPlayer mpAnim2Sigh;
        private MediaPlayer mpAnim2Laugh;
        private MediaPlayer mpAnim2Roar;

        /**
         * Reads the preferences and display size once; players, bitmaps and images are handled
         * later in onCreate and onVisibilityChanged.
         */
        public FaceWallpaperEngine() {
            super();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FaceWallpaperService.this);

            selectedBackground = prefs.getString("selected_background", "first");
            // Maps the 0..100 setting onto a logarithmic gain: 1 - ln(100 - v) / ln(100). For v =
            // 50 that is 1 - 3.912 / 4.605 ≈ 0.15; v = 0 gives 0 and v = 99 gives 1.
            volume = (float) (1 - Math.log(100 - prefs.getInt("volume", 50)) / Math.log(100));

            // filesOnDevice is still false at this point, so these calls return without creating
            // any players.
            if (selectedBackground.equalsIgnoreCase("first")) {
                createPlayerFirstBackground();
            } else {
                createPlayerSecondBackground();
            }
            paint.setAntiAlias(true);
            // Half-transparent cyan stroke. drawProgress later switches this shared paint to FILL
            // and changes its text size.
            paint.setColor(Color.argb(128, 128, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10f);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();

            // Looks up the folder by exact width and height; a size not in
            // Consts.resolutionFolders falls back to the 480x800 set.
            Point p = new Point(screenWidth, screenHeight);
            resFolder = Consts.resolutionFolders.get(p);
            if (resFolder == null) {
                resFolder = "480x800";
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Uses the application context so the manager is not tied to this engine.
            imageManager = new ImageManager(getApplicationContext());
            try {
                // Missing images start an asynchronous download that reports through the service's
                // download* methods. Otherwise the players are created and the first frame is
                // preloaded, so the first draw has a bitmap.
                if (!imageManager.allImagesOnDevice(resFolder)) {
                    handler.post(drawStartDownloadRunner);
                    task = imageManager.downloadImagesByTask(FaceWallpaperService.this);
                } else {
                    filesOnDevice = true;
                    if (selectedBackground.equalsIgnoreCase("first")) {
                        createPlayerFirstBackground();
                    } else {
                        createPlayerSecondBackground();
                    }
                    prepareBitmap();
                }
            } catch (UnknownHostException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_problem), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_problem), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_problem), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDestroy() {
            // Cancels only a task that is still running and not already cancelled, so a finished
            // task is left alone.
            if (task != null && !task.isCancelled() && task.isRunning()) {
                task.cancel(true);
            }
            super.onDestroy();
        }

        /**
         * Creates the five players for the "first" background only when all five are null and the
         * files exist. If one file fails, the players before it stay set and the rest stay null;
         * because the guard needs all five null, there is no retry until freeResources clears
         * them.
         */
        public void createPlayerFirstBackground() {
            if (mpAnim1Smack == null && mpAnim1Fart == null && mpAnim1Sigh == null && mpAnim1Laugh == null && mpAnim1Roar == null) {
                if (filesOnDevice) {
                    try {
                        FileInputStream inputAnim1Smack = openFileInput("dzwiek1.mp3");
                        mpAnim1Smack = new MediaPlayer();
                        mpAnim1Smack.setVolume(volume, volume);
                        // The descriptor is handed to the player before the stream is closed, and
                        // prepare runs after the close, synchronously on the calling thread.
                        mpAnim1Smack.setDataSource(inputAnim1Smack.getFD());
                        inputAnim1Smack.close();
                        mpAnim1Smack.prepare();

                        FileInputStream inputAnim1Fart = openFileInput("dzwiek2.mp3");
                        mpAnim1Fart = new MediaPlayer();
                        mpAnim1Fart.setVolume(volume, volume);
                        mpAnim1Fart.setDataSource(inputAnim1Fart.getFD());
                        inputAnim1Fart.close();
                        mpAnim1Fart.prepare();

                        FileInputStream inputAnim1Sigh = openFileInput("dzwiek3.mp3");
                        mpAnim1Sigh = new MediaPlayer();
                        mpAnim1Sigh.setVolume(volume, volume);
                        mpAnim1Sigh.setDataSource(inputAnim1Sigh.getFD());
                        inputAnim1Sigh.close();
                        mpAnim1Sigh.prepare();

                        FileInputStream inputAnim1Laugh = openFileInput("dzwiek4.mp3");
                        mpAnim1Laugh = new MediaPlayer();
                        mpAnim1Laugh.setVolume(volume, volume);
                        mpAnim1Laugh.setDataSource(inputAnim1Laugh.getFD());
                        inputAnim1Laugh.close();
                        mpAnim1Laugh.prepare();

                        FileInputStream inputAnim1Roar = openFileInput("dzwiek5.mp3");
                        mpAnim1Roar = new MediaPlayer();
                        mpAnim1Roar.setVolume(volume, volume);
                        mpAnim1Roar.setDataSource(inputAnim1Roar.getFD());
                        inputAnim1Roar.close();
                        mpAnim1Roar.prepare();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Same as createPlayerFirstBackground, but for the "second" background's five files and
         * the mpAnim2 players.
         */
        public void createPlayerSecondBackground() {
            if (mpAnim2Smack == null && mpAnim2Fart == null && mpAnim2Sigh == null && mpAnim2Laugh == null && mpAnim2Roar == null) {
                if (filesOnDevice) {
                    try {
                        FileInputStream inputAnim2Smack = openFileInput("dzwiek1a.mp3");
                        mpAnim2Smack = new MediaPlayer();
                        mpAnim2Smack.setVolume(volume, volume);
                        mpAnim2Smack.setDataSource(inputAnim2Smack.getFD());
                        inputAnim2Smack.close();
                        mpAnim2Smack.prepare();

                        FileInputStream inputAnim2Fart = openFileInput("dzwiek2a.mp3");
                        mpAnim2Fart = new MediaPlayer();
                        mpAnim2Fart.setVolume(volume, volume);
                        mpAnim2Fart.setDataSource(inputAnim2Fart.getFD());
                        inputAnim2Fart.close();
                        mpAnim2Fart.prepare();

                        FileInputStream inputAnim2Sigh = openFileInput("dzwiek3a.mp3");
                        mpAnim2Sigh = new MediaPlayer();
                        mpAnim2Sigh.setVolume(volume, volume);
                        mpAnim2Sigh.setDataSource(inputAnim2Sigh.getFD());
                        inputAnim2Sigh.close();
                        mpAnim2Sigh.prepare();

                        FileInputStream inputAnim2Laugh = openFileInput("dzwiek4a.mp3");
                        mpAnim2Laugh = new MediaPlayer();
                        mpAnim2Laugh.setVolume(volume, volume);
                        mpAnim2Laugh.setDataSource(inputAnim2Laugh.getFD());
                        inputAnim2Laugh.close();
                        mpAnim2Laugh.prepare();

                        FileInputStream inputAnim2Roar = openFileInput("dzwiek5a.mp3");
                        mpAnim2Roar = new MediaPlayer();
                        mpAnim2Roar.setVolume(volume, volume);
                        mpAnim2Roar.setDataSource(inputAnim2Roar.getFD());
                        inputAnim2Roar.close();
                        mpAnim2Roar.prepare();


                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Loads the current frame; returns the load time in ms, or 0 when no frame is selected.
        private long prepareBitmap() throws IOException, OutOfMemoryError {
            // The start time is taken before the orientation check and decoding, so the returned
            // time covers the whole lookup and decode.
            long milisStart = Calendar.getInstance().getTimeInMillis();
            long milisEnd;
            long loadTime = 0;
            InputStream input = null;
            boolean noFrame = false;
            String frameImage = null;
            try {

                String prefix = "";

                // Landscape frames are stored under a "land-" prefix. For example, landscape with
                // the "first" background and a table entry of 7 opens "land-anim1_klatka7.jpg".
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    prefix = "land-";
                }

                // Any background value other than "first" or "second" leaves frameImage null, so
                // no frame is loaded and 0 is returned.
                if (selectedBackground.equalsIgnoreCase("first")) {
                    frameImage = String.format(Locale.getDefault(), prefix + "anim%d_klatka%s.jpg", 1, String.format("%d", Consts.frameAnimationFrames[currentAnimation][currentFrame]));
                }
                if (selectedBackground.equalsIgnoreCase("second")) {
                    frameImage = String.format(Locale.getDefault(), prefix + "anim%d_klatka%s.jpg", 2, String.format("%d", Consts.frameAnimationFrames[currentAnimation][currentFrame]));

                }
                if (frameImage != null && frameImage.length() > 0) {
                    input = openFileInput(frameImage);
                    // If decoding fails, decodeStream returns null, and drawPattern then skips
                    // drawing for that tick.
                    animationBitmap = BitmapFactory.decodeStream(input);
                } else {
                    noFrame = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!noFrame) {
                milisEnd = Calendar.getInstance().getTimeInMillis();
                loadTime = milisEnd - milisStart;
            }
            return loadTime;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            try {
                this.visible = visible;
                if (visible) {
                    handler.post(drawRunner);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FaceWallpaperService.this);
                    selectedBackground = prefs.getString("selected_background", "first");

                    volume = (float) (1 - Math.log(100 - prefs.getInt("volume", 50)) / Math.log(100));
                    if (selectedBackground.equalsIgnoreCase("first")) {
                        createPlayerFirstBackground();
                    } else {
                        createPlayerSecondBackground();
                    }
                } else {
                    handler.removeCallbacks(drawRunner);
                    freeResources();
                }
            } catch (Exception e) {

            }
        }

        /**
         * Releases and nulls every player of both backgrounds; nulling them lets the create
         * methods' all-null guards build them again later.
         */
        private void freeResources() {
            if (mpAnim1Smack != null) {
                mpAnim1Smack.release();
                mpAnim1Smack = null;
            }
            if (mpAnim1Fart != null) {
                mpAnim1Fart.release();
                mpAnim1Fart = null;
            }
            if (mpAnim1Sigh != null) {
                mpAnim1Sigh.release();
                mpAnim1Sigh = null;
            }
            if (mpAnim1Laugh != null) {
                mpAnim1Laugh.release();
                mpAnim1Laugh = null;
            }
            if (mpAnim1Roar != null) {
                mpAnim1Roar.release();
                mpAnim1Roar = null;
            }
            if (mpAnim2Smack != null) {
                mpAnim2Smack.release();
                mpAnim2Smack = null;
            }
            if (mpAnim2Fart != null) {
                mpAnim2Fart.release();
                mpAnim2Fart = null;
            }
            if (mpAnim2Sigh != null) {
                mpAnim2Sigh.release();
                mpAnim2Sigh = null;
            }
            if (mpAnim2Laugh != null) {
                mpAnim2Laugh.release();
                mpAnim2Laugh = null;
            }
            if (mpAnim2Roar != null) {
                mpAnim2Roar.release();
                mpAnim2Roar = null;
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            freeResources();
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            screenWidth = w;
            screenHeight = h;
            // The tap area is a fixed fraction of the surface. On 480x800 it runs from (32, 378)
            // to (420, 716).
            rectHead = new Rect((int) (0.068D * screenWidth), (int) (0.473D * screenHeight), (int) (0.876D * w), (int) (0.896D * h));
            super.onSurfaceChanged(holder, format, w, h);
        }

        private void draw() {
            if (filesOnDevice) {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas c = null;
                // Removes any pending tick first, so at most one drawRunner is queued at a time.
                handler.removeCallbacks(drawRunner);
                try {
                    c = holder.lockCanvas();
                    drawPattern(c);
                } finally {
                    if (c != null) {
                        // The canvas is posted only if it was locked; the finally block also runs
                        // when drawPattern throws.
                        holder.unlockCanvasAndPost(c);
                    }
                }
                if (this.visible) {
                    // drawPattern has already advanced currentFrame, so index currentFrame - 1 is
                    // the frame just shown, wrapping to the row's last entry when currentFrame is
                    // 0. After a wrap, currentAnimation is already 0, so animation 0's last time
                    // is used.
                    int maxFrames = Consts.frameAnimationTimes[currentAnimation].length - 1;
                    int frameT = Consts.frameAnimationTimes[currentAnimation][(currentFrame - 1 >= 0 ? currentFrame - 1 : maxFrames)];
                    handler.postDelayed(drawRunner, frameT);
                }
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // Only tap commands are handled; the x and y passed in are checked against rectHead.
            if (action.equals(WallpaperManager.COMMAND_TAP)) {
                proccessTapHead(x, y);
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        /**
         * Starts a sound animation only while the idle animation is showing, so taps during an
         * animation are ignored.
         */
        private void proccessTapHead(int x, int y) {
            if (filesOnDevice) {
                if (rectHead.contains(x, y) && currentAnimation == 0) {
                    // Players may have been released when the wallpaper was hidden; they are
                    // rebuilt here before one is started.
                    if (mpAnim1Smack == null && mpAnim1Fart == null && mpAnim1Sigh == null && mpAnim1Laugh == null && mpAnim1Roar == null && mpAnim2Smack == null && mpAnim2Fart == null && mpAnim2Sigh == null && mpAnim2Laugh == null && mpAnim2Roar == null) {
                        if (selectedBackground.equalsIgnoreCase("first")) {
                            createPlayerFirstBackground();
                        } else {
                            createPlayerSecondBackground();
                        }
                    }
                    // nextInt(5) + 1 picks 1..5 uniformly, and each value maps to one of the five
                    // players in the switches below.
                    currentAnimation = new Random().nextInt(5) + 1;
                    // Resetting the frame makes drawPattern step through the new animation's row
                    // from its start.
                    currentFrame = 0;
                    // A player that is still playing is not restarted, so repeated taps do not
                    // overlap the same sound.
                    if (selectedBackground.equalsIgnoreCase("first")) {
                        switch (currentAnimation) {
                            case 1:
                                if (!mpAnim1Smack.isPlaying()) {
                                    mpAnim1Smack.start();
                                }
                                break;
                            case 2:
                                if (!mpAnim1Fart.isPlaying()) {
                                    mpAnim1Fart.start();
                                }
                                break;
                            case 3:
                                if (!mpAnim1Sigh.isPlaying()) {
                                    mpAnim1Sigh.start();
                                }
                                break;
                            case 4:
                                if (!mpAnim1Laugh.isPlaying()) {
                                    mpAnim1Laugh.start();
                                }
                                break;
                            case 5:
                                if (!mpAnim1Roar.isPlaying()) {
                                    mpAnim1Roar.start();
                                }
                                break;
                        }
                    }
                    if (selectedBackground.equalsIgnoreCase("second")) {
                        switch (currentAnimation) {
                            case 1:
                                if (!mpAnim2Smack.isPlaying()) {
                                    mpAnim2Smack.start();
                                }
                                break;
                            case 2:
                                if (!mpAnim2Fart.isPlaying()) {
                                    mpAnim2Fart.start();
                                }
                                break;
                            case 3:
                                if (!mpAnim2Sigh.isPlaying()) {
                                    mpAnim2Sigh.start();
                                }
                                break;
                            case 4:
                                if (!mpAnim2Laugh.isPlaying()) {
                                    mpAnim2Laugh.start();
                                }
                                break;
                            case 5:
                                if (!mpAnim2Roar.isPlaying()) {
                                    mpAnim2Roar.start();
                                }
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Draws the download screen: the percentage in 100 px text with its top at a quarter of
         * the height, and the message in 20 px text with its bottom at half height. On 480x800
         * both are centred at x = 240, with the top at 200 and the bottom at 400.
         */
        private void drawProgress(Object info, Integer progress) {

            SurfaceHolder sh = getSurfaceHolder();

            if (sh != null) {
                Canvas c = null;
                // Cancels any animation tick so it cannot draw over the progress screen.
                handler.removeCallbacks(drawRunner);

                try {
                    c = sh.lockCanvas();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    // Clears the whole surface to transparent before drawing the text.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    String infoMessage = info.toString();

                    paint.setTextSize(100f);
                    drawHvAlignedText(c, screenWidth / 2, screenHeight / 4, progress + "%", paint, Paint.Align.CENTER, TextVertAlign.Top);
                    paint.setTextSize(20f);
                    drawHvAlignedText(c, screenWidth / 2, screenHeight / 2, infoMessage, paint, Paint.Align.CENTER, TextVertAlign.Bottom);

                } finally {
                    if (c != null) {
                        sh.unlockCanvasAndPost(c);
                    }

                }
            }
        }

        /**
         * Advances the frame first, then draws the bitmap loaded on the previous tick, then loads
         * the bitmap for the new index. After the last frame of any animation, both the frame and
         * the animation return to 0, which is the idle loop.
         */
        private void drawPattern(Canvas canvas) {
            int maxFrames = Consts.frameAnimationTimes[currentAnimation].length - 1;
            if (currentFrame < maxFrames) {
                currentFrame++;
            } else {
                currentFrame = 0;
                currentAnimation = 0;
            }
            // The frame is scaled to fill the whole surface, ignoring its aspect ratio.
            Rect dest = new Rect(0, 0, screenWidth, screenHeight);
            if (animationBitmap != null) {
                canvas.drawBitmap(animationBitmap, null, dest, null);
            }
            try {
                prepareBitmap();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * getTextBounds measures relative to the baseline, where top is negative. For Top with y = 200
     * and r.top = -70, the baseline goes to 270, so the text's top edge sits at 200. Bottom
     * subtracts r.bottom so the lowest pixel sits at y.
     */
    private static void drawHvAlignedText(final Canvas c, final float x, final float y, final String text, final Paint paint, final Paint.Align align, TextVertAlign vertAlign) {

        // The horizontal alignment is set on the shared paint and stays in effect for later
        // drawText calls with it.
        paint.setTextAlign(align);
        final Rect r = new Rect();
        float textY = y;

        paint.getTextBounds(text, 0, text.length(), r);

        switch (vertAlign) {
            case Top:
                textY = y - r.top;
                break;
            case Middle:
                textY = y - r.top - (r.height() / 2);
                break;
            case Bottom:
                textY = y - (r.height() + r.top);
                break;
            default:
                break;
        }

        c.drawText(text, x, textY, paint);
    }

    /**
     * On success, the finished screen is drawn and filesOnDevice is set, then
     * onVisibilityChanged(true) starts the draw loop and creates the players. On failure, the
     * problem message is drawn with 999 as the percentage figure and shown as a toast.
     */
    public void downloadFinished(Boolean result) {
        if (result) {
            _engine.drawProgress(getString(R.string.file_download_finished), 100);
            _engine.filesOnDevice = true;
            _engine.onVisibilityChanged(true);
        } else {
            _engine.drawProgress(getString(R.string.file_download_problem), 999);
            Toast.makeText(getApplicationContext(), getString(R.string.file_download_problem), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only shows the message; the engine's state is unchanged.
     */
    public void downloadError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the pending screen with the latest percentage on every report.
     */
    public void downloadProgress(Integer progress) {
        _engine.drawProgress(getString(R.string.file_download_pending), progress);
    }

}
