// Stand-in for the Flutter engine's ActivityPluginBinding: only the member that the plugin calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
