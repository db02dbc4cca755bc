// Replacement for the channels library (not served): one Phoenix frame {"topic","event","payload","ref"}.
package channels;

import com.fasterxml.jackson.databind.JsonNode;

public class Envelope {
    final String topic;
    final String event;
    final JsonNode payload;
    final String ref;

    public Envelope(String topic, String event, JsonNode payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    public JsonNode getPayload() {
        return payload;
    }
}
