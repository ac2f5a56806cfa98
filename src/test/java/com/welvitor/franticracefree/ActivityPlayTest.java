/*
 * Drives ActivityPlay under Robolectric and checks what its activity and renderer pass on, mostly
 * by reading the lines the engine writes to DG.log in the files directory. The areas covered are
 * launch and data unpacking, permission answers, surface setup, frame pacing, touches, keys,
 * lifecycle, music, dialogs, links, HTTP queries and exit. Each test starts with launch(), which
 * keeps the controller so later steps can drive pause, resume, stop and destroy. Work posted to
 * the main looper only runs when idle() or waitUntil() drains it, so the checks that follow such
 * calls drain first.
 */
package com.welvitor.franticracefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest {
    /**
     * Kept so a test can move the same activity through pause, resume, stop and destroy after
     * setup.
     */
    private ActivityController<ActivityPlay> controller;
    private ActivityPlay activity;

    /** A GL10 that does nothing: GL never draws here. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    @After
    public void endProcess() {
        // The program kills its process in onDestroy; one JVM runs all tests, so its static player goes too.
        ActivityPlay.m_MusicPlayer = null;
    }

    private void launch() {
        // setup() runs the activity up to resumed and visible; a second call replaces both fields
        // with a fresh activity that shares the same files directory.
        controller = Robolectric.buildActivity(ActivityPlay.class).setup();
        activity = controller.get();
    }

    /** What reached the engine stand-in: its DG.log, one call a line. */
    private String log() {
        File file = new File(activity.getFilesDir(), "DG.log");
        try {
            // An empty string stands for "nothing logged yet" when the engine has not created the
            // file.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the background work that posts to it is done. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep allow about five seconds, and each round drains the looper
        // so results posted from background threads are delivered; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MyRenderer renderer() {
        // Read by reflection, as the activity exposes no accessor for its renderer.
        return ReflectionHelpers.getField(activity, "myRenderer");
    }

    private int count(String line) {
        // The argument is a regex anchored to one whole log line in multiline mode, so
        // count("AndroidLoop") counts exact lines while count("AndroidInit .*") matches any
        // arguments.
        return (int) Pattern.compile("(?m)^" + line + "$").matcher(log()).results().count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, so four values give two pointers; an odd trailing value is dropped
        // by the integer division.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 7 and 9 differ from the indexes 0 and 1, so log lines ending in 7 and 9 prove
            // the pointer id, not its index, reaches the engine.
            properties[i].id = 7 + 2 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta state, button state, device id, edge flags, source and flags are all zero, and both
        // precisions are 1.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The engine starts a track that the player knows to last that long. */
    private MediaPlayer playTrack(int milliseconds) {
        // The file need not exist: the shadow player answers from the media info registered for
        // this path.
        String track = new File(activity.getFilesDir(), "track.ogg").getPath();
        // A preparation delay of 0 lets the shadow prepare at once, and playback completes after
        // the given milliseconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        renderer().PlayMusic(track);
        idle();
        return ActivityPlay.m_MusicPlayer;
    }

    private boolean glViewAdded() {
        return ((RelativeLayout) activity.findViewById(R.id.mainLayout)).getChildAt(0) == ActivityPlay.mGLView;
    }

    @Test
    public void launchShowsSplashUnpacksDataAndAddsTheGlView() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressRound).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // Unpacking runs off the main thread, so the test waits until the GL view becomes the
        // layout's first child.
        waitUntil(this::glViewAdded);
        assertEquals("1\n", new String(Files.readAllBytes(new File(activity.pathToDatas, "DATAS/version.txt").toPath())));
        String log = log();
        // The first engine call must be the path call: the data directory with DATAS/ appended,
        // then the files directory with a trailing slash.
        assertTrue(log, log.startsWith("AndroidSetPath " + activity.pathToDatas + "/DATAS/ " + activity.getFilesDir() + "/\n"));
        assertTrue(log, log.contains("BackFromJava -650000\n"));
    }

    @Test
    public void belowApi23TheStoragePermissionIsAskedAndItsAnswerUnpacksOrTearsDown() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked only around launch; the finally restores it so no later code in this
        // JVM sees 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ActivityPlay.PERMISSION_STORAGE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A short sleep plus a drain give any unpacking begun without the permission time to show;
        // neither the data nor the GL view may appear.
        Thread.sleep(100);
        idle();
        assertFalse(new File(activity.pathToDatas).exists());
        assertFalse(glViewAdded());

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(ActivityPlay.PERMISSION_STORAGE, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(this::glViewAdded);
        assertTrue(new File(activity.pathToDatas, "DATAS/version.txt").exists());
        assertEquals(0, count("AndroidUninit"));

        // A later denial must reach the engine as exactly one AndroidUninit, where the grant above
        // produced none.
        activity.onRequestPermissionsResult(ActivityPlay.PERMISSION_STORAGE, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, count("AndroidUninit"));
    }

    @Test
    public void everyLaunchRewritesTheUnpackedData() throws Exception {
        launch();
        waitUntil(this::glViewAdded);
        File version = new File(activity.pathToDatas, "DATAS/version.txt");
        // Overwriting the version file before relaunching shows that unpacking writes it again
        // rather than keeping what is already there.
        Files.write(version.toPath(), "old".getBytes());
        launch();
        waitUntil(this::glViewAdded);
        assertEquals("1\n", new String(Files.readAllBytes(version.toPath())));
    }

    @Test
    public void surfaceChangeInitialisesTheEngineOnceAndHidesTheSplash() {
        launch();
        MyRenderer renderer = renderer();
        // A surface created before any surface change must not reload textures.
        renderer.onSurfaceCreated(GL, null);
        assertEquals(0, count("AndroidReLoadAllTextures"));

        renderer.onSurfaceChanged(GL, 800, 480);
        idle();
        String country = activity.getResources().getConfiguration().locale.getCountry();
        // The configuration locale's country is placed between the size and the user name on the
        // init line.
        assertTrue(log(), log().contains("AndroidOnSurfaceChanged 800 480\nAndroidInit 800 480 " + country + " UserName\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressRound).getVisibility());

        // A later size change is passed on but must not initialise the engine again.
        renderer.onSurfaceChanged(GL, 480, 800);
        assertEquals(1, count("AndroidOnSurfaceChanged 480 800"));
        assertEquals(1, count("AndroidInit .*"));
        // A surface recreated after init reloads textures once.
        renderer.onSurfaceCreated(GL, null);
        assertEquals(1, count("AndroidReLoadAllTextures"));

        activity.getResources().getConfiguration().locale = new Locale("fr");
        // A fresh renderer initialises again; in the pattern, {4} repeats the single space before
        // it, so the line needs exactly four spaces between 240 and UserName.
        new MyRenderer(activity).onSurfaceChanged(GL, 320, 240);
        assertEquals(1, count("AndroidInit 320 240 {4}UserName"));
    }

    @Test
    public void framesLoopAtAbout30ASecondUnlessPausedUntilATouch() {
        launch();
        MyRenderer renderer = renderer();
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) renderer.onDrawFrame(GL);
        // Three frames at 30 a second would take about 100 ms; the 60 ms bound only proves each
        // frame waits rather than returning at once.
        assertTrue(System.nanoTime() - start >= 60_000_000L);
        assertEquals(3, count("AndroidLoop"));

        // After PauseRender a frame skips AndroidLoop until a touch on the GL view resumes it.
        MyRenderer.PauseRender();
        renderer.onDrawFrame(GL);
        assertEquals(3, count("AndroidLoop"));
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        renderer.onDrawFrame(GL);
        assertEquals(4, count("AndroidLoop"));
    }

    @Test
    public void touchesReachTheEngineByPointer() {
        launch();
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so the
        // pointer-down and pointer-up calls below concern the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        // A move reports every pointer in id order, while each pointer-up or up reports only the
        // pointer it names.
        assertTrue(log(), log().endsWith("AndroidLButtonDown 10 20 7\nAndroidLButtonDown 30 40 9\n"
                + "AndroidMove 11 21 7\nAndroidMove 31 41 9\nAndroidLButtonUp 31 41 9\nAndroidLButtonUp 11 21 7\n"));
    }

    @Test
    public void backKeyGoesToTheEngineUnconsumedAndOtherKeysToTheActivity() {
        launch();
        // False means the back key is left unconsumed even though both its down and up are logged
        // for the engine.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(log(), log().endsWith("AndroidGameKeyDown 20\nAndroidGameKeyUp 20\n"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Only the back key produced engine key lines; the A key added none.
        assertEquals(1, count("AndroidGameKeyDown.*"));
        assertEquals(1, count("AndroidGameKeyUp.*"));
    }

    @Test
    public void lifecycleReachesTheEngineAndPausesTheMusic() {
        launch();
        // A 60 second track keeps playing through every step up to the stop below.
        MediaPlayer player = playTrack(60000);

        controller.pause();
        assertTrue(log(), log().endsWith("BackFromJava -500000\nAndroidPauseAllWav\n"));
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(log(), log().endsWith("AndroidResumeAllWav\nBackFromJava -550000\n"));
        assertTrue(player.isPlaying());

        // With the flags cleared, regaining focus must hide the navigation bar again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        controller.pause();
        renderer().StopMusic();
        idle();
        // ASSERT makes any call on the stopped player that its state forbids fail the test, so
        // resume must leave a stopped player alone.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.resume();
        assertTrue(log(), log().endsWith("AndroidResumeAllWav\nBackFromJava -550000\n"));
        playTrack(1000);
        // One second of looper time plays the 1000 ms track to its end; a pause and resume must
        // not restart it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.pause().resume();
        assertFalse(player.isPlaying());

        controller.pause().stop();
        assertTrue(log(), log().endsWith("BackFromJava -600000\n"));
        controller.destroy();
        // Destroying the activity must release the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(log(), log().endsWith("AndroidUninit\n"));
    }

    @Test
    public void musicPlaysSetsVolumeStopsAndReportsTheTrackEnd() {
        launch();
        MediaPlayer player = playTrack(1000);
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource(new File(activity.getFilesDir(), "track.ogg").getPath()), shadow.getDataSource());
        assertTrue(player.isPlaying());
        renderer().SetMusicVolume(0.25f);
        idle();
        assertEquals(0.25f, shadow.getLeftVolume(), 0);
        // After the 1000 ms track completes, the end is reported to the engine as -601.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(log(), log().endsWith("BackFromJava -601\n"));

        playTrack(1000);
        renderer().StopMusic();
        idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadow.getState());

        String broken = new File(activity.getFilesDir(), "broken.ogg").getPath();
        // Setting this path as the data source throws, so PlayMusic takes its failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("cannot open"));
        // Under ASSERT, the failure path must not call the player in a state that forbids the
        // call, and nothing may be playing afterwards.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        renderer().PlayMusic(broken);
        idle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void engineDialogShowsTitleAndMessageAndOnlyOkClosesIt() {
        launch();
        renderer().ShowDialog("Race over", "You won");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Race over", shadowOf(dialog).getTitle().toString());
        assertEquals("You won", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so back or an outside touch cannot close it, leaving the
        // OK button as the only way to close it.
        assertFalse(((ShadowDialog) Shadow.extract(dialog)).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openUrlStartsAViewIntent() {
        launch();
        renderer().OpenURL("http://127.0.0.1/scores");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/scores"), intent.getData());
    }

    @Test
    public void httpQueryHandsTheFirstLineAsANumberOrMinus404() throws Exception {
        // Port 0 lets the system pick a free port, read back below from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /number has a numeric first line; any other path answers with text, which must
            // reach the engine as -404.
            byte[] body = (exchange.getRequestURI().getPath().equals("/number") ? "42\nrest\n" : "none\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Binding a free port and closing it at once leaves a port with no listener, so the third
        // query fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        try {
            launch();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            renderer().StartURL(base + "/number", 5);
            // Each query runs in the background, and waitUntil drains the looper until the result
            // line appears.
            waitUntil(() -> count("BackFromJava 42") == 1);
            renderer().StartURL(base + "/text", 5);
            waitUntil(() -> count("BackFromJava -404") == 1);
            renderer().StartURL("http://127.0.0.1:" + closedPort + "/", 5);
            waitUntil(() -> count("BackFromJava -404") == 2);
        } finally {
            // Stopped in a finally so the server never outlives a failing test.
            server.stop(0);
        }
    }

    @Test
    public void exitMovesTheTaskBackWithoutFinishing() {
        launch();
        renderer().Exit();
        idle();
        // Exit sends the task to the background while the activity keeps running.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
