/*
 * Starts and stops Android location updates for one listener at a time. startLocating first
 * unregisters any listener left from an earlier call, then picks a provider and registers the new
 * listener with the LocationManager. stopLocating later removes that same listener. The provider
 * and listener fields carry this state between the two calls. Every failure, including a thrown
 * exception such as a missing permission, is reported only as a false result.
 */
package common.store;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * 基于Android定位服务的实现类.<br/>
 */
public class LocationHelper{
    protected String provider = null;
    protected LocationListener listener = null;

    /**
     * 构造函数
     */
    public LocationHelper() {}

    /**
     * 开始定位过程
     * @param timeout 最短定位时间间隔(秒)
     * @param interval 最小定位距离间隔(米)
     * @param listen 定位监听
     * @param context 应用环境
     * @return 是否成功启动定位
     */
    public boolean startLocating(int timeout, int interval,
                                 LocationListener listen, Context context){
        boolean bResult = false;
        try{
            // Clearing the previous registration first keeps a second start from leaving the old
            // listener still receiving updates.
            stopLocating(context);
            provider = null;

            LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(lm != null){
                // 设置匹配条件
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);    // 高精度
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);    // 中等功耗
                criteria.setAltitudeRequired(false);    // 不需要高度数据                
                criteria.setCostAllowed(true);    // 允许花费资金
                criteria.setSpeedRequired(false);    // 不需要速度数据
                criteria.setBearingRequired(false);    // 不需要方向数据

                // 选择最优服务提供商
                provider = lm.getBestProvider(criteria, true);
                Log.w("StartLocating",String.format("BestProvider = %s",provider));

                // getBestProvider was asked for enabled providers only, so it gives null when
                // every matching one is off. The fallback then walks all providers, enabled or
                // not, and stops at the first whose name contains gps. If none does, the last name
                // is kept: [passive, network] ends on network. An empty list leaves provider null,
                // and nothing is requested.
                if(provider == null){    // 缺省选择GPS模式
                    List list = lm.getAllProviders();
                    for(Iterator it = list.iterator(); it.hasNext();){
                        String item = (String) it.next();
                        Log.w(getClass().getSimpleName(),item);
                        provider = item;
                        if (provider != null && provider.trim().contains("gps")) {break;}
                    }
                }
                Log.w("StartLocating",String.format("Provider = %s",provider));

                // 启动定位过程
                if(provider != null){
	                // 设置定位源
                    if (listen != null) {
                        // Android takes the minimum time in milliseconds, so a timeout of 5
                        // becomes 5000. interval is passed unchanged as metres.
                        lm.requestLocationUpdates(provider, timeout * 1000, interval, listen);
                        bResult = true;
                    }
                    // This is stored even when listen is null, and in that case the next
                    // stopLocating does nothing.
                    this.listener = listen;
                }
            }
        }
        catch(Exception err){
            err.printStackTrace();
        }
        return bResult;
    }

    /**
     * 停止定位过程
     * @param context 应用环境
     * @return  是否成功停止定位
     */
    public boolean stopLocating(Context context){
        boolean bResult = false;
        try{
            // When nothing was registered through this helper, false is returned without touching
            // the LocationManager.
            if(listener != null){
                LocationManager lm =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	            if (lm != null) {
		            lm.removeUpdates(listener);
		            this.listener = null;
		            bResult = true;
	            }
            }
        }
        catch(Exception err){
            err.printStackTrace();
        }
        return bResult;
    }
}
