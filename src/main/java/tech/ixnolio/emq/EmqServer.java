/*
 * Bridges an MQTT broker with storage and outbound notices. On the receive side, main hands a
 * Redis pool to initRecv, which submits one task per wildcard topic pattern to a four-thread pool.
 * Each task connects its own client, registers callbacks, then subscribes. Each arriving message
 * is parsed as JSON, stored through the shared sdb and written to Redis under its topic. On the
 * send side, sendSysNotice or sendPartyNotice builds a topic/msg JSON envelope, send stamps it,
 * and it is published through one shared client that init recreates under the class lock whenever
 * it is disconnected.
 */
package tech.ixnolio.emq;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import tech.ixnolio.bcore.sdb.Sdb;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

/**
 * mqtt 服务端，提供这样的几个服务：
 * <p>
 * 1. 监听 emq 收消息，并进行落地；<br>
 * 2. 使用该服务发送 mqtt 消息；
 */
public class EmqServer {

    final static protected org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(EmqServer.class);
    /**
     * The broker address and the sdb connection settings come from system properties, falling back
     * to the given defaults.
     */
    final static String broker = System.getProperty("emq.broker", "tcp://emq.example:1883");

    /**
     * Four threads match the four patterns in initRecv, so every subscription task starts at once;
     * each task returns as soon as its client is subscribed.
     */
    final static ExecutorService es = Executors.newFixedThreadPool(4);
    /**
     * The shared send client is replaced only inside the synchronized init, but send uses the
     * returned reference outside that lock.
     */
    static MqttClient mmc = null;
    final static Sdb sdb = new Sdb(System.getProperty("emq.sdb", "sdb.example:11810"),
            System.getProperty("emq.sdb.user", "SDB_USER"), System.getProperty("emq.sdb.password", "SDB_PASSWORD"));

    /**
     * 启动接收服务
     */
    public static void main(String[] args) {
        initRecv(new JedisPool(System.getProperty("emq.redis", "redis://localhost:6379")));
    }

    /**
     * 发送到系统通知
     *
     * @param uid   the receiver.
     * @param info  call infos.
     * @param extra extends info.
     */
    public static void sendSysNotice(String uid, String info, JSONObject extra) {
        // A null or empty uid or info drops the notice silently, while extra may be null.
        if (isEmpty(uid, info)) {
            return;
        }
        // A uid of "42" gives "sys/42", which the receive side's "sys/+" pattern also matches, so
        // sent notices come back through the receive path.
        String pid = "sys/" + uid;
        JSONObject msg = new JSONObject()
                .fluentPut("topic", new JSONObject().fluentPut("id", pid).fluentPut("title", "系统通知"))
                .fluentPut("msg", new JSONObject().fluentPut("type", "txt").fluentPut("content", info).fluentPut("extra", extra));
        send(pid, msg);
    }

    /**
     * 发送到个人通知台
     *
     * @param uid   the receiver.
     * @param info  call infos.
     * @param extra extends info.
     */
    public static void sendPartyNotice(String uid, String title, String info, JSONObject extra) {
        if (isEmpty(uid, info)) {
            return;
        }
        // Unlike the system notice, the title here is whatever the caller passes.
        String pid = "party/" + uid;
        JSONObject msg = new JSONObject()
                .fluentPut("topic", new JSONObject().fluentPut("id", pid).fluentPut("title", title))
                .fluentPut("msg", new JSONObject().fluentPut("type", "txt").fluentPut("content", info).fluentPut("extra", extra));
        send(pid, msg);
    }

    /**
     * 为空布尔
     */
    static boolean isEmpty(String... obj) {
        // A null array counts as empty, but a call with zero arguments returns false.
        if (obj == null) {
            return true;
        }
        for (String str : obj) {
            if (str == null || str.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化 mqtt client；
     */
    static synchronized MqttClient init() {
        // Reuses the shared client while connected. If connect fails, mmc keeps the new
        // unconnected client, so the next call closes it and builds another one.
        if (mmc == null || !mmc.isConnected()) {
            try {
                if (mmc != null) {
                    mmc.close();
                }
                mmc = new MqttClient(broker, "_sys_sender_timer");
                mmc.connect();
                log.info("init mqtt client conn.");
            } catch (MqttException ex) {
                log.error("init mqtt client error!", ex);
            }
        }
        return mmc;
    }

    /**
     * 发送消息
     *
     * @param msg   the msg content.
     */
    private static void send(String topic, JSONObject msg) {
        if (msg == null) {
            return;
        }
        // These fields are added to the caller's msg object itself.
        msg.put("send", "_sys_");
        msg.put("time", System.currentTimeMillis());
        // If init could not connect, publish fails and is caught below, so the notice is lost and
        // never thrown to the caller.
        MqttClient cli = init();
        try {
            MqttMessage message = new MqttMessage(msg.toJSONString().getBytes(StandardCharsets.UTF_8));
            cli.publish(topic, message);
        } catch (Exception ex) {
            log.info("send topic [" + topic + "] fails.", ex);
        }
    }

    /**
     * 初始化接收处理
     */
    public static void initRecv(final JedisPool pools) {
        // Since '+' matches exactly one level, "chat/7" is received but "chat/7/x" is not.
        final String[] topics = new String[]{"sys/+", "party/+", "client/+", "chat/+"};
        for (final String topic : topics) {
            es.submit(new Runnable() {

                private MqttClient cli;

                final void init() throws MqttException {
                    if (cli != null) {
                        cli.close();
                    }
                    // Building the client id from the pattern gives each subscription its own
                    // distinct id.
                    cli = new MqttClient(broker, "_sys_recv_" + topic);
                    MqttConnectOptions options = new MqttConnectOptions();
                    // Uses a three-second connect timeout and a ten-second keepalive.
                    options.setConnectionTimeout(3);
                    options.setKeepAliveInterval(10);
                    cli.connect(options);
                    // The callback is set before subscribe, so no message can arrive without a
                    // handler.
                    regist();
                    cli.subscribe(topic);
                }

                private void regist() {
                    cli.setCallback(new MqttCallback() {
                        @Override
                        public void connectionLost(Throwable cause) {
                            log.info("连接断开", cause);
                            // One reconnect attempt after one second: the lost client is closed and a
                            // new one made; if it fails, this topic stays unsubscribed.
                            try {
                                Thread.sleep(1000);
                                init();
                            } catch (Exception ex) {
                                log.info("重连接异常", ex);
                            }
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                            try {
                                String msg = new String(message.getPayload(), StandardCharsets.UTF_8);
                                log.info("recv:" + topic + ":>" + msg);
                                JSONObject json = JSON.parseObject(msg);
                                // The message is stored in sdb before Redis, so if sdb throws, the
                                // Redis write is skipped. The exception is only logged and not
                                // rethrown.
                                sdb.metaAdd("emq", "chat", json);
                                try (Jedis redis = pools.getResource()) {
                                    // Redis keeps only the latest raw payload per concrete topic,
                                    // and each message overwrites the previous one.
                                    redis.set(topic, msg);
                                }
                            } catch (Exception e) {
                                log.info("parse message error", e);
                            }
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                }

                @Override
                public void run() {
                    log.info("init " + topic);
                    try {
                        // A failed first connect is only logged and never retried, so that pattern
                        // stays unsubscribed.
                        init();
                    } catch (Exception ex) {
                        log.warn("recv topic [" + topic + "] fails.", ex);
                    }
                }
            });
        }
    }
}
