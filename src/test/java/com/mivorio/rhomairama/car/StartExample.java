package com.mivorio.rhomairama.car;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the playlist screen as a launcher would, with the host binding and starting the services
 * it asks for, prints what it shows and writes a screenshot to target/Audio554517.png (under the
 * build folder given as -DbuildDir, if any).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio554517 screen = Robolectric.buildActivity(Audio554517.class).setup().get();
        host.await(() -> screen.recyclerView.getChildCount() > 0);

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(screen.recyclerView.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls))
                + (screen.findViewById(R.id.play).isShown() ? "[play]" : "[pause]"));

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("buildDir", "target"), "Audio554517.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // The shown texts of a view and its children, each in brackets.
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
