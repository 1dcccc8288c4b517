/*
 * Immutable pairing of a Constants status code and message, posted through EventBus.
 */
package tw.garrivan.fcm;

public class MessageEvent {
    public final int status;
    public final String message;

    public MessageEvent(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
