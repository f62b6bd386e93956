/*
 * Drives the video plugin's screen through ExampleApp: a playVideo call starts MyYouTubeActivity,
 * which ExampleApp builds and sets up, and the tests then act as the user and the page. They press
 * buttons, pinch, rotate the device, call the page's JavaScript bridge and the WebView's chrome
 * client, and read back views, started intents, the clipboard, toasts, loaded HTML, evaluated
 * scripts and calls sent to Dart. Each test starts from a new app, so a screen comes only from
 * open().
 */
package com.ralrevex.kks_play_youtube_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.ralrevex.example.ExampleApp;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The video screen: playVideo through the example host, then what its user does. */
@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {
    private ExampleApp app;

    @Before
    public void setUp() throws Exception {
        // A new app per test; its printed output is discarded.
        app = new ExampleApp(new PrintStream(OutputStream.nullOutputStream()));
    }

    private MyYouTubeActivity open() {
        // Map.of gives an immutable map with no null values; both {video_id} placeholders in
        // yt_html are expected to be replaced.
        Object reply = app.call(KksPlayYoutubeVideoPlugin.CHANNEL_NAME, "playVideo", Map.of(
                "title_hi", "शिव भजन", "title_en", "Shiva Bhajan", "description", "Notes at https://example.org/notes",
                "video_id", "abc123", "auto_play", true,
                "yt_html", "<iframe id='player' src='https://www.youtube.com/embed/{video_id}'></iframe>{video_id}"));
        // The plugin replies with success(null), so a null reply means the call went through;
        // ExampleApp has already opened the screen.
        assertNull(reply);
        return app.videoScreen.get();
    }

    private static ShadowWebView web(MyYouTubeActivity screen) {
        // Robolectric's shadow records what the WebView loaded and evaluated, and the interfaces
        // added to it.
        return shadowOf(screen.webView);
    }

    private static MyYouTubeActivity.JsBridge page(MyYouTubeActivity screen) {
        // The bridge is the object the page reaches as "Android".
        return (MyYouTubeActivity.JsBridge) web(screen).getJavascriptInterface("Android");
    }

    @Test
    public void playVideoOpensTheScreenWithTitlesDescriptionAndThePage() {
        MyYouTubeActivity screen = open();
        assertEquals("शिव भजन", screen.hindiTitleView.getText().toString());
        assertEquals("Shiva Bhajan", screen.englishTitleView.getText().toString());
        // The URL in the description becomes the single link span.
        assertEquals(1, screen.descriptionView.getUrls().length);
        assertEquals("<iframe id='player' src='https://www.youtube.com/embed/abc123'></iframe>abc123",
                web(screen).getLastLoadData().data);
        assertNotNull(page(screen));
        // With auto_play true and no stored preference, playback needs no user gesture.
        assertFalse(screen.webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(screen.getColor(R.color.status_bar), screen.getWindow().getStatusBarColor());
    }

    @Test
    public void withAutoStartOffPlaybackWaitsForATap() {
        // The auto_start_videos preference overrides auto_play: set to false, the page waits for a
        // tap even though the call asks for autoplay.
        PreferenceManager.getDefaultSharedPreferences(app.application).edit().putBoolean("auto_start_videos", false).commit();
        assertTrue(open().webView.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Without arguments, an unknown method is still answered with notImplemented.
        assertEquals("not implemented", app.call(KksPlayYoutubeVideoPlugin.CHANNEL_NAME, "stopVideo", null));
    }

    @Test
    public void shareOffersTheWatchLinkAndCopyPutsItOnTheClipboard() {
        MyYouTubeActivity screen = open();
        // Share text is the watch link, the description and an install line, joined by blank lines
        // in CRLF form.
        String text = "https://www.youtube.com/watch?v=abc123\r\n\r\nNotes at https://example.org/notes"
                + "\r\n\r\nInstall 'Example Devotional App' Android Mobile App";
        screen.shareButton.performClick();
        // Share starts a chooser that wraps a plain-text ACTION_SEND.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        screen.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the same text on the clipboard and shows a toast.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomStepsByFivePixelsInsideItsBounds() {
        MyYouTubeActivity screen = open();
        // Sizes are set in pixels, so getTextSize reads back the same numbers with no density
        // scaling.
        screen.descriptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 100);
        screen.zoomInButton.performClick();
        // Each zoom step adds or removes 5 px: 100 → 105, then two steps out give 95.
        assertEquals(105, screen.descriptionView.getTextSize(), 0.01);
        screen.zoomOutButton.performClick();
        screen.zoomOutButton.performClick();
        assertEquals(95, screen.descriptionView.getTextSize(), 0.01);
        screen.descriptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 196);
        screen.zoomInButton.performClick();
        // From 196 a step in would pass the upper bound, so the size stays; from 16 a step out
        // would pass the lower bound.
        assertEquals(196, screen.descriptionView.getTextSize(), 0.01);
        screen.descriptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 16);
        screen.zoomOutButton.performClick();
        assertEquals(16, screen.descriptionView.getTextSize(), 0.01);
    }

    private static void pinch(View view, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        // One finger goes down, then two-pointer moves set the span between the pointers, first to
        // fromSpan and then to toSpan.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (float span : new float[] {fromSpan, toSpan}) {
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            props[1].id = 1;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 100;
            coords[1].x = 100 + span;
            coords[0].y = coords[1].y = 100;
            // Each move comes 20 ms after the last, so the events carry rising times.
            t += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void aPinchScalesTheDescriptionWithinTheSameBounds() {
        MyYouTubeActivity screen = open();
        screen.descriptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 40);
        pinch(screen.descriptionView, 400, 600);
        // A pinch from a 400 to a 600 px span scales by 1.5: 40 px becomes 60, within 0.5 px.
        assertEquals(60, screen.descriptionView.getTextSize(), 0.5);
        screen.descriptionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 150);
        pinch(screen.descriptionView, 400, 600);
        // 150 * 1.5 = 225 would pass the bound, so the size stays at 150.
        assertEquals(150, screen.descriptionView.getTextSize(), 0.01);
    }

    @Test
    public void openInYTPrefersTheAppThenTheBrowserAndCloses() {
        MyYouTubeActivity screen = open();
        page(screen).openInYT();
        // The first attempt opens the YouTube app's vnd.youtube link and finishes the screen.
        assertEquals(Uri.parse("vnd.youtube:abc123"), shadowOf(screen).getNextStartedActivity().getData());
        assertTrue(screen.isFinishing());

        screen = open();
        // checkActivities makes Robolectric throw when no activity resolves an intent, so the app
        // link now fails and the screen falls back to the browser link registered here.
        shadowOf(app.application).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=abc123"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.application.getPackageManager()).addResolveInfoForIntent(browser, info);
        page(screen).openInYT();
        assertEquals(browser.getData(), shadowOf(screen).getNextStartedActivity().getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playerStateChangesReachDartOnTheStoredChannel() {
        MyYouTubeActivity screen = open();
        // The screen sends on the very channel object the plugin put in the store, found by the
        // name passed in its intent.
        assertSame(MethodChannelStore.getInstance().getChannel(KksPlayYoutubeVideoPlugin.CHANNEL_NAME), screen.channel);
        page(screen).onPlayerStateChange("playing", 12, 300);
        // Idling the main looper runs whatever the bridge posted there before the sent call is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Map<?, ?> sent = (Map<?, ?>) app.dartCalls.get(app.dartCalls.size() - 1).arguments;
        assertEquals("onPlaybackStateChanged", app.dartCalls.get(app.dartCalls.size() - 1).method);
        // The page's state and positions reach Dart unchanged as one map.
        assertEquals(Map.of("playbackState", "playing", "currentPos", 12, "totalPos", 300), sent);
    }

    private void rotate(MyYouTubeActivity screen, int orientation) {
        Configuration config = new Configuration(screen.getResources().getConfiguration());
        config.orientation = orientation;
        // configurationChange goes through the controller, so the activity receives the new
        // orientation as a running screen would.
        app.videoScreen.configurationChange(config);
    }

    @Test
    public void rotationRequestsFullScreenAndSizesTheVideoFromThePage() {
        MyYouTubeActivity screen = open();
        // The page reports 360 and 203 as the sizes the screen uses for its landscape and portrait
        // heights.
        page(screen).informDimensions(360, 203);
        rotate(screen, Configuration.ORIENTATION_LANDSCAPE);
        String script = web(screen).getLastEvaluatedJavascript();
        int top = screen.getWindow().getDecorView().getRootWindowInsets().getInsets(android.view.WindowInsets.Type.statusBars()).top;
        int width = screen.getWindowManager().getDefaultDisplay().getWidth();
        int height = screen.getWindowManager().getDefaultDisplay().getHeight();
        // In landscape the height is 360 minus the status bar top scaled by height / width, in
        // integer math: with a 24 px bar on a 480 × 800 display, 360 - 24 * 800 / 480 = 320 px,
        // and the bottom padding is cleared.
        assertTrue(script, script.contains("element.style.height = \"" + (360 - top * height / width) + "px\""));
        assertTrue(script.contains("paddingBottom = \"0px\""));
        rotate(screen, Configuration.ORIENTATION_PORTRAIT);
        // Back in portrait the page's 203 px height is restored.
        assertTrue(web(screen).getLastEvaluatedJavascript().contains("element.style.height = \"203px\""));
        page(screen).enterFullScreen();
        rotate(screen, Configuration.ORIENTATION_LANDSCAPE);
        // While the page is in full screen, a rotation leaves the padding alone; after exiting,
        // landscape sets it again.
        assertFalse(web(screen).getLastEvaluatedJavascript().contains("paddingBottom"));
        page(screen).exitFullScreen();
        rotate(screen, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(web(screen).getLastEvaluatedJavascript().contains("paddingBottom"));
    }

    @Test
    public void fullScreenVideoCoversTheWindowAndIsRestored() {
        MyYouTubeActivity screen = open();
        WebChromeClient chrome = web(screen).getWebChromeClient();
        Bitmap poster = chrome.getDefaultVideoPoster();
        // The chrome client supplies its own default poster, 160 px wide.
        assertEquals(160, poster.getWidth());
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        int uiFlags = decor.getSystemUiVisibility();
        View video = new View(screen);
        boolean[] hidden = {false};
        // The custom view is added to the window's decor view, and the system UI flags change
        // while it is shown.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(3846, decor.getSystemUiVisibility());
        chrome.onHideCustomView();
        // Hiding removes the view, calls the custom view callback, puts the previous UI flags back
        // and leaves the requested orientation unspecified.
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(uiFlags, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }
}
