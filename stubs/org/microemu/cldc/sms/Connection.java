// Stand-in for the phone's SMS sender (the device side of WMA, JSR 120), which no registry serves.
// MicroEmulator's Connector opens "sms://..." by loading org.microemu.cldc.sms.Connection and
// calling ClosedConnection.open. send() delivers the text by printing the address and the text
// to System.out as UTF-8.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        Text t = new Text();
        t.address = url;
        return t;
    }

    public void send(Message msg) throws IOException {
        Text t = (Text) msg;
        Writer w = new OutputStreamWriter(System.out, "UTF-8");
        w.write("SMS to " + t.address + ": " + t.text + "\n");
        w.flush();
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
