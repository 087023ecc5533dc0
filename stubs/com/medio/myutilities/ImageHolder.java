// Replacement written for this app: the row an image view shows, kept as its tag.
package com.medio.myutilities;

import android.widget.ProgressBar;

public class ImageHolder {
    public final int position;
    public final ProgressBar progress;

    public ImageHolder(int position, ProgressBar progress) {
        this.position = position;
        this.progress = progress;
    }
}
