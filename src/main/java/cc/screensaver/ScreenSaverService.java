/*
 * Service that creates a ScreenOffReceiver and a ScreenSaverBinder around itself in onCreate and
 * hands that binder to every client from onBind. The keyguard and lock-state fields are protected
 * and are not read or written by the methods here. The other lifecycle overrides only log and
 * defer to Service.
 */
package cc.screensaver;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ScreenSaverService extends Service
{
    // 屏幕广播接收器
    protected BroadcastReceiver screenReceiver = null;
    // 锁屏同步对象
    protected Object screenLock = new Object();
    // 系统键盘锁控制（禁用键盘锁）
    protected KeyguardManager keyguardManager;
    protected KeyguardManager.KeyguardLock keyguardLock;
    // 屏幕是否已经锁定
    protected boolean screenLocked = false;
    // 键盘锁是否已经禁用
    protected boolean keyguardDisabled = false;
    // Activity广播接口
    protected ScreenSaverStub binder = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // 创建广播接收器
        screenReceiver = new ScreenOffReceiver(this);
        // 创建广播接口
        binder = new ScreenSaverBinder(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart is the older start callback; the intent and start id are only logged.
        Log.w("ScreenSaverService", String.format("onStart, %s, %d", intent, startId));
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        Log.w("ScreenSaverService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binder is set in onCreate, which the system runs before any bind, so clients receive the
        // same binder object.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
