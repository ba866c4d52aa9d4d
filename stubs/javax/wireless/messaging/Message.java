// Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.Message; no registry serves it.
// Only the members the game calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
}
