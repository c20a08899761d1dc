package com.galvolor.taldenia.boxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvolor.taldenia.boxing.stubs.AppHost;
import com.galvolor.taldenia.boxing.stubs.GloveStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as the page sees it: launched by AppHost, called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected AppHost host;

    @Before
    public void launch() throws Exception {
        host = AppHost.launch();
    }

    /** The data of a successful reply. */
    protected JSONObject ok(String call, String options) throws Exception {
        JSONObject reply = reply(call, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The error of a rejected call. */
    protected JSONObject error(String call, String options) throws Exception {
        JSONObject reply = reply(call, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }

    private JSONObject reply(String call, String options) throws Exception {
        String[] target = call.split("\\.");
        return host.call(target[0], target[1], new JSONObject(options == null ? "{}" : options));
    }

    /** Scanning with Bluetooth allowed, and a glove seen in it. */
    protected GloveStandIn scanAndAdvertise(String name, String address) throws Exception {
        host.post("BoxingSensor", "startScan", new JSONObject());
        host.settle();
        assertTrue(host.answerPermissions(List.of("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")));
        host.settle();
        GloveStandIn glove = new GloveStandIn(name, address);
        assertEquals(1, glove.advertise(-55));
        host.settle();
        return glove;
    }

    /** The payloads of every event sent so far to a listener. */
    protected List<JSONObject> events(String listenerId) {
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject message : host.messagesFor(listenerId)) {
            payloads.add(message.optJSONObject("data") == null ? new JSONObject() : message.optJSONObject("data"));
        }
        return payloads;
    }

    /** The event phases of deviceLifecycle payloads, in order. */
    protected static List<String> phases(List<JSONObject> lifecycle) {
        List<String> found = new ArrayList<>();
        for (JSONObject event : lifecycle) found.add(event.optString("phase"));
        return found;
    }
}
