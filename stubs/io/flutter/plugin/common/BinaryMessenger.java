// Stand-in for the Flutter engine (not served by any registry): only what the plugins call.
package io.flutter.plugin.common;

/**
 * The link to the Dart side. Channels register their handlers here by name and send their calls
 * to Dart through it; whoever plays the Dart side implements it. No message codec is involved:
 * calls pass as MethodCall objects.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
