/*
 * Tests NetworkClient's reply handling and its task queue. It uses a Client subclass whose
 * processStep records the net and step index it was given, and senders written as lambdas. A
 * RequestS0 request is answered with a net number, and the queued steps then run on that net; a
 * RequestS1 request carries the net back when it is released. Callbacks count down a latch when a
 * task reports DONE, so each queue test waits on the latch and then checks what was recorded.
 */
package common.apkinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.util.KeyedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    /**
     * Wraps a value under the "data" key of a response, the shape the client reads replies from.
     */
    static Result answer(Object value) {
        Result r = new Result();
        r.response = new KeyedList(1, KeyedList.defaultMatcher);
        r.response.put("data", value);
        return r;
    }

    static class Client extends NetworkClient {
        /**
         * Copy-on-write lists, because worker threads append to them while the test thread reads
         * them.
         */
        final List<Integer> nets = new CopyOnWriteArrayList<>(), steps = new CopyOnWriteArrayList<>();

        Client() {
            super(0);
            timeoutMs = 50;
        }

        @Override
        protected boolean processStep(TaskItem step, int net, char index) {
            nets.add(net);
            steps.add(step.index);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // Each step ends in the DONE state and returns true.
            step.setState(TaskRunState.DONE);
            return true;
        }
    }

    /** Opens net 7 for c's workers; the latch counts down when a task reports DONE. */
    static CountDownLatch doneOnNet7(Client c) {
        CountDownLatch done = new CountDownLatch(1);
        // Only RequestS0 gets an answer, net 7; every other request, the release included, gets
        // null.
        c.setSender((action, type, id, data, timeout, ctx) -> action.equals("RequestS0") ? answer(7) : null, null);
        c.addCallback((step, info, token) -> {
            if (info.status == TaskState.DONE) done.countDown();
            return true;
        }, null);
        return done;
    }

    @Test
    public void replyBecomesDataResultWithErrorMessage() throws Exception {
        Client c = new Client();
        Object[] next = new Object[1];
        c.setSender((action, type, id, data, timeout, ctx) -> answer(next[0]), null);

        // A null reply is expected to produce the fixed network-error message.
        next[0] = null;
        assertEquals("网络错误", c.sendRequest(1, "Q", 'a').message);
        // Error 2 maps to a TIMEOUT message. Error 6 makes the result invalid and takes its
        // message from ErrorString.
        next[0] = ApiResponseTest.reply("Error=\"2\";", new byte[0]);
        assertEquals("Error = TIMEOUT", c.sendRequest(1, "Q", 'a').message);
        next[0] = ApiResponseTest.reply("Error=\"6\"; ErrorString=\"请重新登录\";", new byte[0]);
        DataResult bad = c.sendRequest(1, "Q", 'a');
        assertFalse(bad.valid);
        assertEquals("请重新登录", bad.message);
        // The body is GBK text ending in a NUL byte, and the expected first string is "ok" without
        // that byte.
        next[0] = ApiResponseTest.reply("Error=\"0\";", "ok\0".getBytes("GBK"));
        DataResult ok = c.sendRequest(1, "Q", 'a');
        assertTrue(ok.valid);
        assertEquals("ok", ok.response.strings.get(0));
    }

    @Test
    public void queuedTaskRunsOnTheNetOpenedByRequestS0AndReleasesIt() throws Exception {
        Client c = new Client();
        CountDownLatch done = new CountDownLatch(1), released = new CountDownLatch(1);
        List<Integer> releasedNets = new CopyOnWriteArrayList<>();
        c.setSender((action, type, id, data, timeout, ctx) -> {
            if (action.equals("RequestS0")) return answer(7);
            if (action.equals("RequestS1")) {
                // The release request passes the net as its type argument, so recording type shows
                // which net was given back.
                releasedNets.add(type);
                released.countDown();
            }
            return null;
        }, null);
        c.addCallback((step, info, token) -> {
            if (info.status == TaskState.DONE) done.countDown();
            return true;
        }, null);
        Task task = new Task("sync");
        task.addStep("payload");
        c.addTask(task, false);
        assertTrue(c.start2());

        // The run list and the released list must each hold just 7: the step ran once on the net
        // RequestS0 opened, and that same net was released.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(released.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(7), c.nets);
        assertEquals(List.of(7), releasedNets);
    }

    @Test
    public void aStepThatThrowsEndsItsTaskAndTheNextTaskRuns() throws Exception {
        Client c = new Client() {
            @Override
            protected boolean processStep(TaskItem step, int net, char index) {
                // A step whose payload is "boom" throws instead of running; every other step falls
                // through to the recording version.
                if ("boom".equals(step.getPayload())) throw new IllegalStateException("boom");
                return super.processStep(step, net, index);
            }
        };
        CountDownLatch done = doneOnNet7(c);
        Task bad = new Task("bad");
        bad.addStep("boom");
        c.addTask(bad, false);
        Task task = new Task("sync");
        task.addStep("a");
        c.addTask(task, false);
        assertTrue(c.start2());

        // The latch is released by a DONE report, which the second task's step produces once the
        // queue has moved past the task that threw.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void eachStepOfATaskRunsOnceThoughSeveralWorkersStart() throws Exception {
        Client c = new Client();
        CountDownLatch done = doneOnNet7(c);
        Task task = new Task("sync");
        task.addStep("a");
        task.addStep("b");
        c.addTask(task, false);
        assertTrue(c.start2());

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The extra 300 ms leaves time for another worker to run a step a second time, which would
        // make the list longer than two.
        Thread.sleep(300);
        assertEquals(2, c.steps.size());
        // Two different indexes show that each of the two steps ran, rather than one step twice.
        assertFalse(c.steps.get(0).equals(c.steps.get(1)));
    }
}
