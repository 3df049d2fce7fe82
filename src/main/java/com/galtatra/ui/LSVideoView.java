/*
 * A plain VideoView for the intro; its constructor lets layout XML inflate it.
 */
package com.galtatra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The intro video's view.
 */
public class LSVideoView extends VideoView {

    public LSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
