/*
 * Tests set replies with answer, let the code under test call send, and then read the log back
 * with data. The sent list serves both as the log and as the lock that threads can wait on.
 */
package app.car;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.util.KeyedList;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's RequestSender for the app.* tests: it records each (name, data) it is sent and
 * answers a name with the fields that the test put for it.
 */
public class FakeSender implements RequestSender {
    public final List<Object[]> sent = new ArrayList<>();
    public final java.util.Map<String, Object[]> answers = new java.util.HashMap<>();

    /** Answers name with the given key, value, key, value... */
    public FakeSender answer(String name, Object... fields) {
        answers.put(name, fields);
        return this;
    }

    @Override
    public Result send(String name, int flow, long content, Object data, long seq, Object extra) {
        synchronized (sent) {
            sent.add(new Object[]{name, data});
            // notifyAll wakes any thread waiting on sent for a new request.
            sent.notifyAll();
        }
        Result r = new Result();
        // Every send completes at once; a name without answers gets an empty response.
        r.complete = true;
        r.response = new KeyedList(8, KeyedList.defaultMatcher);
        if (answers.containsKey(name)) {
            Object[] kv = answers.get(name);
            // Fields go in as key, value pairs; a trailing key without a value is skipped.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                r.response.put(kv[i], kv[i + 1]);
            }
        }
        return r;
    }

    /** The data of every call with this name, in order. */
    public List<Object> data(String name) {
        // The copy is made under the lock, so the caller can iterate it while sends continue.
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
}
