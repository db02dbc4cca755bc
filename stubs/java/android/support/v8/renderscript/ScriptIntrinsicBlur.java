// Stand-in for renderscript-v8 (not served): no renderer here, so forEach copies the input to the output unblurred.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    public void forEach(Allocation output) {
        output.mBitmap = mInput.mBitmap.copy(mInput.mBitmap.getConfig(), true);
    }

    public void destroy() {
        mInput = null;
    }
}
