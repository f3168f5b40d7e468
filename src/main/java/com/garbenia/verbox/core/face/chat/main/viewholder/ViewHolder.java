/*
 * Base holder around one TextView; Set writes the given text into it.
 */
package com.garbenia.verbox.core.face.chat.main.viewholder;

import android.widget.TextView;

public abstract class ViewHolder {
    public TextView tv1;

    public ViewHolder(TextView tv1) {
        this.tv1 = tv1;
    }

    public void Set(String text) {
        tv1.setText(text);
    }
}
