// Stand-in for the Crosswalk web runtime's application base class (a renderer, not served by any registry):
// a plain Application, nothing more is needed by the app.
package org.chromium.content.app;

import android.app.Application;

public class ContentApplication extends Application {
}
