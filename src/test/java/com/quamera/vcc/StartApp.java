package com.quamera.vcc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quamera.vcc.activities.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import vccstub.StubServer;

/**
 * The start (see README): the stand-in service on 127.0.0.1, then LoginActivity under
 * Robolectric. Prints what the screen shows and saves it as target/start-screen.png. Not part of
 * the test run: its name matches no test pattern, so only -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppTestSupport.startServer();
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity activity = controller.get();
            AppTestSupport.waitFor(() -> activity.findViewById(R.id.btn_login) != null);
            // Lets the version check answer.
            Thread.sleep(500);
            AppTestSupport.waitFor(() -> true);
            View root = activity.getWindow().getDecorView();
            System.out.println("=== The screen shows ===");
            System.out.println(AppTestSupport.screenText(activity));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Saved " + png.getAbsolutePath() + " ===");
        } finally {
            AppTestSupport.stopServer(server);
        }
    }
}
