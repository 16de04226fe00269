package tech.ixnolio.emq;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import com.alibaba.fastjson.JSONObject;
import tech.ixnolio.qson.JSON;

class EmqServerTest {

    /**
     * The receivers are expected to write one line per stored message here; the tests compare line
     * counts and contents.
     */
    static final Path STORE = Paths.get("sdb", "emq.chat.json");

    static MqttClient client() throws MqttException {
        // A generated id keeps this connection from clashing with the server's own client at the
        // broker.
        MqttClient c = new MqttClient(EmqServer.broker, MqttClient.generateClientId(), new MemoryPersistence());
        c.connect();
        return c;
    }

    static List<String> stored() throws Exception {
        // A missing file reads as an empty list, so a line count starts at zero.
        return Files.exists(STORE) ? Files.readAllLines(STORE, StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    @Test
    void sendsSysAndPartyNotices() throws Exception {
        // Hands (topic, payload) pairs from Paho's callback thread to the test thread; a timed
        // poll returns null when nothing arrives.
        BlockingQueue<String[]> got = new LinkedBlockingQueue<>();
        MqttClient sub = client();
        // a callback, not per-filter listeners: paho's own filter match would drop "sys/"
        sub.setCallback(new MqttCallback() {
            public void messageArrived(String topic, MqttMessage message) {
                got.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
            }

            public void connectionLost(Throwable cause) {
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        sub.subscribe(new String[]{"sys/+", "party/+"});
        // an empty uid sends nothing: "sys/" would match "sys/+", so the first message must be the next one
        EmqServer.sendSysNotice("", "lost", null);
        EmqServer.sendPartyNotice(null, "t", "lost", null);
        EmqServer.sendSysNotice("42", "你好", new tech.ixnolio.qson.JSONObject().fluentPut("k", 1));
        EmqServer.sendPartyNotice("43", "标题", "hi", new tech.ixnolio.qson.JSONObject().fluentPut("k", 2));

        // Each row holds the topic, the title, the content and the "k" value from extra; sys
        // notices carry a fixed title, and party notices carry the given one.
        String[][] expected = {{"sys/42", "系统通知", "你好", "1"}, {"party/43", "标题", "hi", "2"}};
        for (String[] e : expected) {
            String[] m = got.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, e[0]);
            assertEquals(e[0], m[0]);
            JSONObject json = JSON.parseObject(m[1]);
            assertEquals(e[0], json.getJSONObject("topic").getString("id"));
            assertEquals(e[1], json.getJSONObject("topic").getString("title"));
            JSONObject msg = json.getJSONObject("msg");
            assertEquals("txt", msg.getString("type"));
            assertEquals(e[2], msg.getString("content"));
            assertEquals(e[3], msg.getJSONObject("extra").getString("k"));
            assertEquals("_sys_", json.getString("send"));
            assertTrue(json.getLongValue("time") > 0);
        }
        // a send after the shared client is lost makes a new one and closes the old
        MqttClient old = EmqServer.mmc;
        // Leaves the shared client unconnected, a state the next send must detect.
        old.disconnect();
        EmqServer.sendSysNotice("44", "again", null);
        assertEquals("sys/44", got.poll(10, TimeUnit.SECONDS)[0]);
        // Connecting fails because the server closed the old client rather than reusing it.
        assertThrows(MqttException.class, old::connect);
        sub.disconnect();
    }

    @Test
    void storesReceivedJsonAndSkipsOthers() throws Exception {
        // Clock-derived suffixes make it unlikely that a run meets keys left by an earlier run;
        // n+1 and n+2 never equal n.
        long n = System.nanoTime() % 1000000;
        String good = "chat/" + n, bad = "chat/" + (n + 1), last = "chat/" + (n + 2);
        // left open: the receivers keep using it, as in the running service
        JedisPool pool = new JedisPool("redis://127.0.0.1:6379");
        try (Jedis redis = pool.getResource()) {
            // Clears leftovers so that a null read later means nothing was stored in this run.
            redis.del(good, bad, last);
            EmqServer.initRecv(pool);
            MqttClient pub = client();
            // the subscriptions start in the background: publish until the first message is stored
            for (int i = 0; i < 50 && redis.get(good) == null; i++) {
                pub.publish(good, ("{\"a\":" + n + "}").getBytes(StandardCharsets.UTF_8), 1, false);
                Thread.sleep(200);
            }
            assertEquals("{\"a\":" + n + "}", redis.get(good));
            assertTrue(stored().contains("{\"a\":" + n + "}"));

            // messages on one topic filter arrive in order, so once "last" is stored "bad" was handled
            int before = stored().size();
            pub.publish(bad, "not json".getBytes(StandardCharsets.UTF_8), 1, false);
            pub.publish(last, "{\"b\":2}".getBytes(StandardCharsets.UTF_8), 1, false);
            for (int i = 0; i < 50 && redis.get(last) == null; i++) {
                Thread.sleep(100);
            }
            assertEquals("{\"b\":2}", redis.get(last));
            assertNull(redis.get(bad));
            assertEquals(before + 1, stored().size());
            pub.disconnect();
        }
    }
}
