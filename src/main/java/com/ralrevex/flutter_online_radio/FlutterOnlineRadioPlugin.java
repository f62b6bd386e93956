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

import u8.j_2;
import u8.k_2;

/**
 * Entry point for the "flutter_online_radio" channel. Each call becomes a bundle of extras sent to
 * RadioPlayerService, and audio becoming noisy pauses playback.
 */
public class FlutterOnlineRadioPlugin implements m8.a_2, k_2.c_2 {

    /**
     * Static so the static receivers can reach it. It is null until onAttachedToEngine runs.
     */
    public static Context appContext;
    public static IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * One shared instance, so register and unregister calls made from different places refer to
     * the same receiver.
     */
    public static BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
    public k_2 channel;
    public RadioPlayerService playerService;
    /**
     * Set only through the bindService calls in getStatus. Binding with flags 0 never creates the
     * service, so playerService stays null until the service is running for another reason.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            RadioPlayerService.LocalBinder localBinder = (RadioPlayerService.LocalBinder) iBinder;
            playerService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared on disconnect so getStatus falls back to the static fields of
            // RadioPlayerService.
            playerService = null;
        }
    };

    public static BecomingNoisyReceiver getNoisyReceiver() {
        return noisyReceiver;
    }

    /**
     * From Android O on, a service started with startForegroundService must call startForeground
     * promptly or the system stops the app. This applies to every action sent here, pause and stop
     * included.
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
    public void onAttachedToEngine(m8.a_2.b_2 binding) {
        appContext = binding.a();
        channel = new k_2(binding.b(), "flutter_online_radio");
        channel.e(this);
    }

    @Override
    public void onDetachedFromEngine(m8.a_2.b_2 binding) {
        // Only the handler is removed. appContext and any receiver registration stay as they are.
        channel.e(null);
    }

    @Override
    public void onMethodCall(j_2 call, k_2.d_2 result) {

        Bundle bundleToService = new Bundle();

        if (call.a.equals("initialize")) {
            // Hands the channel to the service through a static field. No service is started and
            // nothing is sent.
            RadioPlayerService.methodChannel = channel;
            result.success("");
            return;
        } else if (call.a.equals("play")) {
            bundleToService.putString("action", "play");
            bundleToService.putString("url", call.a("url"));
            bundleToService.putString("title", call.a("title"));

            bundleToService.putString("image_path", call.a("image_path"));

            bundleToService.putString("type", "radio");

            // Any registration failure is swallowed so the play command is still sent.
            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.a.equals("playAlbum")) {
            bundleToService.putString("action", "playAlbum");
            bundleToService.putString("data", call.a("data"));
            bundleToService.putString("image_path", call.a("image_path"));
            bundleToService.putString("baseUrl", call.a("baseUrl"));
            bundleToService.putString("dataDir", call.a("dataDir"));

            bundleToService.putInt("index", call.a("index"));

            int index = call.a("index");

            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.a.equals("seekTo")) {
            bundleToService.putString("action", "seekTo");
            // The key is passed with this spelling and must match the key the service reads.
            bundleToService.putInt("milisecs", call.a("milisecs"));
        } else if (call.a.equals("pause")) {
            // The noisy receiver stays registered while paused, so another noisy event sends
            // another pause.
            bundleToService.putString("action", "pause");

            sendToService(bundleToService, appContext);
            return; // pause sends no result

        } else if (call.a.equals("playIfPaused")) {
            bundleToService.putString("action", "playIfPaused");
            try {
                appContext.registerReceiver(noisyReceiver, noisyFilter);
            } catch (Exception ignored) {
            }
        } else if (call.a.equals("stop")) {
            bundleToService.putString("action", "stop");
            // unregisterReceiver throws when the receiver is not registered, for example on stop
            // without a prior play. That exception is ignored here.
            try {
                appContext.unregisterReceiver(noisyReceiver);
            } catch (Exception ignored) {
            }
        } else if (call.a.equals("getStatus")) {
            // Replies at once from whatever state is available and never starts the service.
            // Without a connection it asks to bind so that later calls can read playerService.
            Map<String, Object> state;

            if (playerService != null) {
                if (RadioPlayerService.player != null) {
                    // This is the only branch where the status comes from the service object
                    // itself.
                    state = playerService.getStatus();
                } else {
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    // Placeholder reply while the binding, if any, resolves.
                    state = new HashMap<>();
                    state.put("play_when_ready", false);
                    state.put("playback_state", 0);
                    state.put("playing_radio", false);
                }
            } else {
                if (RadioPlayerService.player != null) {
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    // Built from the service's static fields. "source" marks this reply as not
                    // coming from the service.
                    state = new HashMap<>();
                    state.put("play_when_ready", RadioPlayerService.player.l());
                    state.put("playback_state", RadioPlayerService.player.n());
                    state.put("meta_data_title", RadioPlayerService.metadataTitle);
                    state.put("playing_radio", RadioPlayerService.playingRadio);

                    state.put("image_path", RadioPlayerService.imagePath);
                    if (RadioPlayerService.playingRadio == true) {
                        state.put("radio_name", RadioPlayerService.trackName);
                        state.put("meta_data_title", RadioPlayerService.metadataTitle);
                    } else {
                        state.put("album_id", RadioPlayerService.playingRadio);
                        state.put("audio_id", RadioPlayerService.playingRadio);
                        if (RadioPlayerService.currentAlbum != null) {
                            state.put("audio_name",
                                    RadioPlayerService.trackName);
                            state.put("album_name", RadioPlayerService.albumName);
                        }
                    }
                    state.put("source", "not from service");
                } else {
                    Intent serviceIntentBind = new Intent(appContext, RadioPlayerService.class);
                    serviceIntentBind.putExtra("action", "getStatus");
                    appContext.bindService(serviceIntentBind, serviceConnection, 0);

                    state = new HashMap<>();
                    state.put("play_when_ready", false);
                    state.put("playback_state", 0);
                    state.put("meta_deta_title", "");
                    state.put("playing_radio", false);
                }
            }
            result.success(state);
            return;
        } else {
            result.notImplemented();
            return;
        }
        // play, playAlbum, seekTo, playIfPaused and stop reach this point. The reply means the
        // intent was handed off, not that the service has acted on it.
        sendToService(bundleToService, appContext);
        result.success("");
    }


    public static class BecomingNoisyReceiver extends BroadcastReceiver {
        /**
         * Private, so noisyReceiver is the only instance and unregister always matches what was
         * registered.
         */
        private BecomingNoisyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the noisy broadcast leads to a pause. Any other intent is ignored.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Bundle noisyBundle = new Bundle();
                noisyBundle.putString("action", "pause");
                sendToService(noisyBundle, context);
            }
        }
    }

    /**
     * Maps notification button presses to service actions. Unknown button values are dropped
     * without starting the service.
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

                action.putString("action", "play");
                action.putString("url", "");

                action.putString("title", "");

                action.putString("type", "");
                action.putString("image_path", "");
            } else if (buttonPressed.equals("stop")) {
                action.putString("action", "stop");
                try {
                    // appContext is null until the plugin has been attached.
                    if (appContext != null) {
                        appContext.unregisterReceiver(getNoisyReceiver());
                    }
                } catch (Exception ignored) {
                }
                // Stop is forwarded only when the plugin is attached and a player exists. This
                // avoids starting the service just to stop it.
                if (appContext == null || RadioPlayerService.player == null) {
                    return;
                }
            } else {
                return;
            }
            sendToService(action, context);
        }
    }
}
