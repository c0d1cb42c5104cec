/*
 * Unit tests of LinkLayerManager with a limit of two and recording listeners, plus a round trip of
 * DtnMessage over a loopback TCP pair. The open listener returns "object " plus the neighbour, or
 * throws while refuseOpen is set. The close listener records each close as "neighbour incoming
 * object", so assertions can read what the manager closed and in what order.
 */
package nus.dtn.api.linklayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the link layer rests on: descriptors, the connection limit, directions, discard, and
 * a message's frame on a channel.
 */
public class LinkLayerManagerTest {
    /**
     * A limit of 2, so one outgoing and one incoming connection fill it.
     */
    private final LinkLayerManager manager = new LinkLayerManager(2);
    private final List<String> closed = new ArrayList<String>();
    /**
     * Makes the open listener throw, to test that a failed connect gives back its slot.
     */
    private boolean refuseOpen = false;

    /**
     * JUnit makes a new instance for each test, so the manager, the record and the flag start
     * fresh every time.
     */
    @Before
    public void listen() {
        manager.setOpenListener(neighbour -> {
            if (refuseOpen) {
                throw new LinkLayerException("unreachable");
            }
            return "object " + neighbour;
        });
        manager.setCloseListener((neighbour, incoming, connectionObject) ->
                closed.add(neighbour + " " + incoming + " " + connectionObject));
    }

    @Test
    public void releasedDescriptorFreesItsIdAndRefusesIncoming()
        throws Exception {
        assertTrue(manager.addDescriptor("a"));
        // A repeated ID is refused.
        assertFalse(manager.addDescriptor("a"));
        Descriptor descriptor = manager.getDescriptor("a");
        manager.addConnectionListener(descriptor, (connection, neighbours, packet) -> { });
        // Also drops the connection listener added just above, which the empty list below
        // confirms.
        manager.removeDescriptor(descriptor);
        // "a" has no descriptor now, so the incoming connection is refused with null.
        assertNull(manager.createIncomingConnection("a", "n", "object"));
        assertTrue(manager.addDescriptor("a"));
        assertTrue(manager.getConnectionListenerList("a").isEmpty());
        try {
            // The old object no longer matches the re-registered "a", so this throws before the
            // open listener runs.
            manager.openConnection(descriptor, "n");
            fail("opened with a released descriptor");
        } catch (LinkLayerException e) {
            // Nothing was ever opened, so nothing was closed.
            assertTrue(closed.isEmpty());
        }
    }

    @Test
    public void connectionLimitCountsBothDirections()
        throws Exception {
        manager.addDescriptor("a");
        Descriptor descriptor = manager.getDescriptor("a");
        refuseOpen = true;
        try {
            // The refusal propagates and the reserved slot is given back; otherwise the two
            // connections below would exceed the limit.
            manager.openConnection(descriptor, "n");
            fail("the open listener's refusal was lost");
        } catch (LinkLayerException e) {
            refuseOpen = false;
        }
        LinkLayerConnection outgoing = manager.openConnection(descriptor, "n");
        // Same neighbour as the outgoing connection; only the direction keeps the two apart.
        LinkLayerConnection incoming = manager.createIncomingConnection("a", "n", "thread");
        assertNotNull(incoming);
        // A third connection finds both slots taken, so it gets null.
        assertNull(manager.createIncomingConnection("a", "m", "thread"));
        try {
            manager.openConnection(descriptor, "m");
            fail("opened past the limit");
        } catch (LinkLayerException e) {
            // The refused open changed nothing that was held.
            assertSame(outgoing, manager.getLinkLayerConnection("a", "n", false));
            assertSame(incoming, manager.getLinkLayerConnection("a", "n", true));
        }
        manager.closeConnection(incoming);
        // The record reads the neighbour, the incoming flag and the object given at creation.
        assertEquals("[n true thread]", closed.toString());
        // A closed handle maps to no upper layer ID.
        assertNull(manager.getUpperLayerID(incoming));
        assertEquals("object n", manager.getConnectionObject(outgoing));
        // The freed slot accepts a new incoming connection.
        assertNotNull(manager.createIncomingConnection("a", "m", "thread"));
    }

    @Test
    public void discardClosesEveryConnection()
        throws Exception {
        manager.addDescriptor("a");
        LinkLayerConnection outgoing = manager.openConnection(manager.getDescriptor("a"), "n");
        manager.createIncomingConnection("a", "m", "thread");
        manager.discard();
        // Closes run in the order of creation: outgoing n first, then incoming m.
        assertEquals("[n false object n, m true thread]", closed.toString());
        assertNull(manager.getConnectionObject(outgoing));
        try {
            manager.closeConnection(outgoing);
            fail("closed a connection twice");
        } catch (LinkLayerException e) {
            // The second close throws without calling the close listener again.
            assertEquals(2, closed.size());
        }
    }

    @Test
    public void messageCrossesChannelWithHeadersInOrder()
        throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system choose a free port.
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            SocketChannel sender = SocketChannel.open(server.getLocalAddress());
            try (SocketChannel receiver = server.accept()) {
                new DtnMessage().writeString("body").writeString("\u00fc\u20ac")
                        .addHeader().writeString("lower").addHeader().writeString("upper")
                        .writeToChannel(sender);
                // Closing the sender makes the second read below hit end of stream.
                sender.close();
                DtnMessage message = new DtnMessage();
                message.readFromChannel(receiver);
                // The upper header was added last, so it is on top.
                message.switchToHeader();
                assertEquals("upper", message.readString());
                // removeHeader returns to the body, so switchToHeader is needed again for the
                // lower header.
                message.removeHeader();
                message.switchToHeader();
                assertEquals("lower", message.readString());
                message.removeHeader();
                assertEquals("body", message.readString());
                assertEquals("\u00fc\u20ac", message.readString());
                try {
                    message.readFromChannel(receiver);
                    fail("read past the end of the stream");
                } catch (EOFException e) {
                    // the end of the stream is what ends a receive thread's loop
                }
            }
        }
    }
}
