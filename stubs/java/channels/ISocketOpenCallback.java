// Replacement for the channels library (not served): told each time the WebSocket opens.
package channels;

public interface ISocketOpenCallback {
    void onOpen();
}
