/*
 * Reports whether the app may post notifications by asking AppOpsManager about its
 * post-notification operation. The op constant and the int-based checkOpNoThrow overload are both
 * looked up by name through reflection. They are then invoked with the app's uid and package name,
 * and only MODE_ALLOWED counts as enabled. If any of the caught reflection errors occurs, the
 * error is printed and the method reports notifications as enabled.
 */
package com.dallavan.weatherapp.core;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermission {

    private static final String OP_POST_NOTIFICATION_NAME = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_METHOD_NAME = "checkOpNoThrow";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean areNotificationsEnabled(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int packageUid = applicationInfo.uid;

        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(
                    CHECK_OP_METHOD_NAME, Integer.TYPE, Integer.TYPE, String.class);

            Field opField = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION_NAME);
            // The field is static, so Field.get ignores its argument and returns the constant's
            // boxed int value.
            int opValue = (Integer) opField.get(Integer.class);

            int result = (Integer) checkOpNoThrowMethod.invoke(
                    appOps, opValue, packageUid, packageName);

            // Any other mode, such as ignored or errored, yields false.
            return result == AppOpsManager.MODE_ALLOWED;

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only after a caught exception, so a failed lookup counts as notifications
        // enabled.
        return true;
    }
}
