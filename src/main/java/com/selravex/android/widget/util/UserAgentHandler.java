/*
 * On message 0, builds a WebView from the owning HttpHandler's context and copies its default user
 * agent string into the shared HttpHandler.userAgent. The WebView is created on the thread of this
 * handler's looper, and any other message is ignored.
 */
package com.selravex.android.widget.util;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

final class UserAgentHandler extends Handler {
    private HttpHandler httpHandler;

    UserAgentHandler(HttpHandler httpHandler) {
        this.httpHandler = httpHandler;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                WebView view = new WebView(this.httpHandler.context);
                view.layout(0, 0, 0, 0);
                HttpHandler.userAgent = view.getSettings().getUserAgentString();
                break;
            default:
                break;
        }
    }
}
