/*
 * Builds an ApkInfo record for an Android package, either from an installed package name or from
 * an APK file on disk. Both factories take the file facts (path, CRC from CrcUtil, size,
 * modification time) from the file itself. They take the naming facts (package, version, label,
 * description, icon) from the package data. For an archive, the hidden PackageParser and
 * AssetManager are first tried by reflection, and PackageManager's archive info is then laid over
 * the result. Every failure is caught and printed, so callers get null or a partly filled object
 * and must check valid.
 */
package common.apkinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import common.util.CrcUtil;

import java.io.File;
import java.lang.reflect.Method;

public class ApkInfo {

    public String packageName;
    public String versionName;
    public int versionCode;
    public String label;
    public String description;
    public String path;
    /**
     * CRC of the whole APK file from CrcUtil.checksumFile; stays 0 when no file was found.
     */
    public int checksum;
    public long size;
    public long lastModified;
    public int rank;
    public Drawable icon;
    /**
     * Set for an installed package whenever PackageManager returns it; for an archive, set only
     * when parsing yields a usable application.
     */
    public boolean valid;

    public ApkInfo() {
        checksum = 0;
        size = 0;
        lastModified = 0;
        rank = -1;
        icon = null;
        valid = false;
    }

    /**
     * Returns null when the package is not installed, because getPackageInfo then throws and the
     * catch leaves apkInfo null.
     */
    public static ApkInfo fromInstalled(String packageName, Context context) {
        ApkInfo apkInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                apkInfo = new ApkInfo();
                apkInfo.valid = true;

                // Only the public source APK is measured; if it is missing, the object is still
                // valid but path, checksum, size and lastModified keep their defaults.
                File file = new File(info.applicationInfo.publicSourceDir);
                if (file.exists()) {
                    apkInfo.path = info.applicationInfo.publicSourceDir;
                    apkInfo.checksum = CrcUtil.checksumFile(file);
                    apkInfo.size = file.length();
                    apkInfo.lastModified = file.lastModified();
                }

                apkInfo.packageName = info.packageName;
                apkInfo.versionName = info.versionName;
                apkInfo.versionCode = info.versionCode;

                ApplicationInfo ai = info.applicationInfo;
                if (ai != null) {
                    // An exception from these loads is caught below, and the object built so far
                    // is still returned.
                    apkInfo.label = (String) ai.loadLabel(pm);
                    apkInfo.description = (String) ai.loadDescription(pm);
                    apkInfo.icon = ai.loadIcon(pm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkInfo;
    }

    /**
     * Returns null only when the file does not exist or setup throws; otherwise the object is
     * returned even if both parsing routes fail, with valid left false.
     */
    @SuppressWarnings("deprecation")
    public static ApkInfo fromArchive(String pathName, Context context) {
        ApkInfo apkInfo = null;
        try {
            File file = new File(pathName);
            if (file.exists()) {
                apkInfo = new ApkInfo();
                apkInfo.path = pathName;
                apkInfo.checksum = CrcUtil.checksumFile(file);
                apkInfo.size = file.length();
                apkInfo.lastModified = file.lastModified();

                // 使用反射从archive中提取程序信息
                try {
                    // PackageParser is built with the archive path, then parsePackage is called
                    // with flags 0 and default display metrics; any reflection failure skips to
                    // the PackageManager step.
                    Class<?> pkgParserClass = Class.forName("android.content.pm.PackageParser");
                    Object pkgParser = pkgParserClass.getConstructor(
                            new Class[] { String.class }).newInstance(new Object[] { pathName });
                    Log.d("ANDROID_LAB", "pkgParser:" + pkgParser.toString());

                    DisplayMetrics metrics = new DisplayMetrics();
                    metrics.setToDefaults();
                    Method mPkgParser_parsePackage = pkgParserClass
                            .getDeclaredMethod("parsePackage", new Class[] { File.class,
                                    String.class, DisplayMetrics.class, Integer.TYPE });
                    Object pkg = mPkgParser_parsePackage.invoke(pkgParser, new Object[] {
                            new File(pathName), pathName, metrics, 0
                    });
                    ApplicationInfo appInfo = (ApplicationInfo) pkg.getClass()
                            .getDeclaredField("applicationInfo").get(pkg);
                    // A uid of -1 leaves valid false, and that flag later decides whether
                    // PackageManager may fill label, description and icon.
                    apkInfo.valid = appInfo.uid != -1;
                    apkInfo.packageName = appInfo.packageName;

                    // An AssetManager pointed at the archive lets a new Resources read the strings
                    // and drawables inside the APK instead of this app's own.
                    Class<?> assetMgrClass = Class.forName("android.content.res.AssetManager");
                    Object assetMgr = assetMgrClass.getConstructor(new Class[] { }).newInstance(
                            new Object[] { });
                    Method assetMgr_addAssetPath = assetMgrClass.getDeclaredMethod("addAssetPath",
                            new Class[] { String.class });
                    assetMgr_addAssetPath.invoke(assetMgr, pathName);

                    Class<Resources> resClass = Resources.class;
                    Resources res = context.getResources();
                    // Reuses the current display metrics and configuration, so text and icons
                    // resolve for the device's locale and density.
                    res = resClass.getConstructor(
                            new Class[] { assetMgr.getClass(), res.getDisplayMetrics().getClass(),
                                    res.getConfiguration().getClass()
                            }).newInstance(
                            new Object[] {
                                    assetMgr, res.getDisplayMetrics(), res.getConfiguration()
                            });

                    // A resource id of 0 means none was declared, so the field stays null.
                    if (appInfo.labelRes != 0) {
                        apkInfo.label = (String) res.getText(appInfo.labelRes);
                    }
                    if (appInfo.descriptionRes != 0)
                        apkInfo.description = (String) res.getText(appInfo.descriptionRes);

                    if (appInfo.icon != 0)
                        apkInfo.icon = res.getDrawable(appInfo.icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after reflection succeeded, so PackageManager's package name and
                // version win whenever it can read the archive.
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(pathName, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    apkInfo.packageName = info.packageName;
                    apkInfo.versionName = info.versionName;
                    apkInfo.versionCode = info.versionCode;
                    ApplicationInfo ai = info.applicationInfo;
                    if (ai != null && !apkInfo.valid) {
                        // Pointing both source directories at the archive is what lets loadLabel,
                        // loadDescription and loadIcon read resources from the uninstalled file.
                        ai.sourceDir = pathName;
                        ai.publicSourceDir = pathName;
                        apkInfo.valid = true;
                        apkInfo.label = ai.loadLabel(pm).toString();
                        CharSequence desc = ai.loadDescription(pm);
                        apkInfo.description = desc != null ? desc.toString() : null;
                        apkInfo.icon = ai.loadIcon(pm);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkInfo;
    }
    
}
