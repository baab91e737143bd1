// Stand-in for the Crosswalk web runtime (a renderer, not served by any registry): the settings of one
// XWalkView; the setters only keep their values.
package org.xwalk.core;

public class XWalkSettings {
    private boolean mJavaScriptEnabled;
    private boolean mDomStorageEnabled;
    private boolean mDatabaseEnabled;
    private int mCacheMode = -1;
    private boolean mAllowContentAccess = true;
    private boolean mAllowFileAccess = true;
    private boolean mAllowFileAccessFromFileURLs;
    private boolean mAllowUniversalAccessFromFileURLs;
    private boolean mSupportZoom = true;
    private boolean mBuiltInZoomControls;
    private boolean mMediaPlaybackRequiresUserGesture = true;

    public void setJavaScriptEnabled(boolean flag) {
        mJavaScriptEnabled = flag;
    }

    public void setDomStorageEnabled(boolean flag) {
        mDomStorageEnabled = flag;
    }

    public void setDatabaseEnabled(boolean flag) {
        mDatabaseEnabled = flag;
    }

    public void setCacheMode(int mode) {
        mCacheMode = mode;
    }

    public void setAllowContentAccess(boolean allow) {
        mAllowContentAccess = allow;
    }

    public void setAllowFileAccess(boolean allow) {
        mAllowFileAccess = allow;
    }

    public void setAllowFileAccessFromFileURLs(boolean flag) {
        mAllowFileAccessFromFileURLs = flag;
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        mAllowUniversalAccessFromFileURLs = flag;
    }

    public void setSupportZoom(boolean support) {
        mSupportZoom = support;
    }

    public void setBuiltInZoomControls(boolean enabled) {
        mBuiltInZoomControls = enabled;
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        mMediaPlaybackRequiresUserGesture = require;
    }
}
