package robo;

import cc.jni.JNIMain;
import cc.jni.NotifyCallback;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library CommonClient (libCommonClient.so) behind cc.jni.JNIMain, under
 * Robolectric (registered in src/test/resources/robolectric.properties). It does the library's work
 * over HTTP: the request bytes (with the debug char turned into NUL) are POSTed to the server that
 * SetServer names and the reply bytes are returned as they come; Upload sends its header, a NUL and
 * the data the same way. Each request handle remembers its content hash, which is the id that
 * progress is reported under through cc.jni.NotifyCallback (percent done). Timeouts are in ms.
 */
@Implements(JNIMain.class)
public class ShadowJNIMain {
  private static final Charset GBK = Charset.forName("GBK");
  private static final Pattern ERROR = Pattern.compile("(?i)(?:^|;)\\s*Error\\s*=\\s*\"([^\"]*)\"");
  private static final Pattern ERROR_STRING = Pattern.compile("(?i)ErrorString\\s*=\\s*\"([^\"]*)\"");

  private static volatile String server;
  private static volatile int connectTimeout = 10000;
  private static volatile int readTimeout = 60000;
  private static final AtomicInteger lastHandle = new AtomicInteger();
  private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

  /** One request handle: its content hash and the connection in flight, if any. */
  private static final class Channel {
    final int crc;
    volatile HttpURLConnection connection;
    volatile boolean cancelled;

    Channel(int crc) {
      this.crc = crc;
    }
  }

  @Implementation
  protected static int Initialize(String logOutput, String logFile, String desiccates, String homeDir) {
    channels.putIfAbsent(0, new Channel(0));
    return 0;
  }

  @Implementation
  protected static int Uninitialize() {
    for (Channel c : channels.values()) {
      cancel(c);
    }
    channels.clear();
    server = null;
    return 0;
  }

  @Implementation
  protected static int SetServer(String host, int port, int connectTimeoutMs, int readTimeoutMs) {
    if (host == null || host.isEmpty() || port <= 0) {
      return -1;
    }
    server = "http://" + host + ":" + port + "/";
    if (connectTimeoutMs > 0) {
      connectTimeout = connectTimeoutMs;
    }
    if (readTimeoutMs > 0) {
      readTimeout = readTimeoutMs;
    }
    return 0;
  }

  @Implementation
  protected static int CreateRequestAlone(int crcHash) {
    int handle = lastHandle.incrementAndGet();
    channels.put(handle, new Channel(crcHash));
    return handle;
  }

  @Implementation
  protected static boolean ReleaseRequestAlone(int handle) {
    Channel c = handle == 0 ? null : channels.remove(handle);
    if (c != null) {
      cancel(c);
    }
    return c != null;
  }

  @Implementation
  protected static boolean CancelRequestAlone(int handle, int ignoreSession) {
    Channel c = channels.get(handle);
    if (c != null) {
      cancel(c);
    }
    return c != null;
  }

  @Implementation
  protected static byte[] RequestAlone(int handle, byte[] source, char debugChar) {
    Channel c = channels.get(handle);
    if (c == null || source == null) {
      return null;
    }
    byte[] body = source.clone();
    for (int i = 0; i < body.length; i++) {
      if (body[i] == (byte) debugChar) {
        body[i] = 0;
      }
    }
    return post(c, body, 8192);
  }

  @Implementation
  protected static String Upload(int handle, boolean binary, String original, byte[] data, int blockSize) {
    Channel c = channels.get(handle);
    if (c == null || original == null) {
      return null;
    }
    byte[] head = original.getBytes(GBK);
    byte[] body = new byte[head.length + 1 + (data == null ? 0 : data.length)];
    System.arraycopy(head, 0, body, 0, head.length);
    if (data != null) {
      System.arraycopy(data, 0, body, head.length + 1, data.length);
    }
    byte[] reply = post(c, body, blockSize);
    if (reply == null) {
      return null;
    }
    int end = 0;
    while (end < reply.length && reply[end] != 0) {
      end++;
    }
    String header = new String(reply, 0, end, GBK);
    Matcher m = ERROR.matcher(header);
    if (m.find() && m.group(1).trim().equals("0")) {
      return "";
    }
    Matcher s = ERROR_STRING.matcher(header);
    return s.find() ? s.group(1) : "upload refused: " + header;
  }

  private static void cancel(Channel c) {
    c.cancelled = true;
    HttpURLConnection conn = c.connection;
    if (conn != null) {
      conn.disconnect();
    }
  }

  /** POSTs body to the server, reporting percent sent and received; null on any failure. */
  private static byte[] post(Channel c, byte[] body, int blockSize) {
    String address = server;
    if (address == null) {
      return null;
    }
    c.cancelled = false;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(address).openConnection();
      c.connection = conn;
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setFixedLengthStreamingMode(body.length);
      int block = blockSize > 0 ? blockSize : 8192;
      try (OutputStream out = conn.getOutputStream()) {
        for (int off = 0; off < body.length && !c.cancelled; off += block) {
          int n = Math.min(block, body.length - off);
          out.write(body, off, n);
          NotifyCallback.NotifyProgress(c.crc, (int) ((off + n) * 100L / body.length), null);
        }
      }
      if (c.cancelled || conn.getResponseCode() != 200) {
        return null;
      }
      int total = conn.getContentLength();
      ByteArrayOutputStream reply = new ByteArrayOutputStream(Math.max(total, 256));
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0 && !c.cancelled; ) {
          reply.write(buf, 0, n);
          if (total > 0) {
            NotifyCallback.NotifyProgress(c.crc, (int) (reply.size() * 100L / total), null);
          }
        }
      }
      return c.cancelled ? null : reply.toByteArray();
    } catch (Exception e) {
      return null;
    } finally {
      c.connection = null;
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
