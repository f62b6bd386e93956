// Stand-in for the Flutter engine (not served by any registry): only what the plugins call.
package io.flutter.embedding.engine.loader;

/** Finds a Flutter app's assets, which lie in the APK's assets under flutter_assets/. */
public class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
