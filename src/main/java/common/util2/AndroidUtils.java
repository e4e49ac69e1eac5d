/*
 * Helpers around Android system services and the package manager. findLaunchIntent builds an
 * explicit intent for an activity of another installed package, and launchApp and startApp start
 * what it finds. The other methods read free memory, this app's PackageInfo and the top running
 * task's activity, or show and hide the soft keyboard. findLaunchIntent, launchApp and
 * getPackageInfo2 catch failures and return null or false instead of throwing.
 */
package common.util2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class AndroidUtils {
    /** 获取系统空余内存 */
    public static long getAvailableMemory(Context context) {
        // Returns MemoryInfo.availMem, a count of bytes.
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Tries each category in turn, using the launcher category when categories is null, and
     * returns the first non-null intent. A package that is not installed makes getPackageInfo
     * throw, which yields null.
     */
    public static Intent findLaunchIntent(final Context context,
            final String packageName, final String action,
            final String[] categories) {
        Intent result = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            String[] actions = categories;
            if (actions == null) {
                actions = new String[] { Intent.CATEGORY_LAUNCHER };
            }
            for (String action_ : actions) {
                // try to find main activity of package
                Intent intent = new Intent(action);
                intent.addCategory(action_);
                intent.setPackage(pi.packageName);
                List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                // A match gives an explicit intent naming the first resolved activity. With no
                // match, the package's own launch intent is used, so a later category is tried
                // only when that is null too.
                if ((apps != null) && (apps.iterator().hasNext())) {
                    result = new Intent();
                    result.setAction(action);
                    if (actions != null) {
                        result.addCategory(action_);
                    }
                    ResolveInfo ri = apps.iterator().next();
                    if (ri != null) {
                        String packageName_ = ri.activityInfo.packageName;
                        String className = ri.activityInfo.name;
                        result.setComponent(new ComponentName(packageName_,
                                className));
                    }
                } else {
                    result = pm.getLaunchIntentForPackage(packageName);
                }
                if (result != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 设置软件键盘的显示与隐藏 */
    public static void setSoftKeyboardVisible(Context context, View v,
            boolean visible) {
        // A null context, view or service makes the call a silent no-op.
        if (context == null || v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        } else {
            // Hiding goes through the view's window token, so the view should be attached to a
            // window.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static boolean startApp(final Context context,
            final String packageName) {
        return launchApp(context, packageName, Intent.ACTION_MAIN,
                new String[] { Intent.CATEGORY_LAUNCHER }, true);
    }

    /**
     * True only when an intent was found and startActivity did not throw. newTask adds
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
     */
    public static boolean launchApp(final Context context, String packageName,
            final String action, final String[] categories,
            final boolean newTask) {
        boolean result = false;
        try {
            Intent intent = findLaunchIntent(context, packageName, action,
                    categories);
            if (intent != null) {
                if (newTask)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns this app's own PackageInfo, or null if the lookup throws.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {}
        return pi;
    }

    public static ComponentName getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Asks for at most one task, the most recent, and returns its top activity, or null
            // when the service or list is missing.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = am
                    .getRunningTasks(1);
            if (runningTaskInfo != null && runningTaskInfo.size() == 1) {
                return runningTaskInfo.get(0).topActivity;
            }
        }
        return null;
    }
}
