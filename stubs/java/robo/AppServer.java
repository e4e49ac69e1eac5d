package robo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Stands in for the app's server, the one that the CommonClient library (robo.ShadowJNIMain) talks
 * to. A small HTTP server on the host and port of the app's setting (src/main/res/values/strings.xml:
 * server_host, server_port). Each POST body is one request as the library sends it: a header of
 * key="value"; pairs, a NUL, then one NUL-terminated value per FieldNames entry (Resource.Upload:
 * the binary data). Each reply is what common.apkinfo.ApiResponse parses (GBK). It answers from the
 * data folder stubs/data (see stubs/data/README.txt) and keeps what it is sent: sessions, postback
 * values, chat messages and uploaded files. Start: {@code AppServer.start()}, or run main().
 */
public final class AppServer {
  private static final Charset GBK = Charset.forName("GBK");
  private static final Pattern PAIR = Pattern.compile("\\s*([^=;\\s]+)\\s*=\\s*\"([^\"]*)\"\\s*;");
  private static AppServer running;

  private final File data;
  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> appInfo = new LinkedHashMap<>();
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<Long, User> sessions = new HashMap<>();
  private final Map<Long, Chat> chats = new LinkedHashMap<>();
  private final Map<Long, Msg> msgs = new HashMap<>();
  private final Map<Long, byte[]> resources = new HashMap<>();
  private final List<String[]> notices = new ArrayList<>();
  private final Map<Long, Set<String>> noticesSent = new HashMap<>();
  private final Map<Long, String[]> cars = new LinkedHashMap<>();
  private final Map<Long, String[]> tracks = new LinkedHashMap<>();
  private final Map<String, Map<String, String>> postbacks = new HashMap<>();
  private long lastId = 10000;

  static final class User {
    String guid, login, password, name, region, utc, lng, lat, messageMode;
    long focusedCar;
    String viewFlags = "0";
    final Map<Long, Integer> seen = new HashMap<>();
  }

  static final class Chat {
    long id, owner;
    String title;
    final Set<String> users = new LinkedHashSet<>();
    final List<Msg> msgs = new ArrayList<>();
    final Set<Long> stale = new HashSet<>(); // members' sessions not yet sent the chat's changed title or members
  }

  static final class Msg {
    long id, chat, content;
    int flow, flags; // FlowView: 1 a plain system line, 2 a system notice; users' messages (uploads) have none
    String sender, text = "", info = "", sent, type = "TEXT";
  }

