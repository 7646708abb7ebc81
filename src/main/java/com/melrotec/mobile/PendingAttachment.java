/*
 * Holds an attachment queued in the input area but not yet sent.
 */
package com.melrotec.mobile;

import android.graphics.Bitmap;

/** 输入区待发送附件。 */
class PendingAttachment {
    String name = "";
    String mime = "";
    long size;
    byte[] bytes;
    boolean image;
    Bitmap preview;
}
