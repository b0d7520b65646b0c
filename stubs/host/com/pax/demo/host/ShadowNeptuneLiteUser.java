/*
 * Stand-in for the terminal's vendor DAL under Robolectric: the loader's getDal hands out the
 * current Terminal stand-in instead of the embedded vendor dex, which this build does not have.
 */
package com.pax.demo.host;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NeptuneLiteUser.class)
public class ShadowNeptuneLiteUser {
    @Implementation
    protected IDAL getDal(Context context) throws Exception {
        Terminal terminal = Terminal.current();
        if (terminal == null) throw new Exception("LOAD DAL ERR");
        return terminal.dal();
    }
}
