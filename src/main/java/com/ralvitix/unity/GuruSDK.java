/*
 * Forwards text messages from Java to a Unity GameObject by reflectively calling Unity's static
 * UnityPlayer.UnitySendMessage. initSDK stores the target object name and method name in static
 * fields, and sendMessage reads them on every call. A message sent before initSDK, or while either
 * name is null or empty, is only logged and then dropped. callUnity reports lookup or invocation
 * failures by returning false instead of throwing.
 */
package com.ralvitix.unity;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuruSDK {
	
    private static final String TAG = "[U3D]";

    /**
     * Target GameObject name and method name, both null until initSDK sets them.
     */
    private static String unityObjectName;
    private static String unityCallback;

    public static boolean callUnity(
            String unityKeyObject,
            String unityKeyCallback,
            String message
    ) {
        try {
            Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = UnityPlayer.getMethod(
                    "UnitySendMessage",
                    new Class[]{String.class, String.class, String.class}
            );
            // UnitySendMessage is static, so invoke ignores the receiver argument; an exception
            // raised inside Unity arrives as InvocationTargetException and yields false.
            method.invoke(UnityPlayer, unityKeyObject, unityKeyCallback, message);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        } catch (NoSuchMethodException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        } catch (InvocationTargetException ex) {
            return false;
        }
    }

    public static void initSDK(String unityObjectName, String unityCallback) {
        GuruSDK.unityObjectName = unityObjectName;
        GuruSDK.unityCallback = unityCallback;
    }

    public static void sendMessage(Object msg) {
        if (isNullOrEmpty(unityObjectName) || isNullOrEmpty(unityCallback)) {
            Log.d(TAG, "=== Unity key object is not available, NAME:[" + unityObjectName + "]" + "    METHOD:[" + unityCallback + "]");
            return;
        }
        // String.valueOf turns a null msg into the text "null" instead of failing; callUnity's
        // boolean result is ignored.
        callUnity(unityObjectName, unityCallback, String.valueOf(msg));
    }

    /**
     * Only null and zero-length strings count as empty, so " " is treated as a real name.
     */
    public static boolean isNullOrEmpty(final String ptext){
        if(ptext == null){
            return true;
        }
        if(ptext.equals("")){
            return true;
        }
        return false;
    }
    
}
