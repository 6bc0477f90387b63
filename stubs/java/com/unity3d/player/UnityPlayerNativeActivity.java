// Stand-in for Unity's activity: Unity is the host engine and is not rebuilt here. A Unity build
// brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a new UnityPlayer as its content.
 */
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also passes pause and resume on to its player; this one does not.
        setContentView(new UnityPlayer(this));
    }
}
