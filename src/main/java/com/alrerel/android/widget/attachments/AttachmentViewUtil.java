package com.alrerel.android.widget.attachments;

import android.view.View;
import android.view.ViewParent;

/**
 * View helpers shared by the attachment views.
 */
public class AttachmentViewUtil {

    /**
     * Walks up from the view's parent and returns the first ancestor with the given id, or null.
     */
    public static ViewParent findParentRecursively(View view, int id) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof View && ((View) parent).getId() == id) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
