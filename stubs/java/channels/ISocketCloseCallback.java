// Replacement for the channels library (not served): told when the server or the network closes the WebSocket.
package channels;

public interface ISocketCloseCallback {
    void onClose();
}
