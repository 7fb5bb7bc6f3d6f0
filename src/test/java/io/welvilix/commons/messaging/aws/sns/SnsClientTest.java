/*
 * Checks that SnsClient publishes a Message as JSON to a topic built from a prefix and a name, by
 * reading the queues subscribed to those topics at a local endpoint. The publish helper builds
 * each Message, and queue reads the ready messages over HTTP without taking them off. Each test
 * records queue sizes before publishing, so messages already waiting do not affect the checks.
 */
package io.welvilix.commons.messaging.aws.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.welvilix.commons.messaging.model.Message;

import java.net.URL;
import java.time.Instant;

import org.junit.Test;

// Runs against the SNS stand-in (stubs/), whose topics and queues stubs/init.json makes.
public class SnsClientTest {

    private static final String ENDPOINT = "http://localhost:4566";

    private final ObjectMapper mapper = new ObjectMapper();

    private static void publish(String topicPrefix, Object payload, String topicName) {
        Message message = new Message();
        message.setPayload(payload);
        // A fixed timestamp lets the check below expect exactly 1000.
        message.setTimestamp(Instant.ofEpochSecond(1000));
        new SnsClient("test", "test", ENDPOINT, topicPrefix, "us-east-1").publish(message, topicName);
    }

    // The messages waiting on a queue, read without consuming them.
    private JsonNode queue(String name) throws Exception {
        return mapper.readTree(new URL(ENDPOINT + "/_fauxqs/queues/" + name)).path("messages").path("ready");
    }

    @Test
    public void publishesTheMessageAsJsonToTheExactlyNamedPrefixedTopic() throws Exception {
        // Messages already waiting put the new one at index before, so that is where it is read
        // from.
        int before = queue("dev-orders").size(), retries = queue("dev-orders-retry").size();
        publish("dev", "hello", "orders");
        // The queue body is the SNS envelope as JSON text, and its Message field holds the
        // published JSON as text, so each is parsed in turn.
        JsonNode envelope = mapper.readTree(queue("dev-orders").get(before).path("body").asText());
        JsonNode message = mapper.readTree(envelope.path("Message").asText());
        assertEquals("hello", message.path("payload").asText());
        assertEquals(1000, message.path("timestamp").asLong());
        // dev-orders-retry is listed first and only contains the name.
        assertEquals(retries, queue("dev-orders-retry").size());
    }

    @Test
    public void localPrefixPublishesToTheBareName() throws Exception {
        int before = queue("orders").size();
        // With the "Local" prefix the bare name is used, so the message reaches "orders" rather
        // than a prefixed queue.
        publish("Local", "hello", "orders");
        assertEquals(before + 1, queue("orders").size());
    }

    @Test
    public void missingTopicAndUnwritableMessageThrow() throws Exception {
        int before = queue("dev-orders").size();
        assertThrows(IllegalStateException.class, () -> publish("dev", "hello", "missing"));
        // A plain Object has no properties for Jackson to write, so writing the message fails.
        assertThrows(IllegalStateException.class, () -> publish("dev", new Object(), "orders"));
        // An unchanged size shows that neither failed call published anything.
        assertEquals(before, queue("dev-orders").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRegionThrows() {
        // The constructor rejects the unrecognised region before it makes any call to the
        // endpoint.
        new SnsClient("test", "test", ENDPOINT, null, "nowhere-1");
    }
}
