/*
 * Shared holder of the game's activity, context and GL view, through which modules reach the UI
 * thread and the engine's GL thread.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GSGameInstance {

    /**
     * It is created eagerly when the class loads, so getSharedInstance never returns null. Its
     * fields stay null until init runs.
     */
    private static final GSGameInstance sSharedInstance = new GSGameInstance();

    private GLSurfaceView mGLSurfaceView = null;
    private Activity mActivity = null;
    private Context mContext = null;

    public static GSGameInstance getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * Call this before any module asks for the activity or context. Before it, both getters return
     * null and runOnUIThread would dereference a null activity.
     */
    public void init(GLSurfaceView glSurfaceView, Activity activity, Context context) {
        mGLSurfaceView = glSurfaceView;
        mActivity = activity;
        mContext = context;
    }

    /**
     * This replaces only the GL view and leaves the activity and context as init set them.
     */
    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mContext;
    }

    public void runOnUIThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Hands the runnable to cocos2d-x, which runs it on the engine's GL thread rather than the
     * caller's thread.
     */
    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
