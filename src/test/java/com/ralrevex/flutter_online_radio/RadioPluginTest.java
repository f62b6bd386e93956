/*
 * Drives the radio plugin through ExampleApp, as a Flutter app would, against a local HTTP server
 * that streams an endless WAV tone with one ICY title block. Each test resets the service's static
 * state, builds a fresh app and starts the server; helpers call channel methods, step simulated
 * time until a condition holds, and read the posted notification. Album tests write short WAV
 * tracks into a temporary folder laid out as audio/album1/, so the service finds a local copy or
 * falls back to an asset URL. Tests then check the player, the notification, getStatus replies and
 * the calls that reach Dart.
 */
package com.ralrevex.flutter_online_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.ralrevex.example.ExampleApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The radio commands, called on the "flutter_online_radio" channel as a Flutter app calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioPluginTest {
    /**
     * The channel name the radio plugin registers on the example messenger.
     */
    private static final String CHANNEL = "flutter_online_radio";
    /** The colour of the example's station image, assets/images/station.png. */
    private static final int STATION_ART = 0xFFC8283C;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new app per test; it prints to a null stream, so only its replies and recorded Dart calls
     * are checked.
     */
    private ExampleApp app;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        // The service keeps its player and state in static fields, which building a new ExampleApp
        // does not touch, so they are reset here before each test.
        RadioPlayerService.player = null;
        RadioPlayerService.methodChannel = null;
        RadioPlayerService.playingRadio = false;
        RadioPlayerService.currentAlbum = null;
        RadioPlayerService.currentIndex = 0;
        RadioPlayerService.metadataTitle = "";
        RadioPlayerService.statusText = "";
        app = new ExampleApp(new PrintStream(OutputStream.nullOutputStream()));
        // Port 0 lets the system pick a free port; tests build stream URLs from getLocalPort.
        server = new ServerSocket(0);
        Thread thread = new Thread(this::serveRadio);
        // A daemon thread, so the endless serving loop cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void tearDown() throws IOException {
        // Releasing the player ends its playback thread before the next test resets the statics.
        if (RadioPlayerService.player != null) {
            RadioPlayerService.player.release();
        }
        // Closing the socket makes accept throw, and serveRadio then returns because the server is
        // closed.
        server.close();
    }

    /** A radio stream: WAV audio without end, and an ICY title in the first metadata block. */
    private void serveRadio() {
        // Serves one client at a time, for as long as the server socket is open.
        while (true) {
            try (Socket socket = server.accept()) {
                // The request is read once and its contents are ignored; every path gets the same
                // stream.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // With icy-metaint 1600, a client expects one metadata block after every 1600
                // audio bytes, which is why the audio is written in 1600-byte chunks.
                out.write("HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\nicy-metaint: 1600\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // The ICY block has a length byte counting 16-byte units, then the text: 2 means
                // 32 bytes of text, which is enough for the 27-byte title, and the zeros after it
                // pad the rest.
                byte[] meta = new byte[33];
                meta[0] = 2;
                byte[] title = "StreamTitle='Evening Raga';".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(title, 0, meta, 1, title.length);
                byte[] audio = wav(1, 48000);
                // A stream has no end: the longest length a WAV header holds.
                ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -9);
                byte[] chunk = new byte[1600];
                for (long p = 0; ; p += chunk.length) {
                    for (int k = 0; k < chunk.length; k++) {
                        // The 44 header bytes go out once, then the 96000 sample bytes repeat:
                        // stream byte 44 + 96000 maps back to audio[44], so the tone loops without
                        // a second header.
                        chunk[k] = audio[p + k < 44 ? (int) (p + k) : 44 + (int) ((p + k - 44) % 96000)];
                    }
                    out.write(chunk);
                    // Writes 33 bytes the first time (2 * 16 + 1); once the length byte is
                    // cleared, each later block is a single zero byte, meaning no new metadata.
                    out.write(meta, 0, meta[0] * 16 + 1);
                    meta[0] = 0;
                }
            } catch (IOException e) {
                // A client that hangs up makes the write throw; the loop then waits for the next
                // connection, unless the throw came from closing the server.
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /** 16-bit mono PCM WAV, a tone. */
    private static byte[] wav(double seconds, int rate) {
        // One second at 48000 Hz gives 48000 samples, i.e. 96000 data bytes after the 44-byte
        // header.
        int samples = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: a format chunk of size 16, format 1, one channel, byte rate
        // rate * 2, block align 2, 16 bits per sample, then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 6000, well within the 16-bit range; one cycle takes about 25
            // samples (2π * 4).
            b.putShort((short) (6000 * Math.sin(i / 4.0)));
        }
        return b.array();
    }

    /**
     * Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException when
     * the last value is read.
     */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return app.call(CHANNEL, method, arguments);
    }

    /**
     * Up to 150 steps of 0.1 s, i.e. 15 seconds, and ExampleApp.advance also sleeps, so the player
     * threads get real time too; the assert fails with "timed out" if the condition never holds.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            app.advance(0.1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void playRadio(String imagePath) {
        // initialize comes first, as the withoutInitialize test shows that no callback reaches
        // Dart without it.
        call("initialize");
        call("play", "url", "http://127.0.0.1:" + server.getLocalPort() + "/live", "title", "Raga FM", "image_path", imagePath);
        // Waits for the player to be ready and for the ICY title, which the server sends in its
        // first metadata block, to reach the service.
        await(() -> isPlaying() && RadioPlayerService.metadataTitle.equals("Evening Raga"));
    }

    private static boolean isPlaying() {
        // Playing means playWhenReady is set and the player is in STATE_READY; buffering or a
        // paused player does not count.
        return RadioPlayerService.player != null && RadioPlayerService.player.getPlayWhenReady()
                && RadioPlayerService.player.getPlaybackState() == Player.STATE_READY;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the service has cancelled its notification.
        return shadowOf(manager).getNotification(RadioPlayerService.NOTIFICATION_ID);
    }

    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    private String playAlbum(String dataDir, int index, String... trackUrls) {
        StringBuilder children = new StringBuilder();
        for (int i = 0; i < trackUrls.length; i++) {
            children.append(i == 0 ? "" : ",").append("{\"audio_id\":\"t").append(i).append("\",\"audio_url\":\"")
                    .append(trackUrls[i]).append("\",\"title\":{\"en\":\"Track ").append(i).append("\",\"hi\":\"-\"}}");
        }
        // The album's audio_url gives the folder, album1/, under which both local copies and asset
        // paths are looked up.
        String album = "{\"audio_id\":\"a1\",\"audio_url\":\"album1/\",\"title\":{\"en\":\"Morning\",\"hi\":\"-\"},\"children\":[" + children + "]}";
        call("initialize");
        // The reply goes through String.valueOf, so a null reply would come back as "null" rather
        // than "".
        return String.valueOf(call("playAlbum", "data", album, "image_path", "", "baseUrl", "asset:/flutter_assets/",
                "dataDir", dataDir, "index", index));
    }

    private File localTrack(String name, double seconds) throws IOException {
        // Written under the data dir at audio/album1/, the same folder the album JSON names.
        File file = new File(folder.getRoot(), "audio/album1/" + name);
        file.getParentFile().mkdirs();
        // 8000 Hz keeps long tracks small: 120 s is 1920000 bytes of samples.
        Files.write(file.toPath(), wav(seconds, 8000));
        return file;
    }

    @Test
    public void radioStreamPlaysWithItsIcyTitleInNotificationStatusAndCallbacks() {
        playRadio("assets/images/station.png");
        Notification notification = notification();
        assertEquals("Raga FM", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Evening Raga", text(notification, Notification.EXTRA_TEXT));
        assertEquals(NotificationIcons.radioSmallIcon, notification.getSmallIcon().getResId());
        // The pixel at (8, 8) of the large icon comes from the station image, so the asset was
        // decoded and used as art.
        assertEquals(STATION_ART, notification.getLargeIcon().getBitmap().getPixel(8, 8));
        Map<?, ?> status = (Map<?, ?>) call("getStatus");
        assertEquals("Raga FM", status.get("radio_name"));
        assertEquals("Evening Raga", status.get("meta_data_title"));
        // The last call sent to Dart carries the same name and ICY title as the getStatus reply.
        Map<?, ?> last = (Map<?, ?>) app.dartCalls.get(app.dartCalls.size() - 1).arguments;
        assertEquals("onPlayerStateChanged", app.dartCalls.get(app.dartCalls.size() - 1).method);
        assertEquals("Raga FM", last.get("radio_name"));
        assertEquals("Evening Raga", last.get("meta_data_title"));
    }

    @Test
    public void withoutInitializeNoCallbackReachesDart() {
        call("play", "url", "http://127.0.0.1:" + server.getLocalPort() + "/live", "title", "Raga FM", "image_path", "");
        await(RadioPluginTest::isPlaying);
        // The stream played, yet the recorded call list stays empty.
        assertTrue(app.dartCalls.isEmpty());
    }

    @Test
    public void albumPlaysLocalCopyThenAssetAndEndsBackAtFirstTrack() throws IOException {
        File local = localTrack("local.wav", 0.5);
        // The data dir ends with a slash here; the first track is found at
        // <dataDir>audio/album1/local.wav and played from the file.
        assertEquals("", playAlbum(folder.getRoot().getPath() + "/", 0, "local.wav", "track.wav"));
        assertEquals(local.getPath(), RadioPlayerService.currentUrl);
        assertEquals("Morning", text(notification(), Notification.EXTRA_TITLE));
        // Waits for a Dart call whose audio_id is t1, i.e. until the 0.5-second local track has
        // ended and the next one has started.
        await(() -> "t1".equals(((Map<?, ?>) app.dartCalls.get(app.dartCalls.size() - 1).arguments).get("audio_id")));
        // track.wav has no local copy, so its URL is the baseUrl joined with
        // assets/audio/album1/track.wav.
        assertEquals("asset:/flutter_assets/assets/audio/album1/track.wav", RadioPlayerService.currentUrl);
        assertEquals("Track 1", text(notification(), Notification.EXTRA_TEXT));
        await(() -> RadioPlayerService.statusText.equals("Ended"));
        // After the last track ends, the index returns to 0 and the notification text shows the
        // "Ended" status.
        assertEquals(0, RadioPlayerService.currentIndex);
        assertEquals("Ended", text(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void albumSendsTrackUpdatesEverySecondAndStatusFromTheBoundService() throws IOException {
        localTrack("long.wav", 30);
        // The data dir has no trailing slash this time, and index 1 starts at long.wav, so
        // missing.wav is never looked up.
        playAlbum(folder.getRoot().getPath(), 1, "missing.wav", "long.wav");
        Map<?, ?> early = (Map<?, ?>) call("getStatus");
        // Asked right after playAlbum, before the status can come from the bound service,
        // getStatus still answers with the current track.
        assertEquals("not from service", early.get("source"));
        assertEquals("t1", early.get("audio_id"));
        await(() -> app.dartCalls.stream().anyMatch(c -> c.method.equals("onTrackUpdate")));
        Map<?, ?> update = (Map<?, ?>) app.dartCalls.stream().filter(c -> c.method.equals("onTrackUpdate")).findFirst().get().arguments;
        assertEquals("a1", update.get("album_id"));
        // A 30-second track reports 30000 ms as a Long.
        assertEquals(30000L, update.get("duration"));
        Map<?, ?> status = (Map<?, ?>) call("getStatus");
        // Once an update has come, getStatus answers through the connected service.
        assertEquals("serviceGetStatus", status.get("source"));
        assertEquals("Track 1", status.get("audio_name"));
    }

    @Test
    public void seekPauseResumeAndStopReachThePlayerAndLaterCommandsFindNone() throws IOException {
        // 120 seconds, so a seek to 100000 ms stays inside the track.
        localTrack("long.wav", 120);
        playAlbum(folder.getRoot().getPath(), 0, "long.wav");
        await(RadioPluginTest::isPlaying);
        assertEquals("", call("pause"));
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        // While paused, the first notification action offers Play; after playIfPaused it offers
        // Pause.
        assertEquals("Play", notification().actions[0].title.toString());
        call("seekTo", "milisecs", 100000);
        // Waits both for the new position and for the player to be ready again after the seek.
        await(() -> RadioPlayerService.player.getCurrentPosition() == 100000
                && RadioPlayerService.player.getPlaybackState() == Player.STATE_READY);
        call("playIfPaused");
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Pause", notification().actions[0].title.toString());
        // Kept so the test can watch the released player's thread after the static field is
        // cleared.
        ExoPlayer stopped = RadioPlayerService.player;
        call("stop");
        assertNull(RadioPlayerService.player);
        assertNull(notification());
        // Stop releases the player: its playback looper thread ends.
        await(() -> !stopped.getPlaybackLooper().getThread().isAlive());
        // With no player left, these calls must not bring the notification back, and getStatus
        // reports playback state 0.
        call("pause");
        call("playIfPaused");
        call("seekTo", "milisecs", 0);
        assertNull(notification());
        assertEquals(0, app.radioService.get().getStatus().get("playback_state"));
    }

    @Test
    public void anotherTrackAskedForWhilePausedIsLoadedAndDestroyReleasesThePlayer() throws IOException {
        localTrack("one.wav", 120);
        File two = localTrack("two.wav", 120);
        playAlbum(folder.getRoot().getPath(), 0, "one.wav", "two.wav");
        await(RadioPluginTest::isPlaying);
        call("pause");
        // Asking for a different track while paused loads it: the current media item becomes
        // two.wav.
        playAlbum(folder.getRoot().getPath(), 1, "one.wav", "two.wav");
        assertEquals(two.getPath(), RadioPlayerService.player.getCurrentMediaItem().localConfiguration.uri.toString());
        ExoPlayer playing = RadioPlayerService.player;
        // Destroying the service must release the player, which ends its playback thread.
        app.radioService.destroy();
        await(() -> !playing.getPlaybackLooper().getThread().isAlive());
    }

    @Test
    public void getStatusBeforePlaybackAndUnknownMethods() {
        Map<?, ?> status = (Map<?, ?>) call("getStatus");
        // Before any playback, status reports not playing, state 0 and an empty title.
        assertEquals(false, status.get("play_when_ready"));
        assertEquals(0, status.get("playback_state"));
        assertEquals("", status.get("meta_data_title"));
        // An unknown method is answered with notImplemented.
        assertEquals("not implemented", call("rewind"));
    }

    @Test
    public void notificationActionsAndTapReachTheServiceAndTheLauncher() throws Exception {
        playRadio("");
        Notification notification = notification();
        // The tap opens the launcher activity that ExampleApp registers, with the playing flag and
        // station name as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExampleApp.MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("playing_radio", false));
        assertEquals("Raga FM", tap.getStringExtra("radio"));
        // The fallback image when the art can't be read.
        assertEquals(16, notification.getLargeIcon().getBitmap().getWidth());
        // The first action toggles pause and play, the second stops; each pending intent is a
        // service start, which advance delivers through ExampleApp.deliver.
        notification.actions[0].actionIntent.send();
        app.advance(0.2);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        notification().actions[0].actionIntent.send();
        await(RadioPluginTest::isPlaying);
        // The stop action clears the player, as the stop channel method does.
        notification().actions[1].actionIntent.send();
        app.advance(0.2);
        assertNull(RadioPlayerService.player);
    }

    @Test
    public void artFromAFileAndTheLegacyLayout() throws IOException {
        File art = new File(folder.getRoot(), "art.png");
        // The station image from the example's assets is copied to a plain file, so the art is
        // read from a path rather than an asset.
        try (InputStream in = app.application.getAssets().open("flutter_assets/assets/images/station.png")) {
            Files.copy(in, art.toPath());
        }
        playRadio(art.getPath());
        assertEquals(STATION_ART, notification().getLargeIcon().getBitmap().getPixel(8, 8));
        // The legacy notification is shown with a custom content view.
        app.radioService.get().showLegacyNotification(app.application, true);
        assertEquals(0x7f0b0025, notification().contentView.getLayoutId());
    }

    @Test
    public void focusLossPausesFocusGainResumesAndNoisyAudioPauses() {
        playRadio("");
        // The gain comes while the player is still ready, as a paused stream may fall back to
        // buffering under Robolectric and then is not resumed.
        AudioManager audio = (AudioManager) app.application.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the last focus request made through the audio manager, called directly
        // to act as the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        // The broadcast reaches the service's receiver only once the looper has run, hence the
        // advance before the check.
        app.application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.advance(0.2);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
    }

    @Test
    public void aPlayerErrorShowsAToast() throws IOException {
        int port;
        // Opening and closing a server socket gives a port with nothing listening, so the
        // connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        call("play", "url", "http://127.0.0.1:" + port + "/live", "title", "Gone FM", "image_path", "");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A source error is shown to the user as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Source error"));
    }
}
