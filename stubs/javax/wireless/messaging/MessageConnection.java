// Stand-in for the phone's WMA (JSR 120) javax.wireless.messaging.MessageConnection; no registry
// serves it. Only the members the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
