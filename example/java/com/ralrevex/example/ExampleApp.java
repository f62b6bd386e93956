package com.ralrevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralrevex.flutter_online_radio.FlutterOnlineRadioPlugin;
import com.ralrevex.flutter_online_radio.RadioPlayerService;
import com.ralrevex.kks_play_youtube_video.KksPlayYoutubeVideoPlugin;
import com.ralrevex.kks_play_youtube_video.MyYouTubeActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does a Flutter app's part for both plugins, with Robolectric as the Android host: attaches the
 * plugins, plays the Dart side of their channels, and does what Android does with the services and
 * activities they start. Every call back to Dart is printed and kept in {@link #dartCalls}.
 */
public class ExampleApp implements BinaryMessenger {
    public final Application application = RuntimeEnvironment.getApplication();
    public final HostContext context = new HostContext();
    public final List<MethodCall> dartCalls = new ArrayList<>();
    public ServiceController<RadioPlayerService> radioService;
    public ActivityController<MyYouTubeActivity> videoScreen;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final PrintStream out;
    private int startId;

    public ExampleApp(PrintStream out) throws PackageManager.NameNotFoundException {
        this.out = out;
        // The app's launcher activity, which the radio notification's tap opens.
        ComponentName launcher = new ComponentName(application, MainActivity.class);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        FlutterPluginBinding binding = new FlutterPluginBinding(context, this);
        new FlutterOnlineRadioPlugin().onAttachedToEngine(binding);
        new KksPlayYoutubeVideoPlugin().onAttachedToEngine(binding);
    }

    /** One input line: {@code <channel> <method> [JSON object]}, or {@code wait <seconds>}. */
    public void handle(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        if (parts[0].isEmpty()) {
            return;
        }
        if (parts[0].equals("wait")) {
            advance(Double.parseDouble(parts[1]));
            return;
        }
        Map<String, Object> arguments = parts.length > 2 ? toFlutterValues(new Gson().fromJson(parts[2], Map.class)) : null;
        out.println("reply: " + call(parts[0], parts[1], arguments));
    }

    /** Calls a method on a channel as Dart does, lets the host act on it, and gives the reply. */
    public Object call(String channel, String method, Map<String, Object> arguments) {
        Object[] reply = {"no reply"};
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = sorted(result);
            }

            @Override
            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /** Lets time pass in the app: the main looper's clock moves in steps of 100 ms. */
    public void advance(double seconds) {
        for (int step = 0; step < seconds * 10; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            deliver();
        }
    }

    /** Android's part: started service intents reach the one service, started activities open. */
    public void deliver() {
        ShadowApplication host = shadowOf(application);
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            if (radioService == null) {
                radioService = Robolectric.buildService(RadioPlayerService.class, intent).create();
                context.bound.forEach(context::connect);
            }
            radioService.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MyYouTubeActivity.class.getName())) {
                videoScreen = Robolectric.buildActivity(MyYouTubeActivity.class, intent).setup();
                out.println("shown: " + videoScreen.get().englishTitleView.getText());
            } else {
                out.println("activity started: " + intent);
            }
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        dartCalls.add(call);
        out.println("to dart: " + channel + " " + call.method + " " + sorted(call.arguments));
    }

    private static Object sorted(Object value) {
        return value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value;
    }

    /** JSON numbers as Flutter's codec hands them over: whole numbers as Integer. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toFlutterValues(Map<String, Object> json) {
        json.replaceAll((key, value) -> value instanceof Double && (Double) value % 1 == 0
                ? Integer.valueOf(((Double) value).intValue())
                : value instanceof Map ? toFlutterValues((Map<String, Object>) value) : value);
        return json;
    }

    /**
     * The application context handed to the plugins. Binding follows Android's rule for flags 0:
     * a connection is made once the service runs, and not before.
     */
    public class HostContext extends ContextWrapper {
        final Set<ServiceConnection> bound = new LinkedHashSet<>();

        HostContext() {
            super(application);
        }

        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            if (bound.add(connection) && radioService != null) {
                connect(connection);
            }
            return true;
        }

        void connect(ServiceConnection connection) {
            ComponentName name = new ComponentName(application, RadioPlayerService.class);
            new Handler(Looper.getMainLooper()).post(
                    () -> connection.onServiceConnected(name, radioService.get().binder));
        }
    }

    /** The app's launcher activity, as a Flutter app has one. */
    public static class MainActivity extends Activity {
    }
}
