/*
 * Registered with MicroEmulator's Connector under the sms scheme, it opens message connections
 * that record each sent message instead of sending nothing. The shared INSTANCE serves only as the
 * registered factory. Each open call makes a new object that keeps the opened name as its default
 * address, newMessage builds a plain text message, and send appends address and text to the static
 * sent list. Tests install it before the program opens a connection and uninstall it afterwards,
 * as CoinsTest does in finally blocks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Test only: an "sms" connection that delivers, registered with MicroEmulator's Connector
 * (ImplFactory.registerGCF) in place of the emulator's, which sends nothing. Keeps what was sent.
 */
final class DeliveringSms implements ConnectorDelegate, MessageConnection {
    /**
     * Static, so tests can read what any connection sent without holding a handle to it. send adds
     * to it under a lock on the list itself.
     */
    static final List<String[]> sent = new ArrayList<>();
    private static final DeliveringSms INSTANCE = new DeliveringSms();
    private String address;

    static void install() {
        ImplFactory.registerGCF("sms", INSTANCE);
    }

    static void uninstall() {
        ImplFactory.unregistedGCF("sms", INSTANCE);
    }

    public Connection open(String name) {
        DeliveringSms connection = new DeliveringSms();
        connection.address = name;
        return connection;
    }

    public Connection open(String name, int mode) {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return open(name);
    }

    /**
     * The sms scheme offers no streams: each of the four stream openers throws IOException.
     */
    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("sms has no stream");
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("sms has no stream");
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("sms has no stream");
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("sms has no stream");
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The message holds only an address and a text; its timestamp is always null.
     */
    public Message newMessage(String type, String to) {
        return new TextMessage() {
            private String text;
            private String where = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getAddress() {
                return where;
            }

            public void setAddress(String a) {
                where = a;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    /**
     * Records address and text as a pair; the cast means only text messages can be sent here.
     */
    public void send(Message message) {
        synchronized (sent) {
            sent.add(new String[]{message.getAddress(), ((TextMessage) message).getPayloadText()});
        }
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * Sending only: receive always throws, and the listener and close calls do nothing.
     */
    public Message receive() throws IOException {
        throw new IOException("sending only");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
