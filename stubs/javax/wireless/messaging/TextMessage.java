// Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.TextMessage; no registry serves it.
// Only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
