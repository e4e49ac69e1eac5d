/*
 * Resolves storage directories and free space, creates directories, opens or installs files
 * through a VIEW intent, and runs an external command to completion. getDirectory relies on
 * AndroidUtils.getPackageInfo2 for the data directory and on getSdcardPath for the sdcard and temp
 * ones. installApk is openFile with the APK MIME type.
 */
package common.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.InputStream;

public class StorageUtils {
    public static String imeiKey = "IMEI";

    /**
     * Null unless external storage is mounted.
     */
    public static String getSdcardPath() {
        String sdcardPath = null;
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) { // 有SD卡
            File sdcardDir = Environment.getExternalStorageDirectory();
            sdcardPath = sdcardDir.getPath();
        }
        return sdcardPath;
    }

    /**
     * Type is matched ignoring case. A null or unknown type, or any exception, such as a null
     * PackageInfo for data, gives null. The directory is not created here.
     */
    public static String getDirectory(String type, Context context) {
        String result = null;
        if (type == null) {
        } else {
            try {
                if (type.equalsIgnoreCase("data")) {
                    PackageInfo pi2 = AndroidUtils.getPackageInfo2(context);
                    result = pi2.applicationInfo.dataDir;
                } else if (type.equalsIgnoreCase("cache")) {
                    File cache = context.getCacheDir();
                    result = cache.getPath();
                } else if (type.equalsIgnoreCase("sdcard")) {
                    result = getSdcardPath();
                } else if (type.equalsIgnoreCase("temp")) {
                    result = getSdcardPath();
                    if (result != null) {
                        // The lower-cased package name splits at its first dot, e.g.
                        // "org.demo.app" on sdcard "/sd" gives "/sd/org/demo.app". A name without
                        // a dot gives "/sd/temp/<name>".
                        String packageName = context.getPackageName()
                                .toLowerCase();
                        String prefix, suffix;
                        int position = packageName.indexOf('.');
                        if (position < 0) {
                            prefix = "temp";
                            suffix = packageName;
                        } else {
                            prefix = packageName.substring(0, position);
                            suffix = packageName.substring(position + 1);
                        }
                        result = String
                                .format("%s/%s/%s", result, prefix, suffix);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void installApk(Context context, String apkPath) {
        String mType = "application/vnd.android.package-archive";
        openFile(context, apkPath, mType);
    }

    public static void openFile(Context context, String filePath, String mType) {
        try {
            File currentFile = new File(filePath);
            Intent intent = new Intent();
            // NEW_TASK lets a non-Activity context start the viewer. An error such as no app
            // handling the type is printed and swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(currentFile), mType);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the directory did not exist and mkdirs created it, so an existing directory
     * also returns false.
     */
    public static boolean createDir(String dir) {
        boolean result = false;
        try {
            File file = new File(dir);
            if (!file.exists()) {
                result = file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public static long getAvailableStorage() {
        long result = 0;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory()
                    .getPath();
            StatFs statFs = new StatFs(path);
            // Both factors are long before multiplying, so e.g. 1,000,000 blocks of 4096 bytes
            // give 4,096,000,000 without int overflow. The result is 0 when storage is not
            // mounted.
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            result = blocks * blockSize;
        }
        return result;
    }

    /**
     * True once the process has finished, whatever its exit code; false only when starting it,
     * reading its output or waiting throws.
     */
    public static boolean execCommand(String command) {
        boolean result = false;
        Process process = null;
        try {
            // Arguments are split on whitespace with no shell, so quotes, pipes and redirections
            // reach the program as literal text. stderr is merged so that one drain loop empties
            // both streams.
            process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            // The output is read to its end, so a child that writes more than a pipe holds is
            // not left blocked and waitFor returns.
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (output.read(buffer) != -1) {
            }
            process.waitFor();
            result = true;
        } catch (Exception e) {} finally {
            if (process != null) {
                try {
                    // Runs on every path, so a process still running after a failure is killed.
                    process.destroy();
                } catch (Exception e) {}
            }
        }
        return result;
    }

}
