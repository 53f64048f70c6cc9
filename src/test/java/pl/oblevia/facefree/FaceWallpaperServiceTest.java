/*
 * Tests the live wallpaper service end to end under Robolectric, using a loopback HTTP server for
 * downloads, a recording canvas for drawing and shadowed media players for sound. Each test
 * creates the service and stores the chosen background in the default shared preferences. It then
 * builds an engine whose surface draws into SurfaceCanvas and reports surface size, visibility and
 * taps to it. AsyncTask background work waits on a paused executor until the test runs it, and
 * main-thread time is advanced with idleFor. Drawn bitmaps and started players are mapped back to
 * placeholder file names by size, centre pixel or file bytes.
 */
package pl.oblevia.facefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import imageserver.ImageServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the wallpaper as the Android host does: creates the service and its engine, hands the
 * engine a surface, then reports surface, visibility and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceWallpaperServiceTest
{
	/**
	 * The 480x800 placeholders serve three roles: download source, pre-filled app storage, and the
	 * reference for telling frames and sounds apart.
	 */
	private static final File PLACEHOLDERS = new File(ImageServer.FILES, "480x800");
	/**
	 * Frame numbers of animation 0, the loop shown when nothing is tapped. Frame file names are
	 * built as anim1_klatka plus one of these numbers.
	 */
	private static final int[] IDLE_FRAMES = Consts.frameAnimationFrames[0];

	/**
	 * The canvas of the engine's surface: it keeps the texts and bitmaps drawn on it, and marks a
	 * text drawn off the main thread.
	 */
	private static class SurfaceCanvas extends Canvas
	{
		final List<String> texts = new ArrayList<String>();
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		@Override
		public void drawText(String text, float x, float y, Paint paint)
		{
			// A text drawn from a worker thread gets a prefix, so any equality check on texts
			// fails unless progress is drawn on the main thread.
			texts.add(Looper.getMainLooper().isCurrentThread() ? text : "off the main thread: " + text);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
		{
			// Only the bitmap is kept and the rects are ignored, so frames are later told apart by
			// their own size and centre pixel.
			bitmaps.add(bitmap);
		}
	}

	private final SurfaceCanvas canvas = new SurfaceCanvas();
	/**
	 * Filled by the create listener in setUp, in creation order. It is never cleared, so released
	 * players stay listed in the END state.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Holds queued AsyncTask background work until runAll is called.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Maps each placeholder frame's look() key to its file name; drawnFrames builds it on first
	 * use.
	 */
	private final Map<String, String> framesByLook = new HashMap<String, String>();
	private FaceWallpaperService service;
	private WallpaperService.Engine engine;

	@Before
	public void setUp()
	{
		// Sends AsyncTask background work to the paused executor, so a download runs only when a
		// test calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Every data source reports a 300 ms duration and no preparation delay, so players can be
		// prepared and started without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A player's data source is named after the placeholder sound that its file holds.
		DataSource.setFileDescriptorTransform((fd, offset) -> placeholderHolding(fd));
	}

	/**
	 * Reads all bytes behind the descriptor and returns the first placeholder name whose file has
	 * identical bytes, or "unknown" if none matches. An IOException becomes an AssertionError, so
	 * the transform lambda throws no checked exception.
	 */
	private static String placeholderHolding(FileDescriptor fd)
	{
		try
		{
			byte[] content = new FileInputStream(fd).readAllBytes();
			for (String name : PLACEHOLDERS.list())
			{
				if (Arrays.equals(content, Files.readAllBytes(new File(PLACEHOLDERS, name).toPath())))
				{
					return name;
				}
			}
			return "unknown";
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	private void createService(String background)
	{
		service = Robolectric.setupService(FaceWallpaperService.class);
		// commit() writes synchronously, so the value is stored before any engine is created.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putString("selected_background", background).commit();
	}

	/** Starts the wallpaper with its files already in app storage and shows it. */
	private void showWithFiles(String background, int width, int height) throws IOException
	{
		createService(background);
		// Copies every name in Consts.filesToDownload into the service's files directory, so the
		// engine has its files from the start. The idle-loop test then expects no progress text at
		// all.
		for (String name : Consts.filesToDownload)
		{
			Files.copy(new File(PLACEHOLDERS, name).toPath(), new File(service.getFilesDir(), name).toPath());
		}
		startEngine(width, height);
		engine.onVisibilityChanged(true);
	}

	/** Starts the wallpaper with empty app storage and lets its download run to the end. */
	private void startAndDownload()
	{
		createService("first");
		startEngine(480, 800);
		// The first idle lets the engine start its download task, and runAll then executes the
		// background part. The last idle delivers the progress and result callbacks that were
		// posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a first-start download from url run, then checks that it failed and kept no file. */
	private void assertDownloadFailsKeepingNoFile(String url)
	{
		// Consts.imagesUrl is static, so every downloading test sets it before the engine starts.
		Consts.imagesUrl = url;
		startAndDownload();
		assertEquals(service.getString(R.string.file_download_problem), ShadowToast.getTextOfLatestToast());
		// An empty files directory shows that a partly written file is not left behind on failure.
		assertEquals(0, service.getFilesDir().list().length);
	}

	private void startEngine(int width, int height)
	{
		engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// Replaces the canvas inside the shadow surface with the recording one, so whatever the
		// engine draws lands in SurfaceCanvas.
		ReflectionHelpers.setField(Shadow.extract(holder.getSurface()), "canvas", canvas);
		// Sets the engine's private drawing flag directly, since no wallpaper host attaches the
		// engine here.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// Surface size is reported before onCreate, so the dimensions are already known when the
		// engine's creation runs.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onCreate(holder);
	}

	private static void idleFor(long millis)
	{
		// Advances the main looper clock by millis, running every task that falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Names of the placeholder frames drawn so far, told by their size and centre colour. */
	private List<String> drawnFrames()
	{
		// Builds the cache only once, from the .jpg placeholders, keyed by the same look() used
		// for drawn bitmaps.
		if (framesByLook.isEmpty())
		{
			for (String name : PLACEHOLDERS.list())
			{
				if (name.endsWith(".jpg"))
				{
					framesByLook.put(look(BitmapFactory.decodeFile(new File(PLACEHOLDERS, name).getPath())), name);
				}
			}
		}
		List<String> names = new ArrayList<String>();
		for (Bitmap bitmap : canvas.bitmaps)
		{
			// A drawn bitmap whose look matches no placeholder adds null at its place in the list.
			names.add(framesByLook.get(look(bitmap)));
		}
		return names;
	}

	private static String look(Bitmap bitmap)
	{
		// The key is width, height and the centre pixel's colour as an int. For example,
		// 480x800#-16777216 is a 480 by 800 frame with an opaque black centre.
		return bitmap.getWidth() + "x" + bitmap.getHeight() + "#" + bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private String lastFrame()
	{
		List<String> frames = drawnFrames();
		// Throws if nothing has been drawn yet.
		return frames.get(frames.size() - 1);
	}

	private List<String> playing()
	{
		List<String> sounds = new ArrayList<String>();
		for (ShadowMediaPlayer player : players)
		{
			if (player.getState() == ShadowMediaPlayer.State.STARTED)
			{
				for (String name : PLACEHOLDERS.list())
				{
					// Compares against a data source built from each placeholder name, which
					// matches because the descriptor transform in setUp names sources after the
					// placeholder whose bytes they hold.
					if (DataSource.toDataSource(name).equals(player.getDataSource()))
					{
						sounds.add(name);
					}
				}
			}
		}
		return sounds;
	}

	private long livePlayers()
	{
		// Released players reach END; every other state counts as live, including idle or prepared
		// players.
		return players.stream().filter(player -> player.getState() != ShadowMediaPlayer.State.END).count();
	}

	private void tap(int x, int y)
	{
		// Sends a tap at x, y with z 0, no extras and no result requested, as the host does for a
		// touch on the wallpaper.
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
	}

	@Test
	public void firstStartDownloadsTheFilesShowingProgressThenAnimates() throws IOException
	{
		// Serves the placeholder tree, and the server is stopped in finally even if the download
		// fails.
		ImageServer server = new ImageServer(ImageServer.FILES);
		Consts.imagesUrl = server.url();
		try
		{
			startAndDownload();
		}
		finally
		{
			server.stop();
		}

		for (String name : Consts.filesToDownload)
		{
			assertTrue(name, Arrays.equals(Files.readAllBytes(new File(PLACEHOLDERS, name).toPath()),
					Files.readAllBytes(new File(service.getFilesDir(), name).toPath())));
		}
		String pending = service.getString(R.string.file_download_pending);
		List<String> expected = new ArrayList<String>(Arrays.asList("0%", pending));
		// Expects one step per downloaded file, computed with integer division: file 37 gives
		// 3700/74 = 50%. Each step is followed by the pending text, so 74 files are expected, and
		// "100%" appears both for file 74 and for the final step.
		for (int file = 1; file <= 74; file++)
		{
			expected.addAll(Arrays.asList(100 * file / 74 + "%", pending));
		}
		expected.addAll(Arrays.asList("100%", service.getString(R.string.file_download_finished)));
		assertEquals(expected, canvas.texts);

		// Once the first idle frame's time has passed, exactly that frame has been drawn.
		idleFor(Consts.frameAnimationTimes[0][0]);
		assertEquals(Arrays.asList("anim1_klatka" + IDLE_FRAMES[0] + ".jpg"), drawnFrames());
	}

	@Test
	public void failedDownloadShowsTheProblemScreenAndAToast() throws IOException
	{
		ImageServer server = new ImageServer(ImageServer.FILES);
		Consts.imagesUrl = server.url();
		// Stopping the server before the download leaves nothing listening at the URL, so the
		// first request fails.
		server.stop();
		startAndDownload();

		String problem = service.getString(R.string.file_download_problem);
		// After a failure, the last two texts must be 999% followed by the problem message.
		assertEquals(Arrays.asList("999%", problem), canvas.texts.subList(canvas.texts.size() - 2, canvas.texts.size()));
		assertEquals(problem, ShadowToast.getTextOfLatestToast());
		idleFor(1000);
		// After a failure, no frame is drawn even a second later.
		assertTrue(canvas.bitmaps.isEmpty());
	}

	@Test
	public void filesMissingOnTheServerFailTheDownload() throws IOException
	{
		// An empty temporary root makes every request answer 404.
		ImageServer server = new ImageServer(Files.createTempDirectory("empty").toFile());
		try
		{
			assertDownloadFailsKeepingNoFile(server.url());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void aFileCutShortFailsTheDownloadAndIsNotKept() throws IOException
	{
		// Announces more bytes than it sends, as when the connection drops mid-file.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Announces 4096 bytes but writes only 1024 before closing, so the client meets end of
			// stream early.
			exchange.sendResponseHeaders(200, 4096);
			exchange.getResponseBody().write(new byte[1024]);
			exchange.close();
		});
		server.start();
		try
		{
			assertDownloadFailsKeepingNoFile("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void idleLoopDrawsEachFrameForItsTime() throws IOException
	{
		showWithFiles("first", 480, 800);
		// Runs the tasks due now, which draws the first idle frame.
		shadowOf(Looper.getMainLooper()).idle();

		int[] times = Consts.frameAnimationTimes[0];
		for (int frame = 0; frame < IDLE_FRAMES.length; frame++)
		{
			assertEquals(frame + 1, canvas.bitmaps.size());
			assertEquals("anim1_klatka" + IDLE_FRAMES[frame] + ".jpg", lastFrame());
			// One millisecond before the frame's time, nothing new is drawn; the last millisecond
			// brings the next frame. For example, a 100 ms frame shown at t is followed by its
			// successor at t+100.
			idleFor(times[frame] - 1);
			assertEquals(frame + 1, canvas.bitmaps.size());
			idleFor(1);
		}
		// After the whole loop it wraps back to the first idle frame.
		assertEquals("anim1_klatka" + IDLE_FRAMES[0] + ".jpg", lastFrame());
		// No text means no download progress was drawn, since all files were already present.
		assertTrue(canvas.texts.isEmpty());
	}

	@Test
	public void secondBackgroundInLandscapeUsesItsOwnFrames() throws IOException
	{
		// The landscape qualifier is paired with an 800x480 surface below.
		RuntimeEnvironment.setQualifiers("land");
		showWithFiles("second", 800, 480);
		idleFor(1000);

		List<String> expected = new ArrayList<String>();
		for (int frame = 0; frame < canvas.bitmaps.size(); frame++)
		{
			// Indexing IDLE_FRAMES by the drawn count needs the loop not to wrap within that
			// second.
			expected.add("land-anim2_klatka" + IDLE_FRAMES[frame] + ".jpg");
		}
		// At least two frames must be drawn, so their order is really checked.
		assertTrue(expected.size() > 1);
		assertEquals(expected, drawnFrames());
	}

	@Test
	public void tapOnTheHeadPlaysOneAnimationWithItsSoundThenIdles() throws IOException
	{
		showWithFiles("first", 480, 800);
		// After 50 ms, the first idle frame is drawn and the five sound players exist.
		idleFor(50);

		// On a 480x800 surface, (240, 550) lies on the head.
		tap(240, 550);
		List<String> sounds = playing();
		assertEquals(1, sounds.size());
		// The digit right after the dzwiek prefix gives the animation number; a name starting
		// dzwiek3 gives animation 3.
		int animation = sounds.get(0).charAt("dzwiek".length()) - '0';
		int drawn = canvas.bitmaps.size();
		idleFor(5000);

		// The idle frame already loaded shows once more, then the tap animation, then the idle loop.
		int[] frames = Consts.frameAnimationFrames[animation];
		List<String> expected = new ArrayList<String>();
		for (int frame = 1; frame < frames.length; frame++)
		{
			expected.add("anim1_klatka" + frames[frame] + ".jpg");
		}
		expected.add("anim1_klatka" + IDLE_FRAMES[0] + ".jpg");
		// The tap animation's frame 0 is left out, and the sublist starts one past the frames
		// drawn before the tap, which skips the idle frame shown once more.
		assertEquals(expected, drawnFrames().subList(drawn + 1, drawn + 1 + expected.size()));
	}

	@Test
	public void tapOutsideTheHeadOrDuringAnAnimationChangesNothing() throws IOException
	{
		showWithFiles("second", 480, 800);
		idleFor(50);

		// A tap above the head and a tap at the left edge at head height must both start no sound.
		tap(240, 100);
		tap(10, 550);
		assertEquals(Arrays.asList(), playing());

		tap(240, 550);
		List<String> sounds = playing();
		assertTrue(sounds.get(0), sounds.get(0).matches("dzwiek[1-5]a\\.mp3"));
		tap(240, 550);
		// A second tap while the animation plays starts nothing new.
		assertEquals(sounds, playing());
	}

	@Test
	public void tapAfterTheSurfaceIsDestroyedPlaysTheSecondBackgroundsSound() throws IOException
	{
		showWithFiles("second", 480, 800);
		idleFor(50);
		// Even with the surface destroyed, a tap still plays a sound of the second background.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());

		tap(240, 550);
		List<String> sounds = playing();
		assertTrue(sounds.toString(), sounds.size() == 1 && sounds.get(0).matches("dzwiek[1-5]a\\.mp3"));
	}

	@Test
	public void hiddenOrDestroyedStopsAndReleasesThenShownReadsTheSettingsAgain() throws IOException
	{
		showWithFiles("first", 480, 800);
		idleFor(50);
		// Showing the wallpaper keeps five players alive, one per tap animation sound.
		assertEquals(5, livePlayers());

		engine.onVisibilityChanged(false);
		int drawn = canvas.bitmaps.size();
		idleFor(5000);
		// While hidden, no further frames are drawn and every player is released.
		assertEquals(drawn, canvas.bitmaps.size());
		assertEquals(0, livePlayers());

		PreferenceManager.getDefaultSharedPreferences(service).edit()
				.putString("selected_background", "second").putInt("volume", 99).commit();
		engine.onVisibilityChanged(true);
		idleFor(1000);
		assertEquals(5, livePlayers());
		// The first five players are the released ones and stay in the list, so the new ones are
		// at indices 5 to 9.
		for (ShadowMediaPlayer player : players.subList(5, 10))
		{
			assertEquals(1.0f, player.getLeftVolume(), 0.001f);
		}
		assertTrue(lastFrame(), lastFrame().startsWith("anim2_"));
		tap(240, 550);
		assertTrue(playing().get(0).endsWith("a.mp3"));

		// Destroying the surface also stops drawing and releases every player.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		drawn = canvas.bitmaps.size();
		idleFor(5000);
		assertEquals(drawn, canvas.bitmaps.size());
		assertEquals(0, livePlayers());
	}
}
