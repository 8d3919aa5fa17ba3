/*
 * Static helpers with no shared state; each makes a single Android media, surface, webkit tracing
 * or view call, or does nothing, and returns the call's result directly; since most share the name
 * m, callers pick one by argument types.
 */
package androidx.tracing;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes buffer, offset and length through unchanged and returns the reader's count; any
     * IOException reaches the caller.
     */
    public static /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static /* synthetic */ long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static /* synthetic */ MediaParser.InputReader m(Object object) {
        // Throws ClassCastException for an object that is not an InputReader; null passes through.
        return (MediaParser.InputReader) object;
    }

    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Needs its own name because a no-argument m already exists; the same holds for m_4 and m$1.
     */
    public static /* synthetic */ TracingConfig.Builder m_3() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * Does nothing and returns.
     */
    public static /* synthetic */ void m_4() {
    }

    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        // Hands the list as-is to the View method on the time bar.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ void m$1() {
    }
}
