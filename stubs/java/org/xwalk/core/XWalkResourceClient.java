// Stand-in for the Crosswalk web runtime (a renderer, not served by any registry): the client an
// XWalkView asks, for each URL it loads, whether to serve the resource itself.
package org.xwalk.core;

import java.io.InputStream;
import java.util.Map;

public class XWalkResourceClient {
    private final XWalkView mView;

    public XWalkResourceClient(XWalkView view) {
        mView = view;
    }

    /** Returns the response to use instead of loading the URL, or null to load it normally. */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(mimeType, encoding, data, 200, "OK", null);
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data,
            int statusCode, String reasonPhrase, Map<String, String> responseHeaders) {
        return new XWalkWebResourceResponse(mimeType, encoding, data, statusCode, reasonPhrase, responseHeaders);
    }
}
