/*
 * Holds a picked attachment with its bytes, an optional preview and an oversize flag.
 */
package com.melrotec.mobile;

import android.graphics.Bitmap;

/** 选中的附件。 */
class PickedAttachment {
    String name = "";
    String mime = "";
    long size;
    byte[] bytes;
    boolean image;
    Bitmap preview;
    boolean tooLarge;
}
