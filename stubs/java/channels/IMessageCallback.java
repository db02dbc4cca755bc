// Replacement for the channels library (not served): a callback for channel messages and push replies.
package channels;

public interface IMessageCallback {
    void onMessage(Envelope envelope);
}
