package com.telmera.start;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.UserHandle;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import io.branch.search.BranchConfiguration;
import io.branch.search.BranchSearch;
import io.branch.search.BranchSearchInternal;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and Android do around the app, which Robolectric leaves out: the stand-in
 * servers and the settings that point at them, the device's id, the search configuration a former session of the
 * search service left (its body key), the content providers the manifest declares, and installed
 * apps for the launcher to show.
 */
public final class AppHost {
    private static Context prepared;

    private AppHost() {
    }

    /** Everything the app finds on the device before its first activity. */
    public static Context prepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (context == prepared) {
            StandIns.start();
            return context;
        }
        StandIns.reset();
        prepared = context;
        forgetSingletons();
        forgetProcessLifecycle();
        if (Boolean.getBoolean("test.log")) ShadowLog.stream = System.out;
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5a1e0c4b7d2f9e83");
        context.getSharedPreferences("BNC_remote_config", Context.MODE_PRIVATE).edit()
                .putString("historical_overrides", new JSONObject().put("enc_key", StandIns.ENC_KEY)
                        .put("enc_key_id", "standin").toString()).commit();
        installProviders(context);
        if (Boolean.getBoolean("test.log")) com.telmera.utils.LogUtil.setBuildConfigDebug(true);
        return context;
    }

    /** The process singletons that keep a context: each test is a new process for them. */
    static final String[] SINGLETONS = {"com.telmera.firebase.DownloadListManager", "com.telmera.firebase.InstallManager",
            "com.telmera.firebase.WikoPushNetwork", "com.telmera.firebase.SurverySelectUtils", "com.telmera.firebase.DatabaseService",
            "com.telmera.variant.VariantManager", "com.telmera.CguStatusDependency", "com.telmera.settings.SettingsDevMode",
            "com.telmera.trackinghit.TrackingHitManager", "com.telmera.widget.DemoMode", "com.telmera.widget.WeatherManager",
            "com.telmera.sharedpreferencesprovider.SharedPreferencesProvider", "com.telmera.utils.PackageManagerOptimizer",
            "com.telmera.settingslibrary.search.SearchResultAggregator", "io.branch.search.BundlePreferences",
            "io.branch.search.ImageCache", "io.branch.search.BranchSearchInternal", "com.android.launcher3.compat.UserManagerCompat",
            "com.android.launcher3.compat.LauncherAppsCompat", "com.android.launcher3.LauncherAppState"};

    static void forgetSingletons() throws Exception {
        renew(com.telmera.firebase.NewFireBaseManager.getInstance());
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && field.getType().isAssignableFrom(type)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** A process singleton that a final field holds: its state goes back to a new instance's. */
    static void renew(Object held) throws Exception {
        Object fresh = ReflectionHelpers.callConstructor(held.getClass());
        for (java.lang.reflect.Field field : held.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(held, field.get(fresh));
        }
    }

    /**
     * The process lifecycle as a new process has it: its initializer not yet run, so that the
     * manifest's startup provider attaches it to this test's application, no activity counted and
     * no observer of a former test.
     */
    static void forgetProcessLifecycle() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.<AtomicBoolean>getStaticField(LifecycleDispatcher.class, "initialized").set(false);
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "startedCounter", 0);
        ReflectionHelpers.setField(owner, "resumedCounter", 0);
        ReflectionHelpers.setField(owner, "pauseSent", true);
        ReflectionHelpers.setField(owner, "stopSent", true);
    }

    /** Creates the manifest's content providers, highest initOrder first, as Android does. */
    static void installProviders(Context context) throws Exception {
        ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        if (providers == null) return;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo provider : providers) {
            Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /** Installs an app with one launcher activity, as the package manager and LauncherApps see it. */
    public static ComponentName installApp(String packageName, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MainActivity";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.enabled = true;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, activity.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
        UserHandle user = Process.myUserHandle();
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addApplicationInfo(user, packageName, app);
        shadowOf(launcherApps).addActivity(user, ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activity, new IncrementalStatesInfo(false, 1f, 0), user))));
        return component;
    }

    /**
     * Starts the search SDK as the launcher does, after dropping the instance an earlier test in
     * this process left behind.
     */
    public static BranchSearchInternal startSearchSdk(BranchConfiguration.BranchTrackingStatus status) throws Exception {
        Context context = prepare();
        BranchSearchInternal.instance = null;
        BranchSearch.init(context, new BranchConfiguration().trackingStatus(status));
        BranchSearchInternal branch = BranchSearchInternal.getInstance();
        waitFor(() -> branch.getTrackingStatus() == status, 5000);
        return branch;
    }

    /** Runs the pending job of this id, as the job scheduler would, and returns its service. */
    public static JobService runPendingJob(Context context, int id) throws Exception {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        if (job == null) throw new AssertionError("no job " + id);
        context.getSystemService(JobScheduler.class).cancel(id);
        JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName())
                .asSubclass(JobService.class)).create().get();
        service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, id), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null)));
        return service;
    }

    /** Runs the call on a background thread, as database work must, and waits for its answer. */
    public static <T> T onBackground(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "test-background").start();
        waitFor(task::isDone, 20000);
        return task.get();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with the real one, so delayed work comes due.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
