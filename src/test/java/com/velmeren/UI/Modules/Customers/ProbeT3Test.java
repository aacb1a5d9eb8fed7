package com.velmeren.UI.Modules.Customers;

import android.app.Fragment;
import android.app.FragmentManager;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Intents.IntentBuilder;

import org.junit.Test;

import java.lang.reflect.Field;

public class ProbeT3Test extends com.velmeren.AppTestBase {
    @Test
    public void probe() throws Exception {
        logInAndSync();
        for (int i = 0; i < 20; i++) { dump(activity().getFragmentManager(), ""); idle(); Thread.sleep(50); }
        IntentBuilder.activateModule(Module.Type.CUSTOMERS).broadcast();
        for (int i = 0; i < 20; i++) { dump(activity().getFragmentManager(), ""); idle(); Thread.sleep(50); }
    }

    static void dump(FragmentManager fm, String indent) throws Exception {
        Field child = Fragment.class.getDeclaredField("mChildFragmentManager");
        child.setAccessible(true);
        for (Fragment f : fm.getFragments()) {
            FragmentManager c = (FragmentManager) child.get(f);
            if (c != null) {
                Field host = c.getClass().getDeclaredField("mHost");
                host.setAccessible(true);
                if (host.get(c) == null) System.out.println("NOHOST " + indent + f.getClass().getName() + " added=" + f.isAdded());
                dump(c, indent + "  ");
            }
        }
    }
}
