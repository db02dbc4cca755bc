// Stand-in for renderscript-v8 (not served): the pixel format of an allocation.
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
