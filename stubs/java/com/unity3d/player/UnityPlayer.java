// Stand-in for Unity's player view: Unity is the host engine and is not rebuilt here. A Unity build
// brings the real class.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Holds the SurfaceView that Unity renders into, and logs the messages sent to Unity's objects.
 */
public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs under the tag Unity; Unity's own UnitySendMessage delivers the message to the
        // named game object.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
