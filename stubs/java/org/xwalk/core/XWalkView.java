// Stand-in for the Crosswalk web runtime (a renderer, not served by any registry): a plain view that
// renders nothing. It keeps the URL it loads, runs the resource client's interception for each load
// and keeps the served response (its stream is closed on the next load or on destroy); JavaScript
// interfaces, settings and pause/show state are only kept.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    private final XWalkSettings mSettings = new XWalkSettings();
    private final Map<String, Object> mJavascriptInterfaces = new HashMap<>();
    private XWalkResourceClient mResourceClient;
    private XWalkWebResourceResponse mResponse;
    private String mUrl;
    private boolean mTimersPaused;
    private boolean mHidden;
    private boolean mDestroyed;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    /** Loads url (null unloads the page: getUrl() then returns null). */
    public void loadUrl(String url) {
        closeResponse();
        mUrl = url;
        if (url == null || mResourceClient == null) {
            return;
        }
        final Uri uri = Uri.parse(url);
        mResponse = mResourceClient.shouldInterceptLoadRequest(this, () -> uri);
    }

    public String getUrl() {
        return mUrl;
    }

    public void pauseTimers() {
        mTimersPaused = true;
    }

    public void resumeTimers() {
        mTimersPaused = false;
    }

    public void onHide() {
        mHidden = true;
    }

    public void onShow() {
        mHidden = false;
    }

    public void onDestroy() {
        closeResponse();
        mJavascriptInterfaces.clear();
        mDestroyed = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    private void closeResponse() {
        if (mResponse != null && mResponse.getData() != null) {
            try {
                mResponse.getData().close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        mResponse = null;
    }
}
