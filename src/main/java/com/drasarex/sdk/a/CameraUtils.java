/*
 * Picks a camera preview size by aspect ratio and height, and searches a view tree depth-first for
 * its first SurfaceView.
 */
package com.drasarex.sdk.a;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        float ratio = (float)w / h;
        List<Camera.Size> adequateSizes = new ArrayList<Camera.Size>();
        for (Camera.Size size : sizes) {
            float r = (float)size.width / size.height;
            // Only sizes whose ratio exactly equals w/h and whose height lies strictly between 400
            // and 1000 qualify; for 16 and 9, 1280x720 qualifies but 1920x1080 does not.
            if (r == ratio && size.height > 400 && size.height < 1000) {
                adequateSizes.add(size);
            }
        }
        // If nothing qualifies, the first listed size is returned; otherwise the qualifying size
        // with the smallest height wins.
        Camera.Size currentSize = sizes.get(0);
        if (adequateSizes.size() > 0){
            currentSize = adequateSizes.get(0);
            for (Camera.Size size : adequateSizes) {
                if (size.height < currentSize.height) {
                    currentSize = size;
                }
            }
        }
        return currentSize;
    }


    public static SurfaceView findSurfaceView(View v) {
        SurfaceView surface = null;

        if (v == null)
            return null;
        else if (v instanceof SurfaceView) {
            surface = (SurfaceView) v;
        }
        else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are tried in index order, and the search stops at the first match.
            for (int i = 0; i < g.getChildCount(); ++i) {
                surface = findSurfaceView(g.getChildAt(i));

                if (surface != null)
                    break;
            }
        }

        return surface;
    }
}
