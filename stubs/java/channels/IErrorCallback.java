// Replacement for the channels library (not served): told when the WebSocket fails.
package channels;

public interface IErrorCallback {
    void onError(String reason);
}
