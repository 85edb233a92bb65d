package com.vk.quiz.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this host (README "Start"): the server stand-in and MainActivity under Robolectric. Prints the
 * screen (views and texts) and saves it to target/start.png; with -Dquiz.start.signin=true it first signs in from
 * the login screen. Not a test (Surefire runs it only when named: -Dtest=AppStart).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("quiz.start.signin")) startSignedIn(); else startApp();
        idle(1500);
        View root = activity().getWindow().getDecorView();
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/start.png");
    }
}
