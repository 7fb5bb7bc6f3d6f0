package io.welvilix.commons.messaging.example;

import io.welvilix.commons.messaging.aws.sns.SnsClient;
import io.welvilix.commons.messaging.model.Message;

import java.time.Instant;

// Publishes one Message to the SNS stand-in (stubs/). Arguments: topic prefix, topic name, payload text.
public class PublishExample {

    public static void main(String[] args) {
        Message message = new Message();
        message.setPayload(args[2]);
        message.setTimestamp(Instant.now());
        new SnsClient("test", "test", "http://localhost:4566", args[0], "us-east-1").publish(message, args[1]);
    }
}
