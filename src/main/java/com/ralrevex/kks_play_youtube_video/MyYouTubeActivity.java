/*
 * Plays a YouTube video in a WebView from HTML passed in the launching intent, beside Hindi and
 * English titles and a linkified description. The description's text size can be changed by pinch
 * or by the zoom buttons. Share and copy actions build text from the video id and description. The
 * page reports back through JsBridge, registered as "Android": fullscreen state and the player
 * size are stored in fields that onConfigurationChanged reads to resize the iframe on rotation,
 * and playback changes are forwarded to a Flutter MethodChannel looked up by name.
 * FullScreenChromeClient shows HTML5 fullscreen video by overlaying it on the decor view and
 * hiding the system bars.
 */
package com.ralrevex.kks_play_youtube_video;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public class MyYouTubeActivity extends AppCompatActivity implements View.OnTouchListener {

    public static final String TAG = MyYouTubeActivity.class.getSimpleName();
    public AppCompatImageButton shareButton;
    public AppCompatImageButton copyButton;
    public AppCompatImageButton zoomInButton;
    public AppCompatImageButton zoomOutButton;
    public MethodChannel channel;
    public String englishTitle;
    public String hindiTitle;
    public boolean autoPlay;
    public TextView descriptionView;
    public TextView hindiTitleView;
    public TextView englishTitleView;
    public String videoId;
    public String description;
    public WebView webView;
    public ScaleGestureDetector scaleDetector;
    /**
     * Bounds in pixels, checked exclusively; getTextSize returns pixels and sizes are applied with
     * COMPLEX_UNIT_PX, so all three zoom paths compare like units.
     */
    public final float maxTextSize = 200;
    public final float minTextSize = 12;
    /**
     * Written by JsBridge when the page enters or leaves fullscreen, and read on rotation to avoid
     * requesting fullscreen twice.
     */
    public boolean fullScreen = false;
    public boolean hasFocus = true;
    /**
     * Player size in CSS pixels as reported by informDimensions; both stay 1 until the page calls
     * it.
     */
    public int jsWidth = 1;
    public int jsHeight = 1;

    /**
     * Static helpers that only delegate to the instance methods, so lambdas and JsBridge can call
     * them with the activity.
     */
    public static Intent getShareIntent(MyYouTubeActivity activity) {
        return activity.buildShareIntent();
    }

    public static String getShareText(MyYouTubeActivity activity) {
        return activity.buildShareText();
    }

    public static void openInYouTube(MyYouTubeActivity activity, String videoId) {
        activity.openVideo(videoId);
    }

    public final Intent buildShareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        intent.setType("text/plain");
        return intent;
    }

    public final String buildShareText() {
        String text = "https://www.youtube.com/watch?v=" + videoId;
        text += "\r\n\r\n" + description;
        text += "\r\n\r\nInstall 'Example Devotional App' Android Mobile App";
        return text;
    }

    public final void openVideo(String videoId) {
        // The vnd.youtube scheme targets the YouTube app; when no app handles it,
        // ActivityNotFoundException switches to the browser URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // YouTube app is not installed
            // Show in Mobile Browser
            startActivity(webIntent);
        }
        // Closes this activity after handing off, so going back does not return to the embedded
        // player.
        finish();
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "inside onConfigurationChanged");
        Log.i(TAG, (fullScreen ? "Full Screen" : "Not Full Screen"));

        String js;

        // Rotating to landscape while the page is not already fullscreen asks the element with id
        // player to go fullscreen using whichever vendor-prefixed method exists; the l&& guard
        // skips the call when none does.
        if (!this.fullScreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Log.i(TAG, "Requesting full screen...");

            js = "{";
            js += "let e=document.getElementById('player'),";
            js += "l=e.requestFullScreen||e.mozRequestFullScreen||e.webkitRequestFullScreen;";
            js += "l&&l.bind(e)()";
            js += "}";

            webView.evaluateJavascript(
                    js,
                    null
            );

            Display display = getWindowManager().getDefaultDisplay();
            int newWidth = display.getWidth();
            int newHeight = display.getHeight();

            Log.i(TAG, "Screen width : " + newWidth);
            Log.i(TAG, "Screen height : " + newHeight);

            Log.i(TAG, "Js Screen Width : " + jsWidth);
            // Only logged: with jsWidth 360 and a 2400x1080 display, 360*2400/1080 gives 800.
            int hRatio = jsWidth * newWidth / newHeight;
            Log.i(TAG, "Setting height to : " + hRatio);

            // The iframe height is set to the portrait width. From Android R the status bar height
            // is subtracted, scaled by height/width: a 72 px inset on 2400x1080 gives 72*1080/2400
            // = 32 after integer division, so 360 becomes 328.
            int iFrameHeight = jsWidth;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets;
                insets = getWindow().getDecorView().getRootWindowInsets();
                Insets statusInsets = insets.getInsets(WindowInsets.Type.statusBars());
                int topInset = statusInsets.top;
                Log.i(TAG, "Status bar height : " + topInset);

                // Minus status bar height
                iFrameHeight = iFrameHeight - (topInset * newHeight / newWidth);
            }
            Log.i(TAG, "Setting iFrame Height (pixcels) to : " + iFrameHeight);

            // Sets the iframe height and zeroes the container's bottom padding so the computed
            // height is the one that applies.
            js = "element = document.querySelector(\".video-container iframe\");\n";
            js += "element.style.height = \"" + iFrameHeight + "px\";\n";
            js += "element2 = document.querySelector(\".video-container\");\n";
            js += "element2.style.paddingBottom = \"" + 0 + "px\";\n";
        } else {
            // Portrait, or landscape while already fullscreen: restore the height the page
            // reported.
            js = "element = document.querySelector(\".video-container iframe\");\n";
            js += "element.style.height = \"" + jsHeight + "px\";\n";
        }

        webView.evaluateJavascript(
                js,
                null
        );
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_you_tube);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(
                    getResources().getColor(
                            R.color.status_bar));
        }
        hindiTitleView = findViewById(R.id.hindi_title);
        hindiTitleView.setTextColor(Color.DKGRAY);
        englishTitleView = findViewById(R.id.english_title);
        englishTitleView.setTextColor(Color.DKGRAY);
        descriptionView = findViewById(R.id.description);
        descriptionView.setTextColor(Color.DKGRAY);
        shareButton = findViewById(R.id.share_button);
        copyButton = findViewById(R.id.copy_button);
        zoomInButton = findViewById(R.id.zoom_in_button);
        zoomOutButton = findViewById(R.id.zoom_out_button);
        webView = findViewById(R.id.web_view);
        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must carry these extras and yt_html; methodChannel names the
        // channel held in MethodChannelStore, which may return null.
        Bundle b = getIntent().getExtras();
        hindiTitle = b.getString("title_hi");
        englishTitle = b.getString("title_en");
        description = b.getString("description");
        videoId = b.getString("video_id");
        autoPlay = b.getBoolean("auto_play");
        String methodChannel = getIntent().getStringExtra("methodChannel");
        channel = MethodChannelStore.getInstance().getChannel(methodChannel);

        descriptionView.setText(description);
        // Turns web addresses, email addresses and phone numbers in the description into tappable
        // links.
        Linkify.addLinks(descriptionView, Linkify.ALL);
        hindiTitleView.setText(hindiTitle);
        englishTitleView.setText(englishTitle);
        // Touches on the description feed the pinch detector through onTouch.
        descriptionView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
        shareButton.setOnClickListener(v -> startActivity(
                Intent.createChooser(getShareIntent(MyYouTubeActivity.this),
                        "Share with...")));
        copyButton.setOnClickListener(v -> {
            ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("Example Devotional Library",
                    getShareText(MyYouTubeActivity.this));
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(MyYouTubeActivity.this, "copied to clipboard", Toast.LENGTH_SHORT)
                    .show();
        });
        zoomInButton.setOnClickListener(v -> {
            // Grows by 5 px only if the result stays strictly between 12 and 200; for example, 198
            // + 5 = 203 is rejected and the size stays 198.
            float currentSize = descriptionView.getTextSize() + 5;
            if (currentSize > minTextSize && currentSize < maxTextSize) {
                descriptionView.setTextSize(COMPLEX_UNIT_PX, currentSize);
            }
        });
        zoomOutButton.setOnClickListener(v -> {
            float currentSize = descriptionView.getTextSize() - 5;
            if (currentSize > minTextSize && currentSize < maxTextSize) {
                descriptionView.setTextSize(COMPLEX_UNIT_PX, currentSize);
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true; when it is set, the embedded player may start media without a user
        // gesture.
        if (preferences.getBoolean("auto_start_videos", true)) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setSoundEffectsEnabled(true);
        String videoHtml = b.getString("yt_html");
        // String.replace swaps every {video_id} placeholder in the HTML for the actual id.
        videoHtml = videoHtml.replace("{video_id}", videoId);
        // Added before loadData because injected interfaces only become visible to the page on its
        // next load.
        webView.addJavascriptInterface(new JsBridge(MyYouTubeActivity.this), "Android");
        webView.loadData(videoHtml, "text/html", "UTF-8");
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FullScreenChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "ORIENTATION_LANDSCAPE");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // getAction is compared unmasked, so only ACTION_DOWN and multi-finger ACTION_MOVE reach
        // the scale detector.
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scaleDetector.onTouchEvent(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger: leave the move to the parent so it can scroll.
                if (motionEvent.getPointerCount() <= 1) {
                    break;
                }
                // Two or more fingers: the parent is stopped from intercepting until UP or CANCEL
                // clears the request.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                scaleDetector.onTouchEvent(motionEvent);
                return false; // Allows the view to get the remaining pointers
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false lets the TextView handle the touch itself as well, for example link
        // taps.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e(TAG, "Inside : onWindowFocusChanged, hasFocus : " + hasFocus);
        this.hasFocus = hasFocus;
    }

    public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentSize = descriptionView.getTextSize();
            // Scales the current size by the gesture factor; 40 px times 1.1 gives 44 px, applied
            // only inside the 12 to 200 bounds.
            currentSize *= detector.getScaleFactor();
            if (currentSize > minTextSize && currentSize < maxTextSize) {
                descriptionView.setTextSize(COMPLEX_UNIT_PX, currentSize);
            }
            // Returning true marks the step as handled, so the detector measures the next factor
            // from this point rather than accumulating.
            return true;
        }
    }

    public class JsBridge {

        public Context hostContext;

        public JsBridge(Context context) {
            hostContext = context;
        }

        @JavascriptInterface
        public void openInYT() {
            openInYouTube(MyYouTubeActivity.this, videoId);
        }

        @JavascriptInterface
        public void enterFullScreen() {
            fullScreen = true;
        }

        @JavascriptInterface
        public void exitFullScreen() {
            fullScreen = false;
        }

        @JavascriptInterface
        public void informDimensions(int width, int height) {
            // Stored for onConfigurationChanged, which sizes the iframe from these values.
            jsWidth = width;
            jsHeight = height;
        }

        @JavascriptInterface
        public void onPlayerStateChange(String playbackState, int currentPos, int totalPos) {
            Map dataToSend = new HashMap<String, Object>();
            dataToSend.put("playbackState", playbackState);
            dataToSend.put("currentPos", currentPos);
            dataToSend.put("totalPos", totalPos);
            if (channel != null) {
                // MethodChannel calls must run on the main thread, so the notification is posted
                // there; nothing is sent when no channel was found.
                runOnUiThread(()-> this.notifyPlaybackState(dataToSend));
            }
        }

        private void notifyPlaybackState(Map dataToSend) {
            channel.invokeMethod("onPlaybackStateChanged", dataToSend);
        }

    }

    public class FullScreenChromeClient extends WebChromeClient {

        /**
         * Holds the fullscreen overlay and the window state to restore when it closes.
         */
        public View customView;
        public CustomViewCallback customViewCallback;
        public int savedOrientation;
        public int savedUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Bitmap the WebView shows in place of a video before playback starts.
            return BitmapFactory.decodeResource(MyYouTubeActivity.this.getApplicationContext().getResources(), R.drawable.video_poster);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            // Overlay removed; the saved UI visibility and orientation are restored, then the
            // WebView is told through its callback.
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.savedUiVisibility);
            setRequestedOrientation(this.savedOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while an overlay is already up closes the current one instead of
            // showing the new view.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // Saved before changing anything, so onHideCustomView can put the window back as it
            // was.
            this.savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.savedOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars in immersive mode, with stable layout so
            // content does not jump when the bars return.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
