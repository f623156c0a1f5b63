/*
 * Starts MainActivity under Robolectric on a 411×891 dp screen after installing the in-memory
 * keystore and StubServer on port 8765, prints any open dialog's title and the lesson rows' texts,
 * and draws the window, with a showing dialog centred on top, into target/screenshot.png.
 */
package com.example.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.leansqlapplication.MainActivity;
import com.example.leansqlapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/**
 * Host stand-in: starts the app as a device would, under Robolectric. It starts the stand-in server
 * and the launcher activity, prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        FakeAndroidKeyStore.install();
        StubServer.start(8765, Set.of("admin@example.com"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[Диалог] " + shadowOf(dialog).getTitle());
        }
        RecyclerView lessons = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < lessons.getChildCount(); i++) {
            printTexts(lessons.getChildAt(i));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            drawCentered(dialog, canvas, screen);
        }
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Снимок экрана: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void drawCentered(Dialog dialog, Canvas canvas, View screen) {
        View window = dialog.getWindow().getDecorView();
        canvas.save();
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        canvas.restore();
    }
}
