package com.telmera.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.launcher3.LauncherState;
import com.telmera.WikoLauncherExtension;

import io.branch.search.BranchSearch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandIns;

/**
 * The program's start: on a device with a few apps, builds the HOME activity the manifest
 * declares, lets it bind and start the search SDK, opens all apps and then the search panel with
 * a query. All apps is written to the PNG named by the system property "start.png"
 * (target/launcher.png by default); the home screen, the search guide and the results go beside
 * it with -home, -guide and -search added. With -Dstart.log=true the app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FcmBackend.class)
public class LauncherStart {
    static final String[][] APPS = {{"com.example.camera", "Camera"}, {"com.example.clock", "Clock"},
            {"com.example.maps", "Maps"}, {"com.example.music", "Music"}, {"com.example.notes", "Notes"},
            {"com.example.weather", "Weather"}, {"com.example.mail", "Mail"}, {"com.example.photos", "Photos"}};

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        Context context = AppHost.prepare();
        for (String[] app : APPS) AppHost.installApp(app[0], app[1]);
        StandIns.search.addEntry(new JSONObject().put("package_name", "com.example.maps").put("app_name", "Maps")
                .put("links", new JSONArray().put(new JSONObject().put("entity_id", "maps-cafe").put("name", "Cafes nearby")
                        .put("description", "Coffee around you").put("url", "https://maps.example/cafes"))));
        StandIns.search.addHint("weather tomorrow");

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, home).setup().visible().get();
        System.out.println("Started " + activity.getClass().getName());
        File png = new File(System.getProperty("start.png", "target/launcher.png"));
        writePng(activity.getWindow().getDecorView(), sibling(png, "home"));

        WikoLauncherExtension launcher = (WikoLauncherExtension) activity;
        // The launcher starts the search SDK ten seconds after its creation.
        boolean sdk = AppHost.waitFor(() -> BranchSearch.getInstance() != null, 30000);
        System.out.println("Search SDK started: " + sdk);
        launcher.getStateManager().goToState(LauncherState.ALL_APPS);
        AppHost.waitFor(() -> false, 500);
        writePng(activity.getWindow().getDecorView(), png);

        launcher.getStateManager().goToState(LauncherState.NORMAL);
        launcher.openGeneralSearch();
        AppHost.waitFor(() -> false, 300);
        writePng(activity.getWindow().getDecorView(), sibling(png, "guide"));
        // The user turns Branch results on in the first-use guide.
        launcher.getGeneralSearchContainer().turnOn();
        launcher.getGeneralSearchContainer().getExtendedEditText().setText("ma");
        AppHost.waitFor(() -> false, 3000);
        writePng(activity.getWindow().getDecorView(), sibling(png, "search"));
    }

    static File sibling(File png, String suffix) {
        return new File(png.getAbsoluteFile().getParentFile(), png.getName().replace(".png", "-" + suffix + ".png"));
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
