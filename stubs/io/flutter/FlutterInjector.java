// Stand-in for the Flutter engine (not served by any registry): only what the plugins call.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Hands out the engine's shared services; here only the asset loader. */
public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    private FlutterInjector() {
    }

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
