/*
 * Stand-in for the UI engine's host activity. The engine that draws the app's UI is not in this
 * repo and is not rebuilt: this activity only makes one EngineHost when Android creates it and
 * hands it to configureFlutterEngine, where the app wires its channels.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class EngineActivity extends Activity {
    /** The engine of this activity; the UI side reaches the channels through it. */
    public EngineHost engineHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineHost = new EngineHost();
        configureFlutterEngine(engineHost);
    }

    public void configureFlutterEngine(EngineHost engineHost) {}
}
