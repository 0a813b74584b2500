/*
 * Renders the eraser screen for a real photo into a PNG. The photo is copied as crop.png into a
 * new temporary folder, that folder is passed as the cropfile extra, and the activity is set up in
 * a 360x640 dp xhdpi configuration. Its decor view is then drawn into a bitmap of the same size.
 */
package com.ixvimex.photo.background.eraser.app.cropModule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start, not a test: does the phone's part and the crop screen's, opens ResultActivity on the
 * photo given as -Dphoto and writes the screen to target/screen.png.
 * mvn -q test -Dtest=ScreenStart -Dphoto=PATH
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart {

    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("crop").toFile();
        // Without -Dphoto the property is null and the File constructor throws, ending the run.
        Files.copy(new File(System.getProperty("photo")).toPath(), new File(dir, "crop.png").toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("cropfile", dir.getPath());
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Runs posted work so the picture is in place before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is resolved against the working directory, and the target folder must exist for
        // the stream to open.
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }
}