  /**
   * Starts the server once per class loader on the app's setting; later calls return it. Null when
   * the port is already served by the instance that another class loader of this JVM started.
   */
  public static synchronized AppServer start() throws IOException {
    if (running == null) {
      File base = baseDir();
      String xml = new String(Files.readAllBytes(new File(base, "src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
      try {
        running = new AppServer(setting(xml, "string", "server_host"),
            Integer.parseInt(setting(xml, "integer", "server_port")), new File(base, "stubs/data"));
      } catch (BindException e) {
        return null; // already served, by the instance of another (Robolectric sandbox) class loader
      }
    }
    return running;
  }

  /** The project folder: -Dstandin.base, else the working folder, else the one the test config names. */
  private static File baseDir() throws IOException {
    File cwd = new File(System.getProperty("standin.base", System.getProperty("user.dir")));
    Properties p = new Properties();
    try (InputStream in = AppServer.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
      if (new File(cwd, "stubs/data").isDirectory() || in == null) {
        return cwd;
      }
      p.load(in);
    }
    return new File(p.getProperty("android_merged_manifest")).getAbsoluteFile().getParentFile().getParentFile().getParentFile();
  }

  public static void main(String[] args) throws Exception {
    AppServer s = start();
    System.out.println(s == null ? "[AppServer] port in use" : "[AppServer] on " + s.http.getAddress() + ", data " + s.data);
    Thread.currentThread().join();
  }

  private static String setting(String xml, String kind, String name) {
    Matcher m = Pattern.compile("<" + kind + "\\s+name=\"" + name + "\">\\s*([^<]*?)\\s*</" + kind + ">").matcher(xml);
    if (!m.find()) {
      throw new IllegalStateException("no " + kind + " " + name + " in strings.xml");
    }
    return m.group(1);
  }

  public AppServer(String host, int port, File dataDir) throws IOException {
    data = dataDir;
    load();
    http = HttpServer.create(new InetSocketAddress(host, port), 16);
    http.createContext("/", this::handle);
    http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "AppServer");
      t.setDaemon(true);
      return t;
    }));
    http.start();
  }

  public void stop() {
    http.stop(0);
    synchronized (AppServer.class) {
      if (running == this) {
        running = null;
      }
    }
  }

  /** The values last posted back to a target (e.g. "MMU::User.Login"), keyed as the form sent them. */
  public synchronized Map<String, String> postback(String target) {
    return postbacks.get(target);
  }

  // ---- data folder ----

  private List<String[]> rows(String name, int columns) throws IOException {
    List<String[]> out = new ArrayList<>();
    File f = new File(data, name);
    if (f.exists()) {
      for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
        if (!line.isBlank() && !line.startsWith("#")) {
          out.add(Arrays.copyOf(line.split("\\|", columns), columns));
        }
      }
    }
    return out;
  }

  private void load() throws IOException {
    for (String[] r : rows("app.txt", 2)) {
      appInfo.put(r[0].trim(), r[1].trim());
    }
    for (String[] r : rows("users.txt", 9)) {
      User u = new User();
      u.guid = r[0];
      u.login = r[1];
      u.password = r[2];
      u.name = r[3];
      u.region = r[4];
      u.utc = r[5];
      u.lng = r[6];
      u.lat = r[7];
      u.messageMode = r[8] == null || r[8].isBlank() ? "list" : r[8].trim();
      users.put(u.login, u);
      File pic = new File(data, "res/user_" + u.guid + ".png"); // the user's picture: the resource of their guid
      if (pic.isFile()) {
        resources.put(Long.parseLong(u.guid), Files.readAllBytes(pic.toPath()));
      }
    }
    for (String[] r : rows("chats.txt", 4)) {
      Chat c = new Chat();
      c.id = Long.parseLong(r[0]);
      c.title = r[1];
      c.owner = Long.parseLong(r[2]);
      c.users.addAll(Arrays.asList(r[3].split(",")));
      chats.put(c.id, c);
    }
    for (String[] r : rows("messages.txt", 6)) {
      boolean file = r[5] != null && !r[5].isBlank();
      Msg m = addMsg(chats.get(Long.parseLong(r[0])), 0, r[1], r[2], r[3], 0L, "", file ? r[4] : "TEXT");
      if (file) {
        attach(m, Files.readAllBytes(new File(data, "res/" + r[5]).toPath()));
      }
    }
    notices.addAll(rows("notices.txt", 5));
    for (String[] r : rows("cars.txt", 10)) {
      cars.put(Long.parseLong(r[0]), r);
    }
    for (String[] r : rows("tracks.txt", 3)) {
      tracks.put(Long.parseLong(r[0]), r);
    }
  }

  private Msg addMsg(Chat c, long id, String sender, String sent, String text, long content, String info, String type) {
    Msg m = new Msg();
    m.id = id != 0 ? id : ++lastId;
    m.chat = c.id;
    m.flow = c.msgs.size() + 1;
    m.sender = sender;
    m.sent = sent;
    m.text = text == null ? "" : text;
    m.content = content;
    m.info = info == null ? "" : info;
    m.type = type;
    c.msgs.add(m);
    msgs.put(m.id, m);
    return m;
  }

  /**
   * An attachment's file: its resource id is the message id, as the app's own uploads give it. A
   * picture's info has its thumbnail, which the chat flow draws its bubble from (cc.view.FlowView).
   */
  private void attach(Msg m, byte[] file) throws IOException {
    m.content = m.id;
    m.info = "type:" + m.type + ";" + (m.type.equals("PICTURE") ? thumbnail(file) : "");
    resources.put(m.id, file);
  }

  /** The picture made at most 120 pixels wide and high, as PNG: thumbWidth, thumbHeight, thumbData (Base64). */
  private static String thumbnail(byte[] picture) throws IOException {
    java.awt.image.BufferedImage p = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture));
    if (p == null) {
      return "";
    }
    double k = Math.min(1, 120.0 / Math.max(p.getWidth(), p.getHeight()));
    int w = Math.max(1, (int) (p.getWidth() * k)), h = Math.max(1, (int) (p.getHeight() * k));
    java.awt.image.BufferedImage t = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = t.createGraphics();
    g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(p, 0, 0, w, h, null);
    g.dispose();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(t, "png", out);
    return "thumbWidth:" + w + ";thumbHeight:" + h + ";thumbData:" + java.util.Base64.getEncoder().encodeToString(out.toByteArray()) + ";";
  }

  private File syncFile(String name) {
    File[] dirs = new File(data, "sync").listFiles(File::isDirectory);
    for (File d : dirs == null ? new File[0] : dirs) {
      File[] files = d.listFiles(File::isFile);
      for (File f : files == null ? new File[0] : files) {
        if (syncName(f).equals(name)) {
          return f;
        }
      }
    }
    return null;
  }

  /** A form sync/<pkg>/<id>.xml goes out as the cache value <id>.value (efile://<id>); other files as they are. */
  private static String syncName(File f) {
    return f.getName().replaceFirst("\\.xml$", ".value");
  }

  /**
   * The bytes of a synced file; a form's are encrypted as FileCache keeps efile:// values, with
   * FileCache's key seed 0 (the app sets none: FileCache.setKeySeed is never called).
   */
  private static byte[] syncBytes(File f) throws IOException {
    byte[] b = Files.readAllBytes(f.toPath());
    if (f.getName().endsWith(".xml")) {
      long key = 0;
      for (int i = 0; i < b.length; i++) {
        key = (281 * key + 28411) % 134456;
        b[i] ^= (byte) (key % 256);
      }
    }
    return b;
  }

  // ---- protocol ----

  private void handle(HttpExchange ex) throws IOException {
    byte[] reply;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      synchronized (this) {
        reply = answer(body);
      }
    } catch (Exception e) {
      reply = error(10, "server error: " + e);
    }
    ex.sendResponseHeaders(200, reply.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(reply);
    }
  }

  private static Map<String, String> header(String text) {
    Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Matcher m = PAIR.matcher(text);
    while (m.find()) {
      h.put(m.group(1), m.group(2));
    }
    return h;
  }

  private byte[] answer(byte[] body) throws IOException {
    int nul = 0;
    while (nul < body.length && body[nul] != 0) {
      nul++;
    }
    Map<String, String> h = header(new String(body, 0, nul, GBK));
    String target = h.getOrDefault("Target", "");
    User user = sessions.get(parseLong(h.get("SessionId64")));
    if (target.equalsIgnoreCase("Resource.Upload")) {
      return upload(h, user, Arrays.copyOfRange(body, Math.min(nul + 1, body.length), body.length));
    }
    Map<String, String> f = new LinkedHashMap<>();
    String names = h.getOrDefault("FieldNames", "");
    int k = nul + 1;
    for (String n : names.isEmpty() ? new String[0] : names.split(",")) {
      int e = k;
      while (e < body.length && body[e] != 0) {
        e++;
      }
      f.put(n, k < body.length ? new String(body, k, e - k, GBK) : "");
      k = e + 1;
    }
    String name = target.replaceFirst("(?i)^(Form\\.)?postback::", "");
    if (!name.equals(target)) {
      postbacks.put(name, f);
    }
    name = name.substring(name.lastIndexOf("::") >= 0 ? name.lastIndexOf("::") + 2 : 0);
    switch (name) {
      case "Sync.QueryInfo":
        return queryInfo(f);
      case "Resource.QueryInfo":
      case "Resource.Download":
        return resource(name, f, user);
      case "User.Login":
        return login(f);
      case "local://Login": // another app's ui.login.region (CommonBroadcastReceiver): the login form, as form_main's 登录 opens it
        return table(new LinkedHashMap<>(), action("Form.Activate", "form_login"));
      default:
        break;
    }
    if (user == null) {
      return error(6, "会话已失效，请重新登录");
    }
    switch (name) {
      case "User.Logout":
        sessions.remove(parseLong(h.get("SessionId64")));
        return table(map("session:Clear", "all"), action("Form.Activate", "form_main"));
      case "Chat.GetChangedChatsIds":
        return changedChats(user, parseLong(h.get("SessionId64")), "1".equals(f.get("AllChats")));
      case "Chat.GetChat":
        return getChat(user, parseLong(h.get("SessionId64")), f);
      case "Chat.GetNotifyInfo":
        return notifyInfo(user, f.getOrDefault("ChatsIds", ""));
      case "Chat.GetMsgs":
        return getMsgs(user, f.getOrDefault("MsgsIds", ""));
      case "Chat.GetUsers":
      case "Chat.AddUsers":
      case "Chat.RemoveUsers":
        return chatUsers(user, name, f);
      case "Chat.SetTitle":
        return setTitle(user, f);
      case "Chat.UploadPicture":
        return uploadPicture(user, f);
      case "Chat.UploadTrack":
        return uploadTrack(user, f);
      case "User.GetUserInfo":
        return userInfo(f.get("_params"));
      case "Sync.NoticeList.Notify":
        return notice(parseLong(h.get("SessionId64")), f.getOrDefault("LastTime", ""));
      case "Car.QueryCarList":
        return carList(user, f.get("CarIds"));
      case "CarTrack.SetFocusedCar":
      case "CarTrack.QueryCarActivePoints":
        return car(user, name, parseLong(f.get("CarId")));
      case "CarTrack.GetTrack":
        return track(parseLong(f.get("TrackId")));
      case "CarTrack.QueryTracks":
        return queryTracks(f);
      case "Car.QueryCar":
        return queryCar(f);
      case "User.SetViewFlags":
        user.viewFlags = String.valueOf(parseLong(f.get("ViewFlags")));
        return table(map("ViewFlags", user.viewFlags), null);
      case "User.SyncUserFlags":
        return table(map("ViewFlags", user.viewFlags), null);
      case "User.GetUserContactsIds":
        return contacts(user);
      case "WebService.Handle":
        return webService(f);
      default:
        return error(3, "未知的请求: " + target);
    }
  }

  private byte[] queryInfo(Map<String, String> f) throws IOException {
    String type = f.getOrDefault("Type", "");
    String target = f.getOrDefault("Target", "");
    if (type.equalsIgnoreCase("AppInfo") && target.equals(appInfo.get("Package"))) {
      File apk = new File(data, "extern/" + target + ".apk");
      byte[] b = apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0];
      return table(map("InfoStr", String.format(
          "VersionCode=\"%s\";VersionName=\"%s\";Introduce=\"%s\";FileSize=\"%d\";FileCRC32=\"%d\";MinVersionCode=\"%s\";",
          appInfo.get("VersionCode"), appInfo.get("VersionName"), appInfo.get("Introduce"),
          b.length, crc(b), appInfo.get("MinVersionCode"))), null);
    }
    String dir = f.getOrDefault("SubDir", "");
    File[] files = new File(data, "sync/" + dir).listFiles(File::isFile);
    if (type.equalsIgnoreCase("Sync") && !dir.isEmpty() && !dir.contains("/") && files != null
        && target.equals(dir + ".ExFileCRC.txt")) {
      StringBuilder sb = new StringBuilder();
      Arrays.sort(files);
      for (File file : files) {
        sb.append(sb.length() > 0 ? "," : "").append(syncName(file)).append(':').append(crc(syncBytes(file)));
      }
      return table(map("InfoStr", sb.toString()), null);
    }
    return error(3, "没有这个信息: " + type + " " + target);
  }

  private byte[] resource(String name, Map<String, String> f, User user) throws IOException {
    String id = f.getOrDefault("DataID", "");
    byte[] b = null;
    if (id.startsWith("guid:")) {
      b = user == null ? null : resources.get(parseLong(id.substring(5)));
    } else if (id.startsWith("extern:")) {
      File file = new File(data, "extern/" + id.substring(7));
      b = id.contains("/") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
    } else {
      File file = syncFile(id);
      b = file == null ? null : syncBytes(file);
    }
    if (b == null) {
      return error(3, "没有这个资源: " + id);
    }
    if (name.equals("Resource.QueryInfo")) {
      return table(map("InfoStr", String.format("FileCRC32=\"%d\";FileSize=\"%d\";", crc(b), b.length)), null);
    }
    long off = parseLong(f.get("DataBlockOffset"));
    long size = parseLong(f.get("DataBlockSize"));
    if (size < 0) {
      size = b.length - off;
    }
    if (off < 0 || off + size > b.length || size <= 0) {
      return error(3, "数据块超出范围: " + id);
    }
    return binary(Arrays.copyOfRange(b, (int) off, (int) (off + size)));
  }

  private byte[] login(Map<String, String> f) throws IOException {
    User u = users.get(field(f, "user"));
    String pass = field(f, "password");
    if (u == null || pass == null || !md5(u.password).equalsIgnoreCase(pass)) {
      return error(8, "用户名或密码错误");
    }
    long sid;
    do {
      sid = 1 + (random.nextLong() & 0x3FFFFFFFFFFFFFFFL);
    } while (sessions.containsKey(sid));
    sessions.put(sid, u);
    Map<String, String> out = map("session:user_guid", u.guid);
    out.put("session:session_id", String.valueOf(sid));
    out.put("session:name", u.name);
    out.put("session:region_id", u.region);
    for (String[] kind : new String[][] {{"forms", "application:forms/"}, {"efile", "efile://"}}) {
      File[] files = new File(data, kind[0]).listFiles(File::isFile);
      Arrays.sort(files);
      for (File file : files) {
        out.put(kind[1] + file.getName().replaceFirst("\\.[^.]*$", ""),
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{MessageMode}", u.messageMode));
      }
    }
    return table(out, action("Form.Activate", "form_home"));
  }

  /** The value of the posted field named name, or "page::name" as a Chart view posts it. */
  private static String field(Map<String, String> f, String name) {
    for (Map.Entry<String, String> e : f.entrySet()) {
      if (e.getKey().equalsIgnoreCase(name) || e.getKey().toLowerCase().endsWith("::" + name.toLowerCase())) {
        return e.getValue();
      }
    }
    return null;
  }

  private byte[] upload(Map<String, String> h, User user, byte[] payload) {
    if (user == null) {
      return error(6, "会话已失效，请重新登录");
    }
    Chat c = chats.get(parseLong(h.get("SuperId")));
    if (c == null || !c.users.contains(user.guid)) {
      return error(3, "没有这个会话: " + h.get("SuperId"));
    }
    if (crc(payload) != (int) parseLong(h.get("DataTotalCRC32"))) {
      return error(4, "数据校验错误");
    }
    String type = h.getOrDefault("ContentType", "TEXT");
    type = type.substring(type.indexOf("::") >= 0 ? type.indexOf("::") + 2 : 0);
    long id = parseLong(h.get("Id"));
    if (msgs.containsKey(id)) {
      return table(map("MsgId", String.valueOf(id)), null);
    }
    long res = 0;
    if (!type.equalsIgnoreCase("TEXT")) {
      res = parseLong(h.get("Content"));
      resources.put(res, payload);
    }
    String sent = h.getOrDefault("Sent", "");
    if (sent.isEmpty()) {
      sent = now();
    }
    id = addMsg(c, id, user.guid, sent, h.get("Text"), res, res == 0 ? "" : h.get("Info"), type).id;
    return table(map("MsgId", String.valueOf(id)), null);
  }

  private byte[] changedChats(User user, long session, boolean all) {
    StringBuilder changed = new StringBuilder();
    StringBuilder every = new StringBuilder();
    for (Chat c : chats.values()) {
      if (c.users.contains(user.guid)) {
        every.append(every.length() > 0 ? "," : "").append(c.id);
        if (c.msgs.size() > user.seen.getOrDefault(c.id, 0) || c.stale.contains(session)) {
          changed.append(changed.length() > 0 ? "," : "").append(c.id);
        }
      }
    }
    Map<String, String> out = map("chats", changed.toString());
    if (all) {
      out.put("AllChats", every.toString());
    }
    out.put("ExWaitMS", "0");
    return table(out, null);
  }

  /** The user of this guid, or null. */
  private User userOf(String guid) {
    return users.values().stream().filter(x -> x.guid.equals(guid)).findFirst().orElse(null);
  }

  /** The server's time now, as messages carry it. */
  private static String now() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  private Chat memberChat(User user, long id) {
    Chat c = chats.get(id);
    return c != null && c.users.contains(user.guid) ? c : null;
  }

  /** The chat; its Users are the members but the owner, whom the app puts in front of them itself. */
  private byte[] getChat(User user, long session, Map<String, String> f) {
    Chat c = memberChat(user, parseLong(f.get("ChatId")));
    if (c == null) {
      return error(3, "没有这个会话: " + f.get("ChatId"));
    }
    c.stale.remove(session);
    Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
    return table(map("Chat", items("id", c.id, "title", c.title, "owner", c.owner,
        "Users", String.join(",", c.users.stream().filter(u -> parseLong(u) != c.owner).toArray(String[]::new)), "time", last == null ? "" : last.sent,
        "msg", last == null ? "" : last.id,
        "msgs", String.join(",", c.msgs.stream().map(m -> String.valueOf(m.id)).toArray(String[]::new)))), null);
  }

  private byte[] notifyInfo(User user, String ids) {
    int count = 0;
    String text = "";
    StringBuilder msgIds = new StringBuilder();
    for (String p : ids.split(",")) {
      String[] idFlow = p.split(":");
      Chat c = memberChat(user, parseLong(idFlow[0]));
      if (c == null) {
        return error(3, "没有这个会话: " + idFlow[0]);
      }
      for (Msg m : c.msgs) {
        if (m.flow > (idFlow.length > 1 ? parseLong(idFlow[1]) : 0)) {
          count++;
          msgIds.append(msgIds.length() > 0 ? "," : "").append(m.id);
          if (!m.sender.equals(user.guid)) { // the notice's text tells of other members' messages
            text = c.title + ": " + m.text;
          }
        }
      }
    }
    Map<String, String> out = map("NewMsgCount", String.valueOf(count));
    out.put("Notify", text);
    out.put("MsgsIds", msgIds.toString());
    return table(out, null);
  }

  private byte[] getMsgs(User user, String ids) {
    StringBuilder sb = new StringBuilder();
    for (String id : ids.split(",")) {
      Msg m = msgs.get(parseLong(id));
      if (m == null || memberChat(user, m.chat) == null) {
        return error(3, "没有这条消息: " + id);
      }
      user.seen.merge(m.chat, m.flow, Math::max);
      sb.append(sb.length() > 0 ? "[!record!]" : "").append(items("id", m.id, "flow", m.flow,
          "flags", m.flags, "sender", m.sender, "text", m.text, "content", m.content,
          "info", m.info, "sent", m.sent, "read", 0, "ContentType", m.type, "chatId", m.chat));
    }
    return table(map("Msgs", sb.toString()), null);
  }

  /**
   * The chat settings form (stubs/data/forms/form_chat_setting.xml): its members (GetUsers), and the
   * members added (AddUsers, from form_select_user, which it closes) or removed by the owner. Each
   * reply shows the members again, the owner first, through ChatSetting.SetUsers.
   */
  private byte[] chatUsers(User user, String name, Map<String, String> f) {
    String params = f.getOrDefault("_params", "");
    String chatId = name.equals("Chat.RemoveUsers") ? field(f, "ChatId") : params;
    Chat c = memberChat(user, parseLong(chatId));
    if (c == null) {
      return error(3, "没有这个会话: " + chatId);
    }
    if (name.equals("Chat.AddUsers")) {
      for (Map.Entry<String, String> e : f.entrySet()) {
        for (String guid : e.getKey().equals("_params") ? new String[0] : e.getValue().split(",")) {
          if (userOf(guid.trim()) != null) {
            c.users.add(guid.trim());
          }
        }
      }
    } else if (name.equals("Chat.RemoveUsers") && (c.owner != parseLong(user.guid) || !c.users.remove(params))) {
      return error(5, "不能移出这个用户: " + params);
    }
    if (!name.equals("Chat.GetUsers")) {
      changed(c);
    }
    List<String> items = new ArrayList<>();
    for (String guid : c.users) {
      User u = userOf(guid);
      items.add(parseLong(guid) == c.owner ? 0 : items.size(), guid + "[!attr!]" + (u == null ? guid : u.name));
    }
    String show = action("ChatSetting.SetUsers", "form_chat_setting::MembersView", String.join("[!item!]", items));
    return table(map("value:Users", String.join(",", c.users)), name.equals("Chat.AddUsers") ? action("Form.Close", "") + show : show);
  }

  /** A new title from the chat settings form; the open chat's form shows it (Chat.SetFormTitle). */
  private byte[] setTitle(User user, Map<String, String> f) {
    Chat c = memberChat(user, parseLong(f.get("_params")));
    String title = field(f, "Title");
    if (c == null || title == null || title.isBlank()) {
      return error(3, "没有这个会话或名称: " + f.get("_params"));
    }
    c.title = title.trim();
    changed(c);
    return table(map("value:ChatTitle", c.title), action("Chat.SetFormTitle", String.valueOf(c.id), c.title) + action("App.Toast", "聊天名称已改为 " + c.title));
  }

  /**
   * The picture upload form (stubs/data/forms/form_picture_upload.xml): the picture, and a voice
   * note if one was recorded, as its FILE elements post them (Base64), become the user's messages
   * in the chat that the chat input's button named (_params: the capture params, SuperId="..").
   */
  private byte[] uploadPicture(User user, Map<String, String> f) throws IOException {
    Chat c = memberChat(user, parseLong(header(f.getOrDefault("_params", "")).get("SuperId")));
    String picture = field(f, "Picture");
    if (c == null || picture == null || picture.isEmpty()) {
      return error(3, "没有这个会话或图片: " + f.get("_params"));
    }
    String sent = now();
    Msg m = null;
    for (String[] kind : new String[][] {{"Picture", "PICTURE"}, {"VoiceNote", "VOICE"}}) {
      String data = field(f, kind[0]);
      if (data != null && !data.isEmpty()) {
        m = addMsg(c, 0, user.guid, sent, "", 0L, "", kind[1]);
        attach(m, java.util.Base64.getDecoder().decode(data));
      }
    }
    return table(map("MsgId", String.valueOf(m.id)), action("Form.Close", ""));
  }

  /**
   * The track form (form_track_getfile, from the chat input's Track.GetFile): the track of the car
   * of this plate (PlateNO) that starts on the day (Day) becomes the user's TRACK message in the
   * chat (_params: SuperId=".."), its file the points as the app's track player reads them.
   */
  private byte[] uploadTrack(User user, Map<String, String> f) throws IOException {
    Chat c = memberChat(user, parseLong(header(f.getOrDefault("_params", "")).get("SuperId")));
    String plate = field(f, "PlateNO"), day = field(f, "Day");
    String[] t = c == null ? null : carTrack(plate, day, 1);
    if (t == null) {
      return error(3, "这一天没有这辆车的轨迹: " + plate + " " + day);
    }
    StringBuilder points = new StringBuilder();
    for (String p : t[2].split(";")) {
      String[] q = p.split(",");
      points.append(q[0]).append(",0,0,").append(q[1]).append(',').append(q[2]).append(';');
    }
    Msg m = addMsg(c, 0, user.guid, now(), "", 0L, "", "TRACK");
    attach(m, ("Points=\"" + points + "\";").getBytes(GBK));
    return table(map("MsgId", String.valueOf(m.id)), action("Form.Close", ""));
  }

  /** A user's details (form_user_detail, form_mine): the name and picture of the user of this guid on the form's Name and Picture. */
  private byte[] userInfo(String guid) {
    User u = userOf(guid);
    if (u == null) {
      return error(3, "没有这个用户: " + guid);
    }
    Map<String, String> out = map("Name#text", u.name);
    out.put("Picture#picture", guid + ".thumb,BOX,0xF0,0,,,0,0,,CACHE");
    return table(out, null);
  }

  /** The chat's title or members changed: each member's session gets the chat again. */
  private void changed(Chat c) {
    sessions.forEach((sid, u) -> {
      if (c.users.contains(u.guid)) {
        c.stale.add(sid);
      }
    });
  }

  /** The next notice after lastTime that this session has not had; one with no action shows its text in a message (App.ShowMessage) when tapped. */
  private byte[] notice(long session, String lastTime) {
    Set<String> sent = noticesSent.computeIfAbsent(session, k -> new HashSet<>());
    for (String[] n : notices) {
      if (n[1].compareTo(lastTime) > 0 && sent.add(n[0])) {
        Map<String, String> out = map("NotiftTitle", n[2]);
        out.put("NotifyText", n[3]);
        out.put("NotifySysId", n[0]);
        out.put("NotifyDefault", "true");
        String act = n[4] == null || n[4].isBlank() ? action("App.ShowMessage", "", "title=\"" + n[2] + "\";message=\"" + n[3] + "\";") : n[4];
        out.put("NotifyAction", java.util.Base64.getEncoder().encodeToString(act.getBytes(GBK)));
        out.put("ExWaitMS", "0");
        return table(out, null);
      }
    }
    return table(map("ExWaitMS", "0"), null);
  }

  /**
   * The user's contacts (the members of their chats) and, for them and the user, their positions
   * and their first car's, as the sync service's settings: "id,utc,lng,lat,,name,category".
   */
  private byte[] contacts(User user) {
    Set<String> ids = new LinkedHashSet<>();
    for (Chat c : chats.values()) {
      if (c.users.contains(user.guid)) {
        ids.addAll(c.users);
      }
    }
    ids.remove(user.guid);
    Map<String, String> out = map("ContactsIds", String.join(",", ids));
    ids.add(user.guid);
    for (User u : users.values()) {
      if (ids.contains(u.guid)) {
        out.put("UserLocation:" + u.guid, String.join(",", u.guid, u.utc, u.lng, u.lat, "", u.name, ""));
      }
    }
    for (String[] r : cars.values()) {
      if (ids.contains(r[9])) {
        out.putIfAbsent("CarLocation:" + r[9], String.join(",", r[0], r[5], r[6], r[7], "", r[1], r[2]));
      }
    }
    return table(out, null);
  }

  private static final String[] CAR_KEYS = {"carId", "Plate", "Category", "CarSeries", "Icon", "UTC",
      "Longitude", "Latitude", "Speed", "ownerId"};

  private String carItems(String[] r) {
    Object[] kv = new Object[CAR_KEYS.length * 2];
    for (int i = 0; i < CAR_KEYS.length; i++) {
      kv[i * 2] = CAR_KEYS[i];
      kv[i * 2 + 1] = r[i];
    }
    return items(kv);
  }

  private byte[] carList(User user, String carIds) {
    StringBuilder names = new StringBuilder("FocusedCarId");
    List<String> values = new ArrayList<>(List.of(String.valueOf(user.focusedCar)));
    for (String[] r : cars.values()) {
      if (carIds == null || carIds.isEmpty() || r[0].equals(carIds.trim())) {
        names.append(",car");
        values.add(carItems(r));
      }
    }
    if (values.size() == 1 && carIds != null && !carIds.isEmpty()) {
      return error(3, "没有这辆车: " + carIds);
    }
    return table(names.toString(), values, null);
  }

  private byte[] car(User user, String name, long carId) {
    if (!cars.containsKey(carId)) {
      return error(3, "没有这辆车: " + carId);
    }
    if (name.equals("CarTrack.SetFocusedCar")) {
      user.focusedCar = carId;
      return table(map("FocusedCarId", String.valueOf(carId)), null);
    }
    for (String[] t : tracks.values()) {
      if (parseLong(t[1]) == carId) {
        return table(map("points", t[2]), null);
      }
    }
    return table(map("points", ""), null);
  }

  private byte[] track(long id) {
    String[] t = tracks.get(id);
    return t == null ? error(3, "没有这条轨迹: " + id) : table(map("TrackPoints", t[2]), null);
  }

  /**
   * The car number form (form_car_number): the car of this number (NumberStr); the reply closes
   * the form and has the app focus the car on its car map (CarTrack.SetFocusedCar ... MapLocation).
   */
  private byte[] queryCar(Map<String, String> f) {
    String number = field(f, "NumberStr");
    if (!cars.containsKey(parseLong(number))) {
      return error(3, "没有这辆车: " + number);
    }
    return table(map("CarId", number), action("Form.Close", "") + action("CarTrack.SetFocusedCar", number, "MapLocation"));
  }

  /**
   * The track query form (form_track_query): the track of the car of this plate (PlateNO) that
   * starts within Days days from Day; the reply closes the form and plays it on form_map's map.
   */
  private byte[] queryTracks(Map<String, String> f) {
    String plate = field(f, "PlateNO"), day = field(f, "Day");
    long days = Math.max(1, parseLong(field(f, "Days")));
    String[] t = carTrack(plate, day, days);
    if (t == null) {
      return error(3, "这段时间没有这辆车的轨迹: " + plate + " " + day);
    }
    return table(map("TrackId", t[0]), action("Form.Close", "")
        + action("CarTrack.Play.Start", t[0], "MapViewId='form_map::MapView';PlayCtrlId='form_map::PlayView::PlayBtn#Picture';"));
  }

  /** The track of the car of this plate that starts within days days from day (as the app's date field sends it), or null. */
  private String[] carTrack(String plate, String day, long days) {
    String[] car = cars.values().stream().filter(r -> r[1].equals(plate)).findFirst().orElse(null);
    if (car == null || day == null || !day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
      return null;
    }
    // the app's date field sends its date unpadded (2026-12-5); the tracks' times are padded
    java.time.LocalDate from = java.time.LocalDate.parse(day, java.time.format.DateTimeFormatter.ofPattern("uuuu-M-d"));
    String start = from.toString(), end = from.plusDays(days).toString();
    return tracks.values().stream().filter(t -> t[1].equals(car[0]) && t[2].compareTo(start) >= 0 && t[2].compareTo(end) < 0)
        .findFirst().orElse(null);
  }

  /** The names of cars.txt's columns, for the {name} fields of carstatus_ui.txt. */
  private static final String[] CAR_FIELDS = {"carId", "Plate", "Category", "CarSeries", "Icon", "UTC", "Longitude", "Latitude", "Speed", "ownerId"};

  /**
   * The car status module's calls (module Logistics): the car list, the monitor's pages
   * (carstatus_ui.txt: its layout, and the chosen car's mark, lines and sheet pages), the speed
   * dial's angle. A request for a car that the server does not know is refused.
   */
  private byte[] webService(Map<String, String> f) throws IOException {
    Map<String, String> params = new HashMap<>();
    for (String item : f.getOrDefault("params", "").split("\\[!item!\\]")) {
      String[] kv = item.split("\\[!attr!\\]", 2);
      params.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    String target = f.getOrDefault("target", "");
    String[] car = cars.get(parseLong(params.get("CarId")));
    if (!"Logistics".equals(f.get("module"))) {
      return error(3, "未知的模块: " + f.get("module"));
    } else if (params.containsKey("CarId") && car == null) {
      return error(3, "没有这辆车: " + params.get("CarId"));
    } else if (target.equals("Car.QueryCarCollecion")) {
      StringBuilder sb = new StringBuilder();
      for (String[] r : cars.values()) {
        sb.append(sb.length() > 0 ? "," : "").append(r[0]).append('|').append(r[1]);
      }
      return table(map("Cars", sb.toString()), null);
    } else if (target.startsWith("CarStatus.Query") && params.containsKey("ResultViewId")) {
      // the rows of this target; those of one key, joined, are one value set on the result view
      Map<String, String> values = new LinkedHashMap<>();
      for (String[] row : rows("carstatus_ui.txt", 3)) {
        if (row[0].equals(target)) {
          values.merge(params.get("ResultViewId") + "::" + row[1], row[2], String::concat);
        }
      }
      values.replaceAll((key, text) -> fill(text, car));
      if (!values.isEmpty()) {
        return table(values, null);
      }
    } else if (target.equals("CarStatus.QueryMeterValue") && car != null) {
      // the dial's 0 km/h stands at 215 degrees, 1.5 degrees a km/h clockwise
      return table(map("Values", items("SpeedPointer#Angle", 215 - parseLong(car[8]) * 3 / 2)), null);
    }
    return error(3, "未知的请求: " + target + (params.containsKey("CarId") ? " 车辆 " + params.get("CarId") : ""));
  }

  /**
   * The text with the car's {name} fields (cars.txt), and {SpeedLine}: the line chart's segments
   * through the speeds of its tracks' points and its speed now, x 30..300, 0..120 km/h at y 155..25.
   */
  private String fill(String text, String[] car) {
    if (car == null) {
      return text;
    }
    for (int i = 0; i < CAR_FIELDS.length; i++) {
      text = text.replace("{" + CAR_FIELDS[i] + "}", car[i]);
    }
    List<Long> speeds = new ArrayList<>();
    for (String[] t : tracks.values()) {
      if (t[1].equals(car[0])) {
        for (String p : t[2].split(";")) {
          speeds.add(parseLong(p.split(",")[3]));
        }
      }
    }
    speeds.add(parseLong(car[8]));
    StringBuilder line = new StringBuilder();
    for (int i = 0, n = Math.max(1, speeds.size() - 1); i < n; i++) {
      for (int j = i; j <= i + 1; j++) {
        long v = speeds.get(Math.min(j, speeds.size() - 1));
        line.append(line.length() > 0 ? "," : "").append(30 + j * 270 / n).append(',').append(155 - v * 130 / 120);
      }
    }
    return text.replace("{SpeedLine}", line.toString());
  }

  // ---- replies ----

  private static Map<String, String> map(String k, String v) {
    Map<String, String> m = new LinkedHashMap<>();
    m.put(k, v);
    return m;
  }

  private static String items(Object... kv) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < kv.length; i += 2) {
      sb.append(i > 0 ? "[!item!]" : "").append(kv[i]).append("[!attr!]").append(kv[i + 1] == null ? "" : kv[i + 1]);
    }
    return sb.toString();
  }

  private static String action(String tag, String value) {
    return action(tag, value, "");
  }

  private static String action(String tag, String value, String target) {
    return "[!action!][!action!]" + tag + "[!action!]" + value + "[!action!]" + target + "[!action!][!action!][!action!]";
  }

  private static byte[] table(Map<String, String> fields, String action) {
    return table(String.join(",", fields.keySet()), new ArrayList<>(fields.values()), action);
  }

  private static byte[] table(String names, List<String> values, String action) {
    StringBuilder h = new StringBuilder("Error=\"0\";DataFormat=\"StringTable\";FieldNames=\"").append(names).append("\";");
    if (action != null) {
      h.append("Action=\"").append(action).append("\";");
    }
    StringBuilder sb = new StringBuilder(h).append('\0');
    for (String v : values) {
      sb.append(v).append('\0');
    }
    return sb.toString().getBytes(GBK);
  }

  private static byte[] binary(byte[] b) {
    byte[] h = "Error=\"0\";DataFormat=\"Binary\";\0".getBytes(GBK);
    byte[] out = Arrays.copyOf(h, h.length + b.length);
    System.arraycopy(b, 0, out, h.length, b.length);
    return out;
  }

  private static byte[] error(int code, String text) {
    return ("Error=\"" + code + "\";ErrorString=\"" + text.replace('"', '\'') + "\";\0").getBytes(GBK);
  }

  private static long parseLong(String s) {
    try {
      return s == null ? 0 : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static int crc(byte[] b) {
    CRC32 c = new CRC32();
    c.update(b);
    return (int) c.getValue();
  }

  private static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(GBK))) {
        sb.append(String.format("%02X", x));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
