package com.telmera.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the HOME activity that the manifest declares, lets it lay out, and writes what it shows
 * to the PNG named by the system property "start.png" (target/launcher.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        Activity activity;
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(activityClass, home).setup().visible().get();
        } catch (ClassNotFoundException notBuiltYet) {
            // Until the launcher activity compiles, the start shows what the build holds: the
            // application with its resources.
            activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
            TextView text = new TextView(activity);
            text.setText(context.getString(com.android.launcher3.R.string.derived_app_name)
                    + ": " + info.activityInfo.name + " is not in the build yet");
            activity.setContentView(text);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + activity.getClass().getName());
        writePng(activity.getWindow().getDecorView(),
                new File(System.getProperty("start.png", "target/launcher.png")));
    }

    static void writePng(View view, File file) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot written to " + file.getAbsolutePath());
    }
}
