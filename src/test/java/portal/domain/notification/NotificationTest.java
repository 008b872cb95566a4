/*
 * Subscribes a STOMP client to the notification topic, then makes application and access key
 * changes through the API. It collects the type of each message the topic delivers and expects one
 * message per change. Messages arrive on the client's thread and are handed to the test thread
 * through a blocking queue.
 */
package portal.domain.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.jayway.jsonpath.JsonPath;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.JacksonJsonMessageConverter;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.client.RestClient;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import portal.domain.application.AppsIntegrationTest;

/**
 * A STOMP client on the tenant's notification topic hears each change to applications and access keys.
 */
class NotificationTest extends AppsIntegrationTest {

    /**
     * Changes in the default tenant are announced here. The tests send probes to the same
     * destination.
     */
    private static final String TOPIC = "/topic/public/notifications/";

    @LocalServerPort
    int port;

    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    /**
     * Filled by the STOMP handler's thread and drained by the test thread, so a thread-safe queue
     * is needed.
     */
    private final BlockingQueue<Map<?, ?>> received = new LinkedBlockingQueue<>();

    @Test
    void aSubscriberReceivesAMessageForEachChange() throws Exception {
        subscribe();
        // Nine changes follow: create, rename, renew the key, assign an instance, change discovery
        // settings, then create, toggle and delete an access key.
        String app = "/api/applications/" + id(call(admin(), post("/api/applications"), "{\"name\":\"" + unique("app") + "\",\"operatingSystem\":\"LINUX\"}"));
        call(admin(), put(app), "{\"name\":\"" + unique("app") + "\",\"operatingSystem\":\"LINUX\"}");
        call(admin(), put(app + "/application-key"), "");
        call(admin(), put(app + "/instances"), "{\"assign\":[" + newInstance() + "]}");
        call(admin(), put(app + "/discovery/settings"), "{\"discoveryEnabled\":\"DISABLED\"}");
        String key = "/api/access-keys/" + id(call(admin(), post("/api/access-keys"), "{\"name\":\"k\"}"));
        call(admin(), put(key + "/toggle"), "{}");
        call(admin(), delete(key), "");

        List<Object> types = new ArrayList<>();
        // Stops after nine messages, or when none comes within ten seconds. A missing message then
        // fails the assertion below instead of hanging the test.
        for (Map<?, ?> message; types.size() < 9 && (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            types.add(message.get("type"));
        }
        // Order is not checked. APPLICATION_UPDATED must appear twice.
        assertThat(types).containsExactlyInAnyOrder("APPLICATION_CREATED", "APPLICATION_UPDATED", "APPLICATION_KEY_UPDATED",
                "INSTANCE_ASSIGNED", "APPLICATION_UPDATED", "DISCOVERY_APPLICATIONS_DISABLED",
                "ACCESS_KEY_CREATED", "ACCESS_KEY_UPDATED", "ACCESS_KEY_DELETED");
    }

    /**
     * Signs in, connects with the token, subscribes, and waits until a probe sent on the topic comes
     * back, so that no later message is missed.
     */
    private void subscribe() throws Exception {
        // The access token from this sign-in goes into the WebSocket handshake as a bearer token.
        String login = RestClient.create("http://127.0.0.1:" + port).post().uri("/api/auth/login")
                .contentType(MediaType.APPLICATION_JSON).body("{\"username\":\"admin\",\"password\":\"admin\"}")
                .retrieve().body(String.class);
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.setBearerAuth(JsonPath.read(login, "$.accessToken"));
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new JacksonJsonMessageConverter());
        client.connectAsync("ws://127.0.0.1:" + port + "/websocket", headers, new StompSessionHandlerAdapter() { })
                .get(10, TimeUnit.SECONDS).subscribe(TOPIC, new StompSessionHandlerAdapter() {
                    @Override
                    public Type getPayloadType(StompHeaders stompHeaders) {
                        return Map.class;
                    }

                    @Override
                    public void handleFrame(StompHeaders stompHeaders, Object payload) {
                        received.add((Map<?, ?>) payload);
                    }
                });
        // Sends a probe every 100 ms, up to 50 times (about five seconds), until one comes back.
        // That proves the subscription is live before any change is made.
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            messagingTemplate.convertAndSend(TOPIC, (Object) Map.of("type", "PROBE"));
            Thread.sleep(100);
        }
        // Lets probes still in flight arrive before clearing, so none is counted among the change
        // messages.
        Thread.sleep(200);
        received.clear();
    }
}
