package app.car;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.util.KeyedList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The host's RequestSender for the app.* tests: it records each (name, data) it is sent and
 * answers a name with the fields that the test put for it. "RequestS" (a server request) is
 * answered with the reply bytes that {@code server} gives for the request text.
 */
public class FakeSender implements RequestSender {
    public final List<Object[]> sent = new ArrayList<>();
    public final java.util.Map<String, Object[]> answers = new java.util.HashMap<>();
    public Function<String, String> server = request -> null;

    /** Answers name with the given key, value, key, value... */
    public FakeSender answer(String name, Object... fields) {
        answers.put(name, fields);
        return this;
    }

    @Override
    public Result send(String name, int flow, long content, Object data, long seq, Object extra) {
        synchronized (sent) {
            sent.add(new Object[]{name, data});
            sent.notifyAll();
        }
        Result r = new Result();
        r.complete = true;
        r.response = new KeyedList(8, KeyedList.defaultMatcher);
        try {
            if (name.equals("RequestS0")) {
                r.response.put("data", 1);
            } else if (name.equals("RequestS")) {
                String reply = server.apply(new String((byte[]) data, "gb2312"));
                r.response.put("data", reply == null ? null : reply.getBytes("GBK"));
            } else if (answers.containsKey(name)) {
                Object[] kv = answers.get(name);
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    r.response.put(kv[i], kv[i + 1]);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    /** The data of every call with this name, in order. */
    public List<Object> data(String name) {
        List<Object> out = new ArrayList<>();
        synchronized (sent) {
            for (Object[] s : sent) {
                if (s[0].equals(name)) {
                    out.add(s[1]);
                }
            }
        }
        return out;
    }

    /** Waits up to 10 s until a call with this name carries data whose text contains part. */
    public String await(String name, String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (sent) {
            while (true) {
                for (Object[] s : sent) {
                    if (s[0].equals(name) && s[1] != null && String.valueOf(text(s[1])).contains(part)) {
                        return text(s[1]);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + name + " with " + part);
                }
                sent.wait(left);
            }
        }
    }

    /** A NamedValue or ActionItem as "key=value" / "tag=target"; anything else as its string. */
    public static String text(Object o) {
        if (o instanceof common.apkinfo.NamedValue) {
            common.apkinfo.NamedValue nv = (common.apkinfo.NamedValue) o;
            return nv.key + "=" + nv.value;
        }
        if (o instanceof common.apkinfo.ActionItem) {
            common.apkinfo.ActionItem a = (common.apkinfo.ActionItem) o;
            return a.tag + "=" + a.value + "=" + a.target;
        }
        return String.valueOf(o);
    }

    /** A server reply in the StringTable format that ApiResponse parses. */
    public static String table(String names, String... values) {
        StringBuilder sb = new StringBuilder("Error=\"0\";DataFormat=\"StringTable\";FieldNames=\"")
                .append(names).append("\";").append('\0');
        for (String v : values) {
            sb.append(v).append('\0');
        }
        return sb.toString();
    }
}
