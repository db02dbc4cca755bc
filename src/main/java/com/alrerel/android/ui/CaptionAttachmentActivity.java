package com.alrerel.android.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.utils.Ui;

import java.util.ArrayList;

/**
 * Base of the caption screens. Extras: files_selected (paths), attachId, name (the chat's title).
 * The result carries medias and captions, two lists matched by index, and the attachId.
 */
public abstract class CaptionAttachmentActivity extends AbstractBaseActivity {

    protected ArrayList<String> filePaths;
    private boolean mKeyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePaths = getIntent().getStringArrayListExtra("files_selected");
        enableHomeUp();
        setTitle(getIntent().getStringExtra("name"));
        final View root = findViewById(android.R.id.content);
        // The soft keyboard is taken to be up when it covers more than 100dp of the window.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                boolean keyboardVisible = root.getRootView().getHeight() - visible.bottom > Ui.dp(100);
                if (keyboardVisible != mKeyboardVisible) {
                    mKeyboardVisible = keyboardVisible;
                    if (keyboardVisible) {
                        onKeyboardVisible();
                    } else {
                        onKeyboardHidden();
                    }
                }
            }
        });
    }

    /**
     * Hook for subclasses; the base screen has nothing to rearrange.
     */
    protected void onKeyboardVisible() {
    }

    protected void onKeyboardHidden() {
    }

    @OnClick(R.id.send)
    public abstract void sendButtonClicked();

    protected void sendButtonClicked(Intent result) {
        result.putExtra("attachId", getIntent().getIntExtra("attachId", -1));
        setResult(RESULT_OK, result);
        finish();
    }
}
