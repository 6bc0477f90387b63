/*
 * Declares JNI entry points and loads their native library, reporting success as a boolean.
 */
package com.drasarex.sdk.base;

public class NativeInterface {

    private static final String LIBRARY_NAME = "HiARWrapper";

    public static native boolean hiarObtainCameraImage(byte[] bytes, int width, int height);

    public static native boolean hiarProcessFrame();

    public static boolean loadNativeLibrary(){
        boolean loadSuccess = false;
        try {
            System.loadLibrary(LIBRARY_NAME);
            loadSuccess = true;
        }catch (Exception | UnsatisfiedLinkError e){
            loadSuccess = false;
        }
        return loadSuccess;
    }
}
