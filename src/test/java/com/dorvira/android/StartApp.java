/*
 * Runs as a JUnit test so that Robolectric supplies the device. Native graphics mode makes the
 * decor view really draw into the bitmap, so the PNG holds the rendered screen. The backend is
 * stopped in finally, so it is freed even when walking the screens or writing the file fails.
 */
package com.dorvira.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvira.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the README's start command: starts the backend stand-in, then the launcher
 * activity named in the manifest, follows the screens it opens, prints the one shown (activity and
 * visible texts) and saves its screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = Backend.start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dorvira.android");
            String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, PackageManager.MATCH_ALL).activityInfo.name;
            // setClassName reuses the launcher intent itself, keeping its action, category and
            // package, and only points it at the resolved class.
            Intent next = main.setClassName(RuntimeEnvironment.getApplication(), launcher);
            Activity shown = null;
            // Each turn builds the activity that the previous one started, passing its intent. The
            // loop ends at the first screen that starts nothing, so shown is the last screen
            // reached.
            while (next != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                Backend.until(() -> true);
                next = shadowOf(shown).getNextStartedActivity();
            }
            System.out.println("Screen: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the decor view's size after setup() has laid it out. ARGB_8888
            // keeps full colour and alpha.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order. A view that is not shown is skipped along with
     * its whole subtree, since its children cannot be shown either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint. An empty field with hint H prints [H], and a view with neither
            // prints nothing. Buttons are TextViews too, so they are listed, and a disabled one is
            // marked.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + ": " + shown + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
