/*
 * Declares the static native entry points of the CommonClient library and loads that library once,
 * when the class is first initialized. Going by its comments, Initialize comes before other calls
 * and Uninitialize runs on exit. For a separate request channel, a handle from CreateRequestAlone
 * is used for the request and then freed with ReleaseRequestAlone. PostbackRequestHandler does
 * this around owner.sendRequest.
 */
package cc.jni;

/**
 * All members are static, so no instance is needed; the first call to any of them runs the static
 * block that loads the library.
 */
public class JNIMain {
    // 初始化软件库，在进行访问前调用
    public static native int Initialize(String logoutput, String logfile, String desiccates, String homedir);
    // 反初始化库，退出软件时调用
    public static native int Uninitialize();

    // 设置从服务器处获取的数据
    public static native void  SetI6(long I6);
    // 设置等待接收时间（单位：秒，用于处理长时间处理的请求）
    public static native void  SetReceiveWaitTime(int second_timeout);
    // 设置服务器地址
    public static native int SetServer(String server, int request_port, int connect_timeout, int read_timeout);
    // 设置SessionId，0表示自动随机选择某个有效的session
    public static native void SetSessionId(int session_id);
    // 设置独立请求使用的SessionId，0表示直接复制通用SessionId
    public static native void SetRequestAloneSessionId(int dest_id, int src_id);
    // 创建独立请求句柄，0表示创建失败，crc用于产生内容Hash
    public static native int  CreateRequestAlone(int crc_hash);
    // 释放独立请求句柄
    public static native boolean ReleaseRequestAlone(int dest_id);
    // 取消当前HTTP请求，主线程调用，用于非请求线程内取消当前请求
    public static native boolean CancelRequest(int ignore_session);
    // 取消独立请求句柄，主线程调用，用于取消指定的请求
    public static native boolean CancelRequestAlone(int dest_id, int ignore_session);
    // 判断请求是否已经被取消，请求线程调用，用于对自身执行中途的请求取消判断
    public static native boolean IsRequestCanceled();
    // 判断请求是否已经被取消，请求线程调用，用于对指定的请求执行中途的取消判断
    public static native boolean IsRequestAloneCanceled(int request_id);
    // 请求数据处理（发送请求并返回解压后数据）
    public static native byte[] Request(byte[] source_data, char debug_char);
    // 请求数据处理（独立通道，其他同上）
    public static native byte[] RequestAlone(int request_id, byte[] source_data, char debug_char);
    // 请求数据处理（永远后台请求）
    public static native byte[] RequestBkgnd(byte[] source_data, char debug_char);
    // 上传文件数据处理，返回referid（二进制发送压缩数据，文本发送Base64）
    public static native String Upload(int request_id, boolean binary, String original, byte[] source_data, int debug_char);
    // 直接跟库写日志
    public static native int LogOutput(int level, String content);
    // 计算给定缓冲区的CRC32哈希值
    public static native int CRC32Bytes(byte[] source_data, int data_len, int debug_char);
    // 计算给定字符串的CRC32哈希值
    public static native int CRC32String(String source_text);
    // 静态初始化，加载动态连接库
	static {
	    // A missing library is only printed here, so the class still loads and the error appears
	    // later as UnsatisfiedLinkError on the first native call.
	    try {
            System.loadLibrary("CommonClient");     //Java可直接忽略前缀和后缀
	    } catch(UnsatisfiedLinkError e) {
	        e.printStackTrace();
	    }
	}
}
