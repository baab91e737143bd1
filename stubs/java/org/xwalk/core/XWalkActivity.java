// Stand-in for the Crosswalk web runtime (a renderer, not served by any registry): an activity that
// reports the runtime ready once; onXWalkReady() is posted to the main looper after the first onResume.
package org.xwalk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class XWalkActivity extends Activity {
    private boolean mReady;
    private boolean mReadyPosted;

    /** Called once, on the main thread, when the runtime is ready (isXWalkReady() is true by then). */
    protected abstract void onXWalkReady();

    public boolean isXWalkReady() {
        return mReady;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mReadyPosted) {
            mReadyPosted = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isDestroyed()) {
                    return;
                }
                mReady = true;
                onXWalkReady();
            });
        }
    }
}
