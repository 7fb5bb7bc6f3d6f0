package io.welvilix.commons.messaging.model;

import java.time.Instant;

import lombok.Data;

// What SnsClient.publish writes as JSON.
@Data
public class Message {

    private Object payload;

    private Instant timestamp;
}
