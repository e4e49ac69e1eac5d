/*
 * Exposes the native MapService library as static methods. These cover cell queries that return
 * raw bytes or Drawing arrays, setup and teardown, server settings, scale levels, unit colours and
 * POI areas. MapService.onDestroy calls CancelRequest(0), then SaveMap, then Uninitialize.
 */
package map.service;

import android.util.Log;

public class JNIMain {
	static {
		// A load failure is only logged, so the class still initializes, but each native method
		// then throws UnsatisfiedLinkError when it is called.
		try {
			System.loadLibrary("MapService");
		} catch (UnsatisfiedLinkError e) {
			Log.e("MapService", "loadLibrary in error");
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取栅格数据
	 */
	public static native byte[] RsLCD(int level, int column, int row);

	/**
	 * 获取栅格数据
	 */
	public static native byte[] RsRCD(int level, int column, int row);

	/**
	 * 获取绘图对象数组
	 */
	public static native Drawing[] RsLCDD(int level, int column, int row, int unitFlags, int poiMask);

	/**
	 * 获取绘图对象数组
	 */
	public static native Drawing[] RsRCDD(int level, int column, int row, int unitFlags, int poiMask);

	/**
	 * 保存地图
	 */
	public static native int SaveMap();

	public static native int RtCD(int level, int column, int row);
	
	/**
	 * 初始化地图
	 */
	public static native int Initialize(String rootPath, String version, String host, String port, int poiMask);

	/**
	 * 设置服务器
	 */
	public static native int SetServer(String host, int port, int pullTimes, int syncTimes);
	public static native int TestBuffer(int count, int stringCode);
	public static native void SetReceiveWaitTime(int timeout);

	/**
	 * 析构地图
	 */
	public static native int Uninitialize();
	
	/**
	 * 测试链接服务器
	 */
	public static native int TestConn();

	public static native int[] GetWorldRange();

	/**
	 * 获取地图比例尺级别
	 */
	public static native MapScaleLevel[] GetMapScaleLevels();

	public static native boolean SetUnitColor(int type, int value);

	/**
	 * 设置POI显示区域
	 */
	public static native void SetPOIAreas(double[] xs, double[] ys, double[] mapLeftTopLatLon);

	public static native double[] GetDoubles(double[] latLons);

	/**
	 * 上一个JNI方法调用所产生的错误。
	 */
	public static native int GetLastError();
	
	/**
	 * 取消一个调用
	 */
	public static native void CancelRequest(int callId);
	
	public static native int GetUnitColor(int unit);
}
