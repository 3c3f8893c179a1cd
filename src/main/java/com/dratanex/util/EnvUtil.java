/*
 * Static helpers that answer questions about the device environment through Context system
 * services: camera presence, network state, whether a package has running tasks, an emulator check
 * and the alarm service.
 */
package com.dratanex.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;

public class EnvUtil {

    public static boolean hasCamera (Context context) {
        // Reports no camera on an emulator even when the package manager lists the camera feature.
        return ((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) && !isEmulator());
    }

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case returns false
        // before availability and connection are checked.
        return (info != null && info.isAvailable() && info.isConnected()) ;
    }

    public static boolean isApplicationRunning(Context context) {
        return isApplicationRunning(context, context.getPackageName());
    }

    public static boolean isApplicationRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(128);
        // Looks at no more than 128 running tasks; the first task whose base activity belongs to
        // the package decides the result by its running count.
        for(int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).baseActivity.getPackageName().equals(packageName)) {
                return tasks.get(i).numRunning > 0;
            }
        }

        return false;
    }

    public static boolean isEmulator () {
        return "google_sdk".equals(Build.PRODUCT);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
