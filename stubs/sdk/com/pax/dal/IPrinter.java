/* Stand-in for the PAX NeptuneLite SDK (not in any registry): the thermal printer, with the members the app calls. */
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
    void init() throws Exception;
    void printBitmap(Bitmap bitmap) throws Exception;
    void printStr(String text, String charset) throws Exception;
    /** Prints what was queued; 0 means success, any other value is a printer status code. */
    int start() throws Exception;
}
