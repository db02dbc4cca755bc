// Stand-in for renderscript-v8 (ships with the SDK build tools, not served): a context for Allocation and
// ScriptIntrinsicBlur, which copy bitmaps instead of rendering.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
