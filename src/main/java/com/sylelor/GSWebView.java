/*
 * The game's full-screen web layout over the GL view. Its web view hands page script to the listener
 * and stays hidden, so that the game shows through.
 */
package com.sylelor;

import android.widget.FrameLayout;
import android.widget.TextView;

public class GSWebView extends FrameLayout {

    private GSWebViewBase mWebView;

    public GSWebView(GSWebViewBase.IGSWebViewListener webViewListener) {
        super(GSGameInstance.getSharedInstance().getActivity());
        mWebView = new GSWebViewBase(getContext());
        mWebView.setWebViewListener(webViewListener);
        mWebView.setVisibility(GONE);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A one-pixel text view that can take focus for the menu and the soft keyboard.
     */
    public void addMenuDummyTextView() {
        TextView textView = new TextView(getContext());
        textView.setFocusableInTouchMode(true);
        addView(textView, new LayoutParams(1, 1));
    }

    public void onDestroy() {
        if (mWebView != null) {
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }
}
