/*
 * Plays audio in an Android service through one static ExoPlayer and keeps a foreground media
 * notification in step with it. The audio is either a single stream (radio mode) or the tracks of
 * an album parsed from JSON. Commands come in as onStartCommand intents or as direct calls through
 * LocalBinder. Both paths update shared static fields such as currentUrl, trackName, albumName,
 * imagePath, currentAlbum, currentIndex and playingRadio, which the notification builders and
 * status maps then read. Player.Listener callbacks turn state changes and ICY metadata into status
 * maps sent over methodChannel and into notification refreshes, and they move on to the next album
 * track when one ends. A Timer posts to a Handler once a second so album progress is reported as
 * "onTrackUpdate", and losing audio focus pauses playback while regaining it resumes only what the
 * loss paused.
 */
package com.ralrevex.flutter_online_radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.palette.graphics.Palette;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.gson.Gson;

import io.flutter.FlutterInjector;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


/**
 * The service is its own player listener and audio-focus listener, so every callback below acts on
 * the shared static player and the static fields.
 */
public class RadioPlayerService extends Service implements Player.Listener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Index into currentAlbum.getChildren() of the track now playing. onPlayerStateChanged
     * advances it when a track ends and sets it back to 0 after the last one; the status maps and
     * the progress handler read it.
     */
    public static int currentIndex = 0;
    public static final String CHANNEL_ID = "com.ralrevex.flutter_online_radio";
    /**
     * A single id is shared by startForeground, notify and cancel, so each refresh replaces the
     * same notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Written by onAudioFocusChange: false on a loss, true on a gain.
     */
    public static boolean hasAudioFocus = true;
    /**
     * False means a focus loss paused active playback, so a later gain should resume it. True
     * means the loss found nothing playing. It starts as TRUE so a gain that arrives before any
     * loss starts nothing.
     */
    public Boolean pausedForFocus = Boolean.TRUE;

    /**
     * The last non-empty source given to startPlayback. An empty URL argument reuses it.
     */
    public static String currentUrl = "";
    /**
     * assetBaseUrl and dataDirectory come from a "playAlbum" intent; playAlbumAudio builds the
     * asset path and the local file path from them.
     */
    public static String assetBaseUrl = "";
    public static String dataDirectory = "";

    /**
     * The album parsed by Gson; its children are the playable tracks. It stays null until a
     * "playAlbum" intent arrives.
     */
    public static AudioItem currentAlbum = null;

    /**
     * In radio mode this holds the station name; in album mode it holds the current track title.
     */
    public static String trackName = "";
    public static String albumName = "";

    // 3: player ready
    public static int lastPlayerState = Player.STATE_READY;
    /**
     * Copied into lastPlayerState once playback reaches ready-and-playing.
     */
    public static int defaultPlayerState = Player.STATE_READY;

    /**
     * Assigned outside this class. Every send checks it for null, so the service still plays when
     * no Flutter side is listening.
     */
    public static MethodChannel methodChannel;
    /**
     * Static so that updateHandler and getStatus can reach it. stopPlayback and onDestroy set it
     * to null, and startPlayback rebuilds it through initPlayer.
     */
    public static ExoPlayer player;
    public static String logTag = "com.BG.P.flutter_online_radio.RadioPlayerService";

    /**
     * Chooses radio or album behaviour for status maps, notifications and track advancing. A
     * "play" intent of type "radio" sets it to true and "playAlbum" sets it to false; a "play"
     * intent of any other type leaves it unchanged.
     */
    public static boolean playingRadio = false;
    public AudioManager audioManager;
    /**
     * Notification subtitle used when not playing, set by onPlayerStateChanged to values such as
     * "Buffering..." or "Paused".
     */
    public static String statusText = "";
    /**
     * The ICY stream title taken from onMetadata. It is cleared when an album starts.
     */
    public static String metadataTitle = "";
    /**
     * Either a Flutter asset key starting with "assets/" or a plain file path. Both notification
     * builders decode it into the artwork bitmap.
     */
    public static String imagePath = "";
    public final IBinder binder = new LocalBinder();

    /**
     * A single timer thread shared by every progress task. A cancelled TimerTask cannot be
     * scheduled again, which is why each start below cancels the old task and creates a new
     * ProgressTimerTask.
     */
    public static Timer timer = new Timer();
    public static TimerTask positionTimerTask = new ProgressTimerTask();

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that initialises this class. ProgressTimerTask posts here from the timer thread, so player
     * reads and channel calls run on that looper rather than on the Timer thread.
     */
    public static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (player != null) {
                Map<String, Object> status = new HashMap<>();

                // While the duration is unknown, ExoPlayer returns C.TIME_UNSET, and that value is
                // sent unchanged.
                status.put("duration", player.getDuration());
                status.put("position", player.getCurrentPosition());
                status.put("bufferedPosition", player.getBufferedPosition());

                // Album and track ids are added only in album mode; radio updates carry only the
                // three position values.
                if (currentAlbum != null && !playingRadio) {
                    status.put("album_id", currentAlbum.getAudioId());
                    status.put("audio_id", currentAlbum.getChildren().get(currentIndex).getAudioId());
                }

                if (methodChannel != null) {
                    methodChannel.invokeMethod("onTrackUpdate", status);
                }
            }
        }
    };

    /**
     * Multiplies by the system display density and truncates. With a density of 2.75, for example,
     * 64 dp becomes 176 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public RadioPlayerService() { }

    /**
     * Builds a new player, registers this service for its events, and requests permanent
     * STREAM_MUSIC focus, so later focus changes arrive at onAudioFocusChange.
     */
    public void initPlayer() {
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        player.addListener(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Always returns 1. An empty audioUrl means "the current source": the URL, name and image stay
     * as they are and only the play flag is set again.
     */
    public final int startPlayback(String audioUrl, String audioName, String audioImagePath) {
        // sameSource must be computed before currentUrl is overwritten below. Computed afterwards,
        // it would always compare the URL with itself.
        boolean sameSource = audioUrl.length() == 0 || audioUrl.equals(currentUrl);
        if (audioUrl.length() == 0) {
            audioUrl = currentUrl;
        } else {
            currentUrl = audioUrl;
            trackName = audioName;
            imagePath = audioImagePath;
        }

        Context context = getApplicationContext();

        // Restarts one-second progress reporting, with the first tick after 1000 ms and then every
        // 1000 ms.
        positionTimerTask.cancel();
        positionTimerTask = new ProgressTimerTask();
        timer.schedule(positionTimerTask, 1000, 1000);

        if (player == null) {
            initPlayer();
        }

        // reload the source unless the player is ready and paused on the same source
        if (player.getPlaybackState() != Player.STATE_READY || player.getPlayWhenReady() || !sameSource) {
            // The source is reloaded unless the player is READY, paused, and asked for the same
            // source. Example: a player paused at 30 s on URL A that is called with "" or A skips
            // the reload and resumes at 30 s. A new URL, a playing player, or a buffering or idle
            // player gets stop() and a freshly prepared source.
            player.stop();
            // The HTTP factory uses 8000 ms connect and read timeouts and follows http/https
            // redirects. Wrapped in DefaultDataSourceFactory, it also serves file paths, which
            // playAlbumAudio can pass here.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(
                    context,
                    null,
                    new DefaultHttpDataSource.Factory().setUserAgent("KKS").setConnectTimeoutMs(8000)
                            .setReadTimeoutMs(8000)
                            .setAllowCrossProtocolRedirects(true)
            )).createMediaSource(MediaItem.fromUri(Uri.parse(audioUrl)));
            player.prepare(mediaSource);
        }

        // Set in both branches, so a kept source resumes and a new one starts playing as soon as
        // it is ready.
        player.setPlayWhenReady(true);

        // The notification shows "playing" straight away. onPlayerStateChanged refreshes it again
        // once buffering or ready states arrive.
        showNotification(context, true);
        return 1;
    }

    /**
     * Does nothing without a player. The source stays prepared so resumePlayback or startPlayback
     * can continue from the same position, and progress ticks stop while paused.
     */
    public final void pausePlayback() {
        Context context = getApplicationContext();
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
        showNotification(context, false);
        positionTimerTask.cancel();
    }

    /**
     * Releases the player and clears the field, so the next startPlayback builds a new one through
     * initPlayer. Returns 1 whether or not a player existed.
     */
    public final int stopPlayback() {
        Context context = getApplicationContext();
        if (player != null) {
            player.stop();
            player.release();
            player = null;

            // ECLAIR is API level 5. From there on, stopForeground(true) also removes the
            // notification; earlier levels cancel it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                stopForeground(true);
            } else {
                cancelNotification(context);
            }

            positionTimerTask.cancel();
        }
        return 1;
    }

    /**
     * Returns 1 when a ready, paused player was resumed and 0 otherwise. The progress task is
     * restarted in both cases.
     */
    public final int resumePlayback() {
        Context context = getApplicationContext();
        positionTimerTask.cancel();

        positionTimerTask = new ProgressTimerTask();
        timer.schedule(positionTimerTask, 1000, 1000);

        // resume only when the player is ready and paused
        if (player != null && player.getPlaybackState() == Player.STATE_READY && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            showNotification(context, true);
            return 1;
        }
        return 0;
    }

    /**
     * Plays currentAlbum.getChildren().get(currentIndex). It does nothing when there is no album
     * or the index is past the last child.
     */
    public final void playAlbumAudio() {
        if (currentAlbum != null) {

            albumName = currentAlbum.getTitle().getEnglishTitle();

            if (currentAlbum.getChildren() != null && currentAlbum.getChildren().size() > currentIndex) {

                AudioItem audioItem = currentAlbum.getChildren().get(currentIndex);

                String audioUrl = audioItem.getAudioUrl();
                // The local copy is preferred when it exists. Example: dataDirectory "/d/", album
                // url "a1" and track "t1.mp3" give "/d//audio/a1/t1.mp3", and the replace turns
                // that into "/d/audio/a1/t1.mp3".
                String localFilePath = dataDirectory + "/audio/" + currentAlbum.getAudioUrl() + "/" + audioUrl;
                localFilePath = localFilePath.replace("//", "/");
                String assetFilePath = assetBaseUrl + "assets/audio/" + currentAlbum.getAudioUrl() + audioUrl;
                assetFilePath = assetFilePath.replace("//", "/");

                String filePath = (new File(localFilePath).exists())
                        ? localFilePath
                        : assetFilePath;

                String audioName = audioItem.getTitle().getEnglishTitle();

                // Passes the imagePath already stored from the "playAlbum" intent, so the album
                // art stays the same for every track.
                startPlayback(filePath, audioName, imagePath);
            }
        }
    }

    /**
     * The position is in milliseconds. Without a player the call is ignored.
     */
    public final void seekTo(final long val) {
        if (player != null) {
            player.seekTo(val);
        }
    }

    /**
     * With no player, play_when_ready is false and playback_state is 0. Album details and
     * positions are added only in album mode with a live player.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();

        // Without a player, the same values as the plugin's placeholder reply.
        boolean playWhenReady = player != null && player.getPlayWhenReady();
        int playbackState = (player != null) ? player.getPlaybackState() : 0;

        status.put("play_when_ready", playWhenReady);
        status.put("playback_state", playbackState);
        status.put("image_path", imagePath);
        status.put("playing_radio", playingRadio);

        if (!playingRadio && player != null) {
            status.put("duration", player.getDuration());
            status.put("position", player.getCurrentPosition());
            status.put("bufferedPosition", player.getBufferedPosition());

            status.put("album_id", currentAlbum.getAudioId());
            status.put("audio_id", currentAlbum.getChildren().get(currentIndex).getAudioId());
            status.put("audio_name", trackName);
            status.put("album_name", albumName);
            status.put("source", "serviceGetStatus");
        }

        // The key is always present. It holds the ICY title only while a radio stream is ready and
        // playing, and is empty otherwise.
        status.put("meta_data_title", (playingRadio && playWhenReady && playbackState == Player.STATE_READY)? metadataTitle : "");

        if (playingRadio && playWhenReady && playbackState == Player.STATE_READY) {
            status.put("radio_name", trackName);
        }

        return status;
    }

    /**
     * Synchronized on the service instance so refreshes from player callbacks and commands do not
     * interleave. Both branches call startForeground, so every refresh also keeps the service in
     * the foreground.
     */
    public final synchronized void showNotification(Context context, boolean playing) {
        Log.d(logTag, "-=-=-=- Inside showNotification -=-=-=- ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationApi26(context, playing);
        } else {
            showLegacyNotification(context, playing);
        }
    }

    /**
     * Fills a custom RemoteViews layout with artwork, titles and play/pause/stop buttons whose
     * clicks are broadcast to NotificationButtonListener.
     */
    public final void showLegacyNotification(Context context, boolean playing) {
        Log.d(logTag, "-=-=-=- Inside showNotificationLessThan26 -=-=-=- ");
        int notificationId = NOTIFICATION_ID;
        String channelId = CHANNEL_ID;
        String packageName = context.getApplicationContext().getPackageName();
        // The launcher activity's class name is used to build an explicit intent that reopens the
        // app when the notification is tapped.
        String activityName = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Class<?> activityClass = null;
        if (activityName != null) {
            try {
                activityClass = Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            NotificationManager mNotificationManager;
            CharSequence name = "Radio Controls";
            String description = "Controls for Radio";
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The extras tell the activity which mode it is reopening: "radio" with the station name,
        // or "album_name" with the album title.
        Intent mainIntent = new Intent(context, activityClass);
        mainIntent.putExtra("playing_radio", playingRadio);
        mainIntent.putExtra(
                playingRadio ? "radio" : "album_name",
                playingRadio ? trackName : albumName
        );

        int mainIntentFlag;
        // FLAG_IMMUTABLE exists from API 23 (M) and is required for PendingIntents on newer
        // platform versions, so it is added only where available.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mainIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            mainIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code keeps its
        // identity but takes the new extras.
        PendingIntent pendingMainIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                mainIntentFlag
        );

        RemoteViews smallRadioNotificationLayout = new RemoteViews(packageName, ResourceIds.pluginResId);

        Bitmap artBitmap = null;

        // A Flutter asset key is mapped through FlutterLoader to its path inside the APK assets.
        // openFd fails with an IOException on compressed assets; that leaves artBitmap null, and
        // the fallback below is used.
        if (imagePath.startsWith("assets/")) {
            AssetManager assetManager = context.getAssets();
            String assetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(imagePath);

            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                FileInputStream stream = assetFileDescriptor.createInputStream();

                // The buffer is sized from the asset's length and filled in a single read.
                byte[] buffer = new byte[(int)assetFileDescriptor.getLength()];
                stream.read(buffer, 0, buffer.length);
                stream.close();

                artBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // decodeFile returns null when the path is empty, missing or not an image, which again
            // leads to the fallback art.
            artBitmap = BitmapFactory.decodeFile(imagePath);
        }


        // In case album art is missing
        if (artBitmap == null) {
            String encodedImage = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAHKnpUWHRSYXcgcHJvZmlsZSB0eXBlIGV4aWYAAHjarVdbsiypCv13FD0EUVQYjs+InkEPv5cp5n6cfU5E37iVUZWmqQgsWFBu/vP3cn/hEyKJ41Qka84eH1bWUDEQfz7nTp6fX3vwd/Bl3r0vAqYi7vE85mnrK+bTx4bCNt++zrvSTY6YIHoFP5+4T95jWycmKIYzT/bs1PZV/mSOfUM3sSb8+zMXOGMkyIvBhRkpevzKPiWeb33uFW8CFhGuGlMs+I1Rf/ade4ffnPeOvvnOV5uPX13hfLYF+ZuPbJ7St/n4HhO+o3ZP/vJiFV/8588n3601ZK15rKuc4anszKhryjPCwgZXxmdbxlXwTRiX51JcAhM7EBtAs+HqjpQCvL2IaVClRfO5d+pQkcMMBfcQOqJ3z0ksQUOPGwLeF61QosbhogCfDtQipsOrCz3n6nNeJ8HJg7AyEIQBy18v99Pk/3K9gtbaoUvk5fUV9Ao7pqHGRm7/YhUAoWU+TY9/n8t9ihv/CdgIBNPjZoGB1bcjoiX6iK344ByxLnl2/qQGlWEC4CKcnaAMIprJZ4qJMvkSQiGCHwX4VGgeIocGBCilMMgtYBNjBjgS9tnYU+hZG1I406AWAJFiRpIIEKoAizkhfgoLYqimmNillHIqSZKmmmPmnHLOJW+OqiUWLqnkUooULVWisCTJUkREpWrQCApLmrU4FVWtFYdWiK7YXbGi1hZabNxSy600adpqR/h07qnnXrp07XWEEQfSf+RR3JCho06aCKXJM808y5Spsy7E2oqLV1p5lSVLV31RM1S/okbfkPszamSobcT4WVc+UMN0KVcEbTpJGzMgFpiAeNkIbHLamHkh5rCR25h5DUiKFIAapQ3OoI0YEORJIS16sftA7o+4ucT/CbfwO+Tchu7/gZzb0Blyv+L2A2qjPhUlPgDtLNw+9XGB2LBgSg1Sd036+b5qzs9w8IodfLVfwIFeOREj1zS7s7b3wWVgjlJI6tMz4uCfHXgrvZ2hzBxnzs9DC3H4s0RA/jb43T1OeOsMaT3nAwYfj4KeuR2dogvjKOJzzXQ08SDLsxArzsIEiI79KG10rOAQ+Njou1R3JA94KtXfeaisq14L19ieHwV2tD9HuZwjHZcV0gEPHAVVhy/aTcUQxhnBk16HGdEQ+u3MV3UiZiW8YRrcs+6h0uJM+RfftW7+fza4vUPMCE7nXVMZfZqfVpCVvaHWOkJURj3SwLWm0eiuBOoG/Gw0M8w7T6PilYVPvn4VEtODW9D0Kpy9O37XUBDix1VB57wSZo09XyGeXs0tkPqEfliMMVBb5FcWrYZprNkCt88spl1Anms4ZkzRnosFUKkVmBRe7oSJ+mCOva6GKH+tGWZNThbfjDQ9gaDI3EcFh04tRXvtJx+9FvUFUfEc6nWCzgxy8EQrZ56pV/j0nOt8r5Y4QWY0OVk2VmyeKAjmNzvCzY4MYnviBi0eAmcnLepaPUo1dH2g52cB4tQ8zm9WKAFXOjIDcspcGNBLulGOC0UbqV4RwxybQZjVFnia5ZzBiGKDuDISou0U2U9Z+y7FFjEGGhj7LA6k5QT9ZHRHJ1mYcrKwxE87ghjA6NW3m+nonsYsZsf260x8WQicdcMvi8l1CBdLzb6J+CZwDUVrSWZA3q2WZZZeKWCWy0q7iXhESJ68LHfZDNpd3fEIcQmGGtx6Ld4qS16W/dAI88MeELKWaCDbant9FvMfvIEAO/Y1lL9Y3jxSdnPY0+5qzoaK5CrGoDe9e027rB3alHkD3BtvMv7U6FFit1R92KbyJhYnFKrLY0KNrrVsMETaBfoE5NKBYtzX0Wf2wChvJ8RRejt6X/+qeuNnn2vpiQV6BIUmyKu6DNL2nPDom8stTFHbSzjZkFWB5mp54FClocOpfqB0OzHuz2VIpFK0ygDlQzfUF3KHoliqujFi71u3e17NpoV/HVWR8qNcnrkltd6iBWDTcFZdyY7sCKM5zUPa0B9EMboG20i+FL1z1qBBwUbCHkETRc4oRN/M2qoLN2PClguylg9FoYWwsEWpO/zn2gRPMurj5TTUUmg9TC6jVapmoRBqXYwXdjxUi+WBv1khjVuC4NNrxsy8ChqLy1LYbq5B42clIFvx0t3YpcPZZUTtyHxj96YdRyezAsXmEgZfLh4ib6UcT1fkdmntdnJPERVG5w1Mv9LJ9IZ2poRm3kXjSGK8Db6Y4MMp7nQYbPpK5Bs/A5ZNy76ZIjok884o1Jn1EgwSyhtDgkNgmFEAmHEmo3VP3+5l3HKGqB4d3PvKc4tyaSYlfyQ7Wmvr67b2oxtwuOkRhY6Vrf8AFGG6ZF0MqNQqydyVOPZp4cAdbePieAnyh87EPwXyz23fO+xpGv5oSC99T0YMnqILQW3/X9Zl8PS7GUAlqGJRnvoMsZWzaHj8A+jBIgH8049GP3V7a6j37l+uPGfml7wM3gAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAuIwAALiMBeKU/dgAAAAd0SU1FB+QCDAYbJ3mmHa8AAANzSURBVDjLXZPdT1NnAId/79v3fLQU2toGmB3DFrUIwiSCECUYXcbMspj4kXQX426JSwzjTwBuzS7cTJa5K5ZesWXJNk22ZHGDLFmcUyiKRBOhhVJpKaWfpz2n55z33ZWZ23P1u3jy3P0I/sdMLEbaPB4m2byvRSZdKgT0hr2uO6QnG6WSNTMxIV73yasxPz+PutKk2IJPKhKb8itSML29gYDHA0EU1LlIW8T+XHE4bkE3jWg0+m9genoafYPDfkvwO4yYIwEtRaqpTfz8611ovrcwNPoemt/oBKFEMEr/gi0+oJaVj0ajoAAwOnpOcSvqHa/TNRL2qUROLcGf/RHXL7ZhYtiNFyuLMA0DACWUsmEGcbehaSoA0K1YjDipmPQq8kizzIhUSKKRug9BFThbvOiJHIJLz2FnMwVGVAhOiYBjmCiuyVgsRuiqojBZiCmVcCJqBSRX7oETB3JVJ9YzXmSzNs73tSPz7CGkWhm8IWCaICZnU5vprES5ZfQ3dC3ITR2F/C5+Wcrj0X4Y3s4zqOQILB5EV88YTrbWkU+uQtctaHUOQp0H3e7Wt1mtYYSZVgbhTqiSjLMjI/CX8zgUGUIwuAcqK5BdXhwLHcZPT7cQDkRgcwrTFmAOFmZavUo4t2AaNchUoLy/By2TQIMxhI6fQHL9OTrqLjSrElJrf2NftzEwOA5wBqteI3SvWEjWqmVUinlkdzNYWHuBfUGxkUxhJ68hHOmH5GxCW8dzXBg0UMikYWhpEGGiWComafzpg8e1ammnbjWQKZShuL0I9QbR5pfR6iJwMA7eeAa1aQdnz1/F6TOnsbr6CK0+ZFYe319xXLn8kW1YlpO5Ws5ptSrxyDbG+0qobKzh5eYWSOUBQse2QbgA9Qyia+B9JBIJkdtNf/bxuPGbY2FhAeoB73JvqPVCORVvH3v3CnF5ImjO3UPX0ToOhkxAt0FVGVwdghroET6fP37j5s1rM7f+MCgAnOo/Wdle+eFSZ8eRePfxEyLQFkD7WDtYwAlhAZW0CSJTmIYq9l4m4vGHy5cORwYrAOAAgMXFRfx+8Vrp6+TGt91Hui0rlzjaxJaaZNUGL5igbgmGhOzmzptffPX9n590D5zKzM7O/veNr5ibm6PffHnD++mH+kD7ASVUeqKhoLLEd4v7y+/0RovXb9/mr/v/AAcDjhBJ9mH2AAAAAElFTkSuQmCC";
            // The embedded Base64 PNG is decoded twice: once for the bytes and once for their
            // length.
            artBitmap = BitmapFactory.decodeByteArray(Base64.decode(encodedImage, Base64.DEFAULT), 0, Base64.decode(encodedImage, Base64.DEFAULT).length);
        }

        Log.d(logTag, String.format("Old Width : %d, Old Height : %d", artBitmap.getWidth(), artBitmap.getHeight()));
        // Scales to 64 dp high and keeps the aspect ratio. Example: a 200×100 image at density 2
        // has a ratio of 2.0 and becomes 256×128 px.
        float aspectRatio = ((float) artBitmap.getWidth()) / artBitmap.getHeight();
        Log.d(logTag, String.format("Aspect Ratio : %f", aspectRatio));
        int newWidth = (int) (dpToPx(64) * aspectRatio);
        int newHeight = dpToPx(64);

        artBitmap = Bitmap.createScaledBitmap(artBitmap, newWidth, newHeight, true);
        Log.d(logTag, String.format("New Width : %d, New Height : %d", artBitmap.getWidth(), artBitmap.getHeight()));

        smallRadioNotificationLayout.setImageViewBitmap(NotificationViewIds.imageView, artBitmap);
        smallRadioNotificationLayout.setImageViewResource(NotificationViewIds.iconView, playingRadio? NotificationIcons.radioIcon : NotificationIcons.defaultIcon);

        // The title is the station or album name. The subtitle is the ICY title for a playing
        // radio, the track name for a playing album, and statusText otherwise.
        String titleValue = (playingRadio)? trackName : albumName;
        String subtitleValue = (playing && playingRadio)?
                    metadataTitle : (playing && !playingRadio)?
                    trackName : statusText;

        smallRadioNotificationLayout.setTextViewText(NotificationViewIds.titleView, titleValue);
        smallRadioNotificationLayout.setTextViewText(NotificationViewIds.subtitleView, subtitleValue);

        // visibility 1: public, priority -1: low
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContent(smallRadioNotificationLayout)
                .setContentIntent(pendingMainIntent)
                .setSmallIcon((playingRadio)? NotificationIcons.radioSmallIcon : NotificationIcons.defaultIcon)
                .setAutoCancel(false)
                .setSound(null)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification mNotification = mBuilder.build();

        // The broadcast carries a "button" extra of "pause" or "play", depending on which button
        // is shown.
        Intent pauseIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);

        int playPauseButtonId;
        // Only one of the play and pause views is visible at a time, and the click intent is
        // attached to whichever one is shown.
        if (playing) {
            playPauseButtonId = NotificationViewIds.pauseButton;

            pauseIntent.putExtra("button", "pause");

            smallRadioNotificationLayout.setViewVisibility(NotificationViewIds.playButton, View.GONE);
        } else {
            playPauseButtonId = NotificationViewIds.playButton;

            pauseIntent.putExtra("button", "play");

            smallRadioNotificationLayout.setViewVisibility(NotificationViewIds.pauseButton, View.GONE);
        }

        smallRadioNotificationLayout.setViewVisibility(playPauseButtonId, View.VISIBLE);

        int pauseIntentFlag;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pauseIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pauseIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // Play/pause uses request code 0 and stop uses 1. Extras are not part of a PendingIntent's
        // identity, so two broadcasts to the same receiver with the same code would collapse into
        // one.
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(
                context,
                0,
                pauseIntent,
                pauseIntentFlag
        );

        smallRadioNotificationLayout.setOnClickPendingIntent(
                playPauseButtonId,
                pendingPauseIntent
        );

        Intent stopIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        stopIntent.putExtra("button", "stop");

        int stopIntentFlag;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            stopIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            stopIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(
                context,
                1,
                stopIntent,
                stopIntentFlag
        );

        smallRadioNotificationLayout.setOnClickPendingIntent(NotificationViewIds.stopButton, pendingStopIntent);

        // TIRAMISU is API 33. From there on, the media-playback foreground service type is passed
        // explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(notificationId, mNotification);
        } else {
            startForeground(notificationId, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }

        // Posting with the same id as startForeground updates the notification already shown
        // instead of creating a second one.
        notificationManager.notify(notificationId, mNotification);
    }

    /**
     * Builds a platform MediaStyle notification with play/pause and stop actions, large artwork,
     * and a colour taken from the artwork.
     */
    public final void showNotificationApi26(Context context, boolean playing) {
        // Notification.Builder with a channel id and MediaStyle need API 26, so earlier levels
        // return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId = CHANNEL_ID;
        String packageName = context.getApplicationContext().getPackageName();
        String activityName = context.getApplicationContext()
                .getPackageManager().getLaunchIntentForPackage(packageName)
                .getComponent().getClassName();

        Class<?> activityClass = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activityName != null) {
                try {
                    activityClass = Class.forName(activityName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }


            CharSequence name = "Radio Controls";
            String description = "Controls for Radio";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification.Builder builder;

        Intent mainIntent = new Intent(context, activityClass);
        mainIntent.putExtra("playing_radio", playingRadio);
        mainIntent.putExtra(
                playingRadio ? "radio" : "album_name",
                playingRadio ? trackName : albumName
        );

        int mainIntentFlag;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mainIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            mainIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingMainIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                mainIntentFlag
        );

        builder = new Notification.Builder(context, channelId)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        int stopIntentFlags;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            stopIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            stopIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        //Notification action define
        Intent pauseIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        Intent stopIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        stopIntent.putExtra("button", "stop");

        // Stop uses request code 1 so it stays separate from the play/pause PendingIntent, which
        // uses code 0.
        PendingIntent stopPending = PendingIntent.getBroadcast(context, 1, stopIntent, stopIntentFlags);

        int playPauseIntentFlag;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            playPauseIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            playPauseIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent playPending;
        int icon;
        String title;
        // The first action added is play/pause and the second is stop.
        // setShowActionsInCompactView(0, 1) shows both in the collapsed notification.
        if (playing) {

            pauseIntent.putExtra("button", "pause");
            playPending = PendingIntent.getBroadcast(context, 0, pauseIntent, playPauseIntentFlag);
            icon = NotificationIcons.pauseIcon;
            title = "Pause";
        } else {
            pauseIntent.putExtra("button", "play");
            playPending = PendingIntent.getBroadcast(context, 0, pauseIntent, playPauseIntentFlag);
            icon = NotificationIcons.playIcon;
            title = "Play";
        }

        builder.addAction(icon, title, playPending)
                .addAction(NotificationIcons.stopIcon, "Stop", stopPending);

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle().setShowActionsInCompactView(0, 1);
        Bitmap artBitmap = null;

        if (imagePath.startsWith("assets/")) {
            AssetManager assetManager = context.getAssets();
            String assetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(imagePath);

            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                FileInputStream stream = assetFileDescriptor.createInputStream();

                byte[] buffer = new byte[(int)assetFileDescriptor.getLength()];
                stream.read(buffer, 0, buffer.length);
                stream.close();

                artBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            artBitmap = BitmapFactory.decodeFile(imagePath);
        }

        // In case album art is missing
        if (artBitmap == null) {
            String encodedImage = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAHKnpUWHRSYXcgcHJvZmlsZSB0eXBlIGV4aWYAAHjarVdbsiypCv13FD0EUVQYjs+InkEPv5cp5n6cfU5E37iVUZWmqQgsWFBu/vP3cn/hEyKJ41Qka84eH1bWUDEQfz7nTp6fX3vwd/Bl3r0vAqYi7vE85mnrK+bTx4bCNt++zrvSTY6YIHoFP5+4T95jWycmKIYzT/bs1PZV/mSOfUM3sSb8+zMXOGMkyIvBhRkpevzKPiWeb33uFW8CFhGuGlMs+I1Rf/ade4ffnPeOvvnOV5uPX13hfLYF+ZuPbJ7St/n4HhO+o3ZP/vJiFV/8588n3601ZK15rKuc4anszKhryjPCwgZXxmdbxlXwTRiX51JcAhM7EBtAs+HqjpQCvL2IaVClRfO5d+pQkcMMBfcQOqJ3z0ksQUOPGwLeF61QosbhogCfDtQipsOrCz3n6nNeJ8HJg7AyEIQBy18v99Pk/3K9gtbaoUvk5fUV9Ao7pqHGRm7/YhUAoWU+TY9/n8t9ihv/CdgIBNPjZoGB1bcjoiX6iK344ByxLnl2/qQGlWEC4CKcnaAMIprJZ4qJMvkSQiGCHwX4VGgeIocGBCilMMgtYBNjBjgS9tnYU+hZG1I406AWAJFiRpIIEKoAizkhfgoLYqimmNillHIqSZKmmmPmnHLOJW+OqiUWLqnkUooULVWisCTJUkREpWrQCApLmrU4FVWtFYdWiK7YXbGi1hZabNxSy600adpqR/h07qnnXrp07XWEEQfSf+RR3JCho06aCKXJM808y5Spsy7E2oqLV1p5lSVLV31RM1S/okbfkPszamSobcT4WVc+UMN0KVcEbTpJGzMgFpiAeNkIbHLamHkh5rCR25h5DUiKFIAapQ3OoI0YEORJIS16sftA7o+4ucT/CbfwO+Tchu7/gZzb0Blyv+L2A2qjPhUlPgDtLNw+9XGB2LBgSg1Sd036+b5qzs9w8IodfLVfwIFeOREj1zS7s7b3wWVgjlJI6tMz4uCfHXgrvZ2hzBxnzs9DC3H4s0RA/jb43T1OeOsMaT3nAwYfj4KeuR2dogvjKOJzzXQ08SDLsxArzsIEiI79KG10rOAQ+Njou1R3JA94KtXfeaisq14L19ieHwV2tD9HuZwjHZcV0gEPHAVVhy/aTcUQxhnBk16HGdEQ+u3MV3UiZiW8YRrcs+6h0uJM+RfftW7+fza4vUPMCE7nXVMZfZqfVpCVvaHWOkJURj3SwLWm0eiuBOoG/Gw0M8w7T6PilYVPvn4VEtODW9D0Kpy9O37XUBDix1VB57wSZo09XyGeXs0tkPqEfliMMVBb5FcWrYZprNkCt88spl1Anms4ZkzRnosFUKkVmBRe7oSJ+mCOva6GKH+tGWZNThbfjDQ9gaDI3EcFh04tRXvtJx+9FvUFUfEc6nWCzgxy8EQrZ56pV/j0nOt8r5Y4QWY0OVk2VmyeKAjmNzvCzY4MYnviBi0eAmcnLepaPUo1dH2g52cB4tQ8zm9WKAFXOjIDcspcGNBLulGOC0UbqV4RwxybQZjVFnia5ZzBiGKDuDISou0U2U9Z+y7FFjEGGhj7LA6k5QT9ZHRHJ1mYcrKwxE87ghjA6NW3m+nonsYsZsf260x8WQicdcMvi8l1CBdLzb6J+CZwDUVrSWZA3q2WZZZeKWCWy0q7iXhESJ68LHfZDNpd3fEIcQmGGtx6Ld4qS16W/dAI88MeELKWaCDbant9FvMfvIEAO/Y1lL9Y3jxSdnPY0+5qzoaK5CrGoDe9e027rB3alHkD3BtvMv7U6FFit1R92KbyJhYnFKrLY0KNrrVsMETaBfoE5NKBYtzX0Wf2wChvJ8RRejt6X/+qeuNnn2vpiQV6BIUmyKu6DNL2nPDom8stTFHbSzjZkFWB5mp54FClocOpfqB0OzHuz2VIpFK0ygDlQzfUF3KHoliqujFi71u3e17NpoV/HVWR8qNcnrkltd6iBWDTcFZdyY7sCKM5zUPa0B9EMboG20i+FL1z1qBBwUbCHkETRc4oRN/M2qoLN2PClguylg9FoYWwsEWpO/zn2gRPMurj5TTUUmg9TC6jVapmoRBqXYwXdjxUi+WBv1khjVuC4NNrxsy8ChqLy1LYbq5B42clIFvx0t3YpcPZZUTtyHxj96YdRyezAsXmEgZfLh4ib6UcT1fkdmntdnJPERVG5w1Mv9LJ9IZ2poRm3kXjSGK8Db6Y4MMp7nQYbPpK5Bs/A5ZNy76ZIjok884o1Jn1EgwSyhtDgkNgmFEAmHEmo3VP3+5l3HKGqB4d3PvKc4tyaSYlfyQ7Wmvr67b2oxtwuOkRhY6Vrf8AFGG6ZF0MqNQqydyVOPZp4cAdbePieAnyh87EPwXyz23fO+xpGv5oSC99T0YMnqILQW3/X9Zl8PS7GUAlqGJRnvoMsZWzaHj8A+jBIgH8049GP3V7a6j37l+uPGfml7wM3gAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAuIwAALiMBeKU/dgAAAAd0SU1FB+QCDAYbJ3mmHa8AAANzSURBVDjLXZPdT1NnAId/79v3fLQU2toGmB3DFrUIwiSCECUYXcbMspj4kXQX426JSwzjTwBuzS7cTJa5K5ZesWXJNk22ZHGDLFmcUyiKRBOhhVJpKaWfpz2n55z33ZWZ23P1u3jy3P0I/sdMLEbaPB4m2byvRSZdKgT0hr2uO6QnG6WSNTMxIV73yasxPz+PutKk2IJPKhKb8itSML29gYDHA0EU1LlIW8T+XHE4bkE3jWg0+m9genoafYPDfkvwO4yYIwEtRaqpTfz8611ovrcwNPoemt/oBKFEMEr/gi0+oJaVj0ajoAAwOnpOcSvqHa/TNRL2qUROLcGf/RHXL7ZhYtiNFyuLMA0DACWUsmEGcbehaSoA0K1YjDipmPQq8kizzIhUSKKRug9BFThbvOiJHIJLz2FnMwVGVAhOiYBjmCiuyVgsRuiqojBZiCmVcCJqBSRX7oETB3JVJ9YzXmSzNs73tSPz7CGkWhm8IWCaICZnU5vprES5ZfQ3dC3ITR2F/C5+Wcrj0X4Y3s4zqOQILB5EV88YTrbWkU+uQtctaHUOQp0H3e7Wt1mtYYSZVgbhTqiSjLMjI/CX8zgUGUIwuAcqK5BdXhwLHcZPT7cQDkRgcwrTFmAOFmZavUo4t2AaNchUoLy/By2TQIMxhI6fQHL9OTrqLjSrElJrf2NftzEwOA5wBqteI3SvWEjWqmVUinlkdzNYWHuBfUGxkUxhJ68hHOmH5GxCW8dzXBg0UMikYWhpEGGiWComafzpg8e1ammnbjWQKZShuL0I9QbR5pfR6iJwMA7eeAa1aQdnz1/F6TOnsbr6CK0+ZFYe319xXLn8kW1YlpO5Ws5ptSrxyDbG+0qobKzh5eYWSOUBQse2QbgA9Qyia+B9JBIJkdtNf/bxuPGbY2FhAeoB73JvqPVCORVvH3v3CnF5ImjO3UPX0ToOhkxAt0FVGVwdghroET6fP37j5s1rM7f+MCgAnOo/Wdle+eFSZ8eRePfxEyLQFkD7WDtYwAlhAZW0CSJTmIYq9l4m4vGHy5cORwYrAOAAgMXFRfx+8Vrp6+TGt91Hui0rlzjaxJaaZNUGL5igbgmGhOzmzptffPX9n590D5zKzM7O/veNr5ibm6PffHnD++mH+kD7ASVUeqKhoLLEd4v7y+/0RovXb9/mr/v/AAcDjhBJ9mH2AAAAAElFTkSuQmCC";
            artBitmap = BitmapFactory.decodeByteArray(Base64.decode(encodedImage, Base64.DEFAULT), 0, Base64.decode(encodedImage, Base64.DEFAULT).length);
        }
        // Fallback colour for when Palette finds no dominant swatch in the artwork.
        int defaultColor = 0xF8E398;
        // The artwork's dominant colour tints the notification through setColorized and setColor.
        int notificationColor = Palette.from(artBitmap).generate().getDominantColor(defaultColor);

        String titleValue = (playingRadio)? trackName : albumName;
        String subtitleValue = (playing && playingRadio)?
                metadataTitle : (playing && !playingRadio)?
                trackName : statusText;

        builder.setStyle(mediaStyle)
                .setContentTitle(titleValue)
                .setContentText(subtitleValue)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingMainIntent)
                .setLargeIcon(artBitmap)
                .setSmallIcon(playingRadio? NotificationIcons.radioSmallIcon : NotificationIcons.defaultIcon)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setColorized(true)
                .setColor(notificationColor);

        // 0 on older levels; from API 33 the media-playback type is passed to startForeground.
        int startForegroundFlag;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForegroundFlag = 0;
        } else {
            startForegroundFlag = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification mNotification = builder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, mNotification);
        } else {
            startForeground(NOTIFICATION_ID, mNotification, startForegroundFlag);
        }
        notificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Runs on the Timer thread. It only posts a message, so the handler reads the player on its
     * own looper. Radio mode posts nothing, because live streams get no progress updates.
     */
    public static class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            if(!playingRadio) {
                Message msg = updateHandler.obtainMessage();
                updateHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Only IcyInfo entries are handled. Each one updates metadataTitle, refreshes the notification
     * subtitle, and sends a fresh getStatus map.
     */
    @Override
    public void onMetadata(Metadata metadata) {

        for(int i=0; i<metadata.length(); i++){
            Metadata.Entry entry = metadata.get(i);

            if (entry instanceof IcyInfo){
                IcyInfo icyInfo = (IcyInfo) entry;

                // A null ICY title becomes an empty string, so the notification and status never
                // carry null.
                metadataTitle = (icyInfo.title != null) ? icyInfo.title : "";
                Log.d(logTag, "Metadata Title: " + metadataTitle);

                Context context = getApplicationContext();
                // The flag passed is true only when getPlaybackState() returns STATE_READY and
                // getPlayWhenReady() is true.
                showNotification(context, (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()));

                if (methodChannel != null) {
                    Map<String, Object> status = getStatus();
                    methodChannel.invokeMethod("onPlayerStateChanged", status);
                }
            }
        }
    }

    /**
     * The status map is built from the callback's arguments before any state handling and is sent
     * at the end, even after a track change. Its audio_id is therefore the track that was playing
     * when the state changed.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Map<String, Object> status = new HashMap<>();
        status.put("play_when_ready", playWhenReady);
        status.put("playback_state", playbackState);
        status.put("image_path", imagePath);
        status.put("playing_radio", playingRadio);

        // Album mode reports album and track ids; radio mode reports the station name and ICY
        // title instead.
        if (!playingRadio) {
            status.put("album_id", currentAlbum.getAudioId());
            status.put("audio_id", currentAlbum.getChildren().get(currentIndex).getAudioId());
            status.put("audio_name", trackName);
            status.put("album_name", albumName);
        } else {
            status.put("radio_name", trackName);
            status.put("meta_data_title", metadataTitle);
        }


        // 3: ready
        if (playWhenReady && playbackState == Player.STATE_READY) {

            statusText = "Playing...";
            showNotification(getApplicationContext(), true);
            // Copies the ready value (STATE_READY) into lastPlayerState.
            lastPlayerState = defaultPlayerState;

        } else if (playWhenReady) {
            // Audio End Scenario is at state 4 (ended)
            if(playbackState == Player.STATE_ENDED) {

                // Example with 3 tracks: track 1 ending moves to index 2 and plays it. Track 2
                // ending sets "Ended" and goes back to index 0. In radio mode the stream simply
                // shows "Ended".
                if(!playingRadio && currentAlbum.getChildren().size() > currentIndex + 1) {
                    currentIndex++;
                    // The player is in STATE_ENDED, not READY, so startPlayback reloads the source
                    // for the next track.
                    playAlbumAudio();
                } else {
                    statusText = "Ended";

                    if (!playingRadio) {
                        currentIndex = 0;
                    }

                    showNotification(getApplicationContext(), false);
                }

            } else if (playbackState == Player.STATE_BUFFERING) {
                // 2: buffering
                statusText = "Buffering...";
                showNotification(getApplicationContext(), true);

            } else if (playbackState == Player.STATE_IDLE) {
                // 1: idle
                statusText = "";
                // Idle and ready-but-not-playing states clear the status text and show the play
                // button.
                showNotification(getApplicationContext(), false);

            } else if (playbackState == Player.STATE_READY) {
                statusText = "";
                showNotification(getApplicationContext(), false);
            }
        } else {
            // Only the text changes here; pausePlayback refreshes the notification itself when it
            // pauses.
            statusText = "Paused";
        }

        if (methodChannel != null) {
            methodChannel.invokeMethod("onPlayerStateChanged", status);
        }
    }

    /**
     * Shows the player's error message in a long toast on the application context.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        // show a toast notification with error
        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Returned from onBind, so a client in the same process can call this service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public RadioPlayerService getService() {
            // Return this instance so clients can call public methods
            return RadioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * A player exists from creation on, so the binder and the intent commands can use it straight
     * away.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initPlayer();
    }

    /**
     * Reads an "action" extra and dispatches to the playback methods. A null intent returns
     * START_NOT_STICKY; otherwise the result is the Service default from super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;
        String url;
        String title;
        String type;
        String imagePath1;

        if (intent == null) {
            return START_NOT_STICKY;
        }

        action = intent.getStringExtra("action");

        // "play" starts a single URL with its title and image. Only the "radio" type switches
        // radio mode on.
        if (action.equals("play")) {
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
            imagePath1 = intent.getStringExtra("image_path");
            type = intent.getStringExtra("type");

            if (type.equals("radio")) {
                playingRadio = true;
            }

            startPlayback(url, title, imagePath1);
        } else if (action.equals("playAlbum")) {
            // "playAlbum" stores the paths and image, parses the album JSON with Gson into
            // AudioItem, selects the starting track (0 by default), switches to album mode, and
            // clears any radio metadata before playing.
            String playlistJsonString = intent.getStringExtra("data");
            dataDirectory = intent.getStringExtra("dataDir");
            assetBaseUrl = intent.getStringExtra("baseUrl");
            imagePath = intent.getStringExtra("image_path");
            currentAlbum = new Gson().fromJson(playlistJsonString, AudioItem.class);
            currentIndex = intent.getIntExtra("index", 0);
            playingRadio = false;
            metadataTitle = "";
            playAlbumAudio();

        } else if (action.equals("pause")) {
            pausePlayback();
        } else if (action.equals("stop")) {
            stopPlayback();
        } else if (action.equals("playIfPaused")) {
            resumePlayback();
        } else if (action.equals("seekTo")) {
            // The position comes from the "milisecs" extra; when it is missing, the seek goes to
            // 0.
            int pos = intent.getIntExtra("milisecs", 0);
            seekTo(pos);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives up audio focus and releases the player. Clearing player and trackName means a new
     * service instance starts from scratch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        audioManager.abandonAudioFocus(this);
        if (player != null) {
            player.release();
        }
        player = null;
        trackName = "";
    }

    /**
     * Removes the shared notification by its id. stopPlayback uses this only below API 5.
     */
    public final void cancelNotification(Context context) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The AudioManager focus-loss constants are negative and the gain constants positive, so
     * focusChange <= 0 counts as a loss. A loss pauses only a player that is playing or buffering
     * with play requested, and records whether it did so.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0) {
            hasAudioFocus = false;

            if (player != null) {
                // 3: ready, 2: buffering
                if ((player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) && player.getPlayWhenReady()) {
                    pausedForFocus = false;
                    pausePlayback();

                } else {
                    pausedForFocus = true;
                }
            }

        } else {
            hasAudioFocus = true;
            // Resumes only if the matching loss did the pausing, so a track the user paused stays
            // paused when focus returns.
            if (player != null && !pausedForFocus) {

                if ((player.getPlaybackState() == Player.STATE_READY) && !player.getPlayWhenReady()) {
                    // With an empty URL, startPlayback reuses currentUrl and keeps the current
                    // name and image. The state is STATE_READY and getPlayWhenReady() is false, so
                    // the source is not reloaded.
                    startPlayback("", "", "");
                }
            }
        }
    }

}
