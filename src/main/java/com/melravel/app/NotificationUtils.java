/*
 * Checks whether the app may post notifications, opens the app's notification settings, and builds
 * a notification for the "capture" channel. isNotifyEnabled picks a path by API level. From 26 it
 * asks the system notification service through reflection; below that it uses NotificationManager
 * directly. Any exception yields false. All methods are static and work on the caller's Context.
 */
package com.melravel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;

/*
 * 判断是否有通知栏权限，判断通知栏权限
 */
public class NotificationUtils {

    public static boolean isNotifyEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return isEnableV26(context);
            } else {
                return isEnabledV19(context);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns false when the service is missing. From API 24 it uses areNotificationsEnabled; on
     * older versions it returns false.
     */
    private static boolean isEnabledV19(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mNotificationManager.areNotificationsEnabled();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mNotificationManager.getImportance() != NotificationManager.IMPORTANCE_NONE) {
            return true;
        }
        return false;
    }

    /*
     * 获取通知权限，监测是否开启了系统通知
     */
    private static boolean isEnableV26(Context context) {
        // Reflection reaches the service object behind NotificationManager and asks it about this
        // package and uid. If any step throws, such as a missing method or refused access, the
        // catch falls through and the result is true, not false.
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method method = mNotificationManager.getClass().getDeclaredMethod("getService");
            method.setAccessible(true);
            Object mINotificationManager = method.invoke(mNotificationManager);
            Method method2 = mINotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, int.class);
            method2.setAccessible(true);
            return (boolean) method2.invoke(mINotificationManager, pkg, uid);
        } catch (Exception ex) {
        }
        return true;
    }

    /*
     * 进入到通知栏设置界面
     */
    public static boolean openNoticeSetting(Context context) {
        try {
            Intent intent = new Intent();
            // Both branches use the same action. From API 26 the package goes in the standard
            // extra; below that it goes in the app_package and app_uid extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            // A failure to start the screen is swallowed and returns false, so the caller can
            // tell whether it opened.
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * From API 26 it first registers channel "capture" at default importance with red lights and
     * vibration; calling it again with the same id does not add a second channel. The builder uses
     * the same id. The pattern {0, 500, 1000} waits 0 ms, vibrates 500 ms, then pauses 1000 ms.
     */
    public static Notification createNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("capture", "capture_channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("截屏通知");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 1000});
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "capture")
                .setContentTitle("截屏通知") // 设置通知标题
                .setContentText("") // 设置通知内容
                .setSmallIcon(R.drawable.key_logo) // 设置小图标
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }
}
