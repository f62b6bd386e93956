/*
 * Bridges the Flutter method channel named flutter_online_radio to RadioPlayerService. Each call
 * other than initialize and getStatus is packed into a Bundle whose "action" key names the
 * command, and the Bundle is sent to the service as intent extras through sendToService. getStatus
 * answers without a start intent: it uses the bound service, or the service's static fields, or
 * idle defaults, and it starts a bind for later calls. The static appContext and the single noisy
 * receiver are shared with the nested receivers, which pause playback when audio output turns
 * noisy and turn notification button taps into the same action Bundles.
 */
package com.ralrevex.flutter_online_radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterOnlineRadioPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine and static so that the nested broadcast receivers, which have no
     * plugin instance, can unregister the noisy receiver; it stays null until the plugin is
     * attached.
     */
    public static Context appContext;
    public static IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * One shared instance, because unregisterReceiver only removes the exact object that was
     * registered.
     */
    public static BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
    public MethodChannel channel;
    public RadioPlayerService playerService;
    /**
     * Bind callback: playerService is non-null only while bound, and getStatus uses that to ask
     * the service directly instead of reading its statics.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast requires the binder to be RadioPlayerService's LocalBinder, which holds
            // only when the service runs in the same process.
            RadioPlayerService.LocalBinder localBinder = (RadioPlayerService.LocalBinder) iBinder;
            playerService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            playerService = null;
        }
    };

    public static BecomingNoisyReceiver getNoisyReceiver() {
        return noisyReceiver;
    }

    /**
     * Commands travel as start intents rather than through the binder, so they reach the service
     * even when nothing is bound. From Android O, startForegroundService is used, and the system
     * then expects the service to call startForeground within a short time.
     */
    public static void sendToService(Bundle bundle, Context pContext) {
        Intent intent = new Intent(pContext, RadioPlayerService.class);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pContext.startForegroundService(intent);
        } else {
            pContext.startService(intent);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.getApplicationContext();
        // The channel name must match the one used on the Dart side, or no calls arrive.
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_online_radio");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is removed; appContext and any registered noisy receiver stay in place.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // Filled by the matching branch; branches that do not return share the sendToService call
        // and the empty success reply at the end.
        Bundle bundleToService = new Bundle();

        if (call.method.equals("initialize")) {
            // Stores the channel in a static field of the service; it has no effect on the local
            // channel used here.
            RadioPlayerService.methodChannel = channel;
            result.success("");
            return;
        } else if (call.method.equals("play")) {
            bundleToService.putString("action", "play");
            bundleToService.putString("url", call.argument("url"));
            bundleToService.putString("title", call.argument("title"));

            bundleToService.putString("image_path", call.argument("image_path"));

            // Marks this as single-stream playback, unlike the playAlbum path, which sends album
            // data and an index instead.
            bundleToService.putString("type", "radio");

            // Registered on each play; any exception from registration is swallowed so the play
            // command is still sent.
            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.method.equals("playAlbum")) {
            bundleToService.putString("action", "playAlbum");
            bundleToService.putString("data", call.argument("data"));
            bundleToService.putString("image_path", call.argument("image_path"));
            bundleToService.putString("baseUrl", call.argument("baseUrl"));
            bundleToService.putString("dataDir", call.argument("dataDir"));

            // The Dart side must pass index as an int, because putInt unboxes the Integer returned
            // by call.argument.
            bundleToService.putInt("index", call.argument("index"));

            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.method.equals("seekTo")) {
            bundleToService.putString("action", "seekTo");
            // The key is spelled milisecs here, as it is in the Dart arguments.
            bundleToService.putInt("milisecs", call.argument("milisecs"));
        } else if (call.method.equals("pause")) {
            // Pause sends at once and leaves the noisy receiver registered, so a later noisy-audio
            // broadcast still sends pause.
            bundleToService.putString("action", "pause");

            sendToService(bundleToService, appContext);
            result.success("");
            return;

        } else if (call.method.equals("playIfPaused")) {
            bundleToService.putString("action", "playIfPaused");
            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.method.equals("stop")) {
            bundleToService.putString("action", "stop");
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on stop without a prior play; the catch absorbs it.
            try {
                appContext.unregisterReceiver(noisyReceiver);
            } catch (Exception ignored) {
            }
        } else if (call.method.equals("getStatus")) {
            // Four cases follow, depending on whether the service is bound (playerService) and
            // whether a player exists (RadioPlayerService.player).
            Map<String, Object> state;

            // Bound with a player: the service builds the status map itself.
            if (playerService != null) {
                if (RadioPlayerService.player != null) {
                    state = playerService.getStatus();
                } else {
                    // Flags 0 omit BIND_AUTO_CREATE, so the bind connects only to a running
                    // service and never starts one.
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    // Idle defaults: not playing, playback_state 0, not radio.
                    state = new HashMap<>();
                    state.put("play_when_ready", false);
                    state.put("playback_state", 0);
                    state.put("playing_radio", false);
                }
            } else {
                // Not bound but a player exists in this process: bind for later calls and build
                // the map now from the service's static fields.
                if (RadioPlayerService.player != null) {
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    state = new HashMap<>();
                    state.put("play_when_ready", RadioPlayerService.player.getPlayWhenReady());
                    state.put("playback_state", RadioPlayerService.player.getPlaybackState());
                    state.put("meta_data_title", RadioPlayerService.metadataTitle);
                    state.put("playing_radio", RadioPlayerService.playingRadio);

                    state.put("image_path", RadioPlayerService.imagePath);
                    // Radio playback reports a station name, while album playback reports album
                    // and track ids and names.
                    if (RadioPlayerService.playingRadio) {
                        state.put("radio_name", RadioPlayerService.trackName);
                        state.put("meta_data_title", RadioPlayerService.metadataTitle);
                    } else {
                        if (RadioPlayerService.currentAlbum != null) {
                            state.put("album_id", RadioPlayerService.currentAlbum.getAudioId());
                            // The current track id is the child at currentIndex; for example,
                            // index 2 gives the third child of currentAlbum.
                            state.put("audio_id", RadioPlayerService.currentAlbum.getChildren().get(RadioPlayerService.currentIndex).getAudioId());
                            state.put("audio_name",
                                    RadioPlayerService.trackName);
                            state.put("album_name", RadioPlayerService.albumName);
                        }
                    }
                    // Lets the Dart side tell this fallback map apart from one built by the
                    // service.
                    state.put("source", "not from service");
                } else {
                    // Neither bound nor playing: same idle defaults as above, plus an empty
                    // meta_data_title.
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    state = new HashMap<>();
                    state.put("play_when_ready", false);
                    state.put("playback_state", 0);
                    state.put("meta_data_title", "");
                    state.put("playing_radio", false);
                }
            }
            // onServiceConnected runs asynchronously, so a bind started in this call only affects
            // later getStatus calls.
            result.success(state);
            return;
        } else {
            result.notImplemented();
            return;
        }
        // Shared tail for play, playAlbum, seekTo, playIfPaused and stop.
        sendToService(bundleToService, appContext);
        result.success("");
    }


    /**
     * The private constructor leaves the static noisyReceiver field as the only instance, which
     * keeps register and unregister paired on one object.
     */
    public static class BecomingNoisyReceiver extends BroadcastReceiver {
        private BecomingNoisyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Bundle noisyBundle = new Bundle();
                noisyBundle.putString("action", "pause");
                // The context passed to onReceive starts the service, so this works without the
                // plugin's appContext.
                sendToService(noisyBundle, context);
            }
        }
    }

    /**
     * A public no-argument constructor lets the system create this receiver when it is declared in
     * the manifest.
     */
    public static class NotificationButtonListener extends BroadcastReceiver {
        public NotificationButtonListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle action = new Bundle();
            String buttonPressed = intent.getStringExtra("button");
            if (buttonPressed.equals("pause")) {
                action.putString("action", "pause");
            } else if (buttonPressed.equals("play")) {

                // Play from the notification sends empty strings for url, title, type and
                // image_path rather than leaving those keys out.
                action.putString("action", "play");
                action.putString("url", "");

                action.putString("title", "");

                action.putString("type", "");
                action.putString("image_path", "");
            } else if (buttonPressed.equals("stop")) {
                action.putString("action", "stop");
                try {
                    // appContext is null when the plugin was never attached in this process; the
                    // unregister is then skipped.
                    if (appContext != null) {
                        appContext.unregisterReceiver(getNoisyReceiver());
                    }
                } catch (Exception ignored) {
                }
                // Stop is not forwarded without a context or a player, so a stop tap never starts
                // the service just to stop it.
                if (appContext == null || RadioPlayerService.player == null) {
                    return;
                }
            } else {
                // Unknown button values send nothing.
                return;
            }
            sendToService(action, context);
        }
    }
}
