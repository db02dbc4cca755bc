// Replacement for the channels library (not served): the life cycle of a Channel.
package channels;

public enum ChannelState {
    CLOSED, ERRORED, JOINING, JOINED
}
