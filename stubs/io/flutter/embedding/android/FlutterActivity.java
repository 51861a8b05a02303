/*
 * Stand-in for Flutter's host activity. The Flutter engine that draws the app's UI is not in this
 * repo and is not rebuilt: this activity only makes one FlutterEngine when Android creates it and
 * hands it to configureFlutterEngine, where the app wires its channels.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** The engine of this activity; the UI side reaches the channels through it. */
    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}
}
