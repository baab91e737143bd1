// Stand-in for the Crosswalk web runtime (a renderer, not served by any registry): the request the view
// hands to XWalkResourceClient.shouldInterceptLoadRequest.
package org.xwalk.core;

import android.net.Uri;

public interface XWalkWebResourceRequest {
    Uri getUrl();
}
