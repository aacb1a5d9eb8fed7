package com.velmeren;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.UI.RootPage.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: the web-service stand-in on 127.0.0.1, the app's endpoint setting pointed
 * at it, ICApplication made from the manifest (as LoopbackApplication, which takes the setup from -Dapp.config)
 * and RootActivity launched as Android would; the screen it
 * shows is saved to target/app-start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and getPort returns the one chosen.
        WebService webService = WebService.start(0, Paths.get("stubs/webservice/seed.json"));
        try {
            Settings.putString("WEBSERVICE_ENDPOINT_URL", "http://127.0.0.1:" + webService.getPort());
            Activity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
            // The looper is paused, so posted work runs only when it is idled here, before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            View root = draw(activity.getWindow(), canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // After this, only the dialog's texts are printed, because root now points at its
                // decor view.
                root = draw(dialog.getWindow(), canvas);
            }
            File file = new File(System.getProperty("app.screenshot", "target/app-start.png"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file.getAbsolutePath());
            for (String text : texts(root, new ArrayList<String>())) {
                System.out.println(text);
            }
        } finally {
            webService.stop();
        }
    }

    /** Measures the decor view by its window's size, as a device's view root does. */
    private static View draw(Window window, Canvas canvas) {
        View view = window.getDecorView();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        view.measure(measureSpec(window.getAttributes().width, width), measureSpec(window.getAttributes().height, height));
        // As an example, a 600 by 400 dialog on the 1280 by 800 canvas gives left 340 and top 200.
        int left = (width - view.getMeasuredWidth()) / 2;
        int top = (height - view.getMeasuredHeight()) / 2;
        // The view is laid out at the origin and shifted by translating the canvas; save and
        // restore keep that shift from reaching the next draw.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate(left, top);
        view.draw(canvas);
        canvas.restore();
        return view;
    }

    private static int measureSpec(int windowSize, int screenSize) {
        if (windowSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A wrap-content window may take up to the whole canvas, a match-parent one gets
            // exactly the canvas, and a fixed size such as 500 gets exactly 500.
            return View.MeasureSpec.makeMeasureSpec(screenSize, View.MeasureSpec.AT_MOST);
        }
        int size = windowSize == ViewGroup.LayoutParams.MATCH_PARENT ? screenSize : windowSize;
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static List<String> texts(View view, List<String> out) {
        // isShown also requires each ancestor to be visible, and empty texts are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
