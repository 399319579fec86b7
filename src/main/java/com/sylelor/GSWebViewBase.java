/*
 * The game's web view. Page script reaches the listener's sendString through the "GSWebView"
 * JavaScript interface. Back is swallowed while swallowKey is set; otherwise it is reported through
 * the listener's onKeyDownSwallowKeyNO (a pop-up over the page is closed that way).
 */
package com.sylelor;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class GSWebViewBase extends WebView {

    public interface IGSWebViewListener {
        void sendString(String string);

        void onKeyDownSwallowKeyNO();
    }

    private IGSWebViewListener mWebViewListener = null;
    private boolean mIsSwallowKey = false;

    public GSWebViewBase(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sendString(String string) {
                if (mWebViewListener != null) {
                    mWebViewListener.sendString(string);
                }
            }
        }, "GSWebView");
    }

    public void setWebViewFocusable(boolean isFocusable) {
        setFocusable(isFocusable);
        setFocusableInTouchMode(isFocusable);
    }

    public void setWebViewListener(IGSWebViewListener webViewListener) {
        mWebViewListener = webViewListener;
    }

    public void setSwallowKey(boolean isSwallowKey) {
        mIsSwallowKey = isSwallowKey;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (!mIsSwallowKey && mWebViewListener != null) {
            mWebViewListener.onKeyDownSwallowKeyNO();
        }
        return true;
    }
}
