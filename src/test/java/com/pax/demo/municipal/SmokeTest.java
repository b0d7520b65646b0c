package com.pax.demo.municipal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pax.demo.host.ShadowNeptuneLiteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNeptuneLiteUser.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        com.pax.demo.host.AndroidKeyStoreProvider.install();
        Activity a = Robolectric.buildActivity(MunicipalMainActivity.class).setup().get();
        System.out.println("APP " + a.getApplication().getClass() + " pkg " + a.getPackageName());
        dump(a.getWindow().getDecorView(), "");
        System.out.println(a.getAssets().list("").length);
    }
    static void dump(View v, String ind) {
        if (v instanceof TextView) System.out.println(ind + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
