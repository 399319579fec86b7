/*
 * A pop-up web page over the purchase page: a GSWebViewBase under a close button.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class GSWebViewPopupLayout extends LinearLayout {

    private final GSWebViewBase mWebView;
    private final Button mCloseButton;

    public GSWebViewPopupLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // An alpha of 160 out of 255 covers what lies under the pop-up with about 63 percent black
        // while leaving it visible.
        setBackgroundColor(Color.argb(160, 0, 0, 0));

        mCloseButton = new Button(context);
        mCloseButton.setText("Close");
        // Added first, so in this vertical layout the close button sits above the web view.
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mWebView = new GSWebViewBase(context);
        // Zero height with weight 1 makes the web view take all the height left under the button.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setWebViewURL(String url, View.OnClickListener closeListener) {
        // Each call replaces the previous close listener; until one is set, the button does
        // nothing.
        mCloseButton.setOnClickListener(closeListener);
        mWebView.loadUrl(url);
    }

    /**
     * Hands this pop-up's web view to the page that asked for a new window.
     */
    public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closeListener) {
        mCloseButton.setOnClickListener(closeListener);
        // This pop-up's own web view becomes the target of the new-window request, so the new
        // window's pages load inside this layout.
        transport.setWebView(mWebView);
    }

    public void setWebViewFocusable(boolean isFocusable) {
        mWebView.setWebViewFocusable(isFocusable);
    }

    public void setWebViewListener(GSWebViewBase.IGSWebViewListener webViewListener) {
        mWebView.setWebViewListener(webViewListener);
    }

    public void requestWebViewFocus() {
        mWebView.requestFocus();
    }

    public void onResume() {
        // Passes the host's lifecycle on, so the web view pauses and resumes its processing along
        // with the game.
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }
}
