/*
 * Static entry points that pass events from Java into the JavaScript runtime. Each builds a small
 * script and evaluates it through the Cocos2dx JS bridge; there is also a one-shot flag check.
 */
package com.sylelor.activity;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class GSJSNativeMethod {

    // The first call only sets this flag and reports false.
    static private boolean isRunJS = false;

    /**
     * fName is not read; every call after the first returns true, whoever makes it.
     */
    public static boolean postSylelorSDK(String fName) {

        if (isRunJS == false) {

            isRunJS = true;

            return false;
        }

        return true;
    }


    public static void postSylelorSDKWithValue(String fName, String jsonString_value) {
    }


    public static void postNotificationMessage(String key) {
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("key", key);
        // JSONObject writes key as a quoted, escaped JSON string that the script reads back as
        // jv.key. For key "pause" the script is (function(){var jv =
        // {"key":"pause"};GS.dispatchCustomEvent(jv.key);})();
        JSONObject jsonObject = new JSONObject(obj);

        String script = String.format("(function(){var jv = %s;" + "GS.dispatchCustomEvent(jv.key);" + "})();", jsonObject.toString());
        Cocos2dxJavascriptJavaBridge.evalString(script);
    }

    public static void postNotificationMessageWithValue(String key, String value) {
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("key", key);
        obj.put("value", value);
        JSONObject jsonObject = new JSONObject(obj);

        // Same as postNotificationMessage, but the object also carries value, which the script
        // passes as the second argument to GS.dispatchCustomEvent.
        String script = String.format("(function(){var jv = %s;" + "GS.dispatchCustomEvent(jv.key, jv.value);" + "})();", jsonObject.toString());
        Cocos2dxJavascriptJavaBridge.evalString(script);
    }
}
