package com.velmeren.UI.Modules.Register.Payments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.AppTestBase;

import org.junit.Test;

public class ExploreTmpTest extends AppTestBase {
    @Test
    public void explore() {
        logInAndSync();
        System.out.println("MODULE " + moduleFragment().getClass());
        dump(activity().getWindow().getDecorView(), "");
    }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? safe(v) : "";
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.isShown() ? "" : " (hidden)"));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static String safe(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }
}
