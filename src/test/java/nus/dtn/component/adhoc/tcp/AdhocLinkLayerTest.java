/*
 * Tests the adhoc link layer end to end through AdhocLinkLayerActivator and the service it
 * publishes. The start helper builds a configuration from a fresh port plus the given settings,
 * starts the component and looks the link layer up in the context; an @After hook stops it.
 * Listener events go to a blocking queue that the tests poll with timeouts, since they arrive
 * asynchronously.
 */
package nus.dtn.component.adhoc.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.DatagramChannel;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerException;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link layer's jobs, started through the activator as the program does, in the stand-in
 * network's adhoc1. Each test takes its own port, since a stopped node frees its ports late.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocLinkLayerTest {
    /**
     * Static because JUnit creates a new instance for each test; every start, refused ones
     * included, takes the next number.
     */
    private static int nextPort = 20041;
    private final ComponentContext context = new ComponentContext();
    private final AdhocLinkLayerActivator activator = new AdhocLinkLayerActivator();
    /**
     * Filled by listeners on other threads; the blocking queue lets tests wait with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private int port;

    private LinkLayerInterface start(String... settings)
        throws Exception {
        ComponentConfiguration configuration = new ComponentConfiguration();
        port = nextPort++;
        // Set first, so a "port=" setting later overrides it, as with the refused port 1023.
        configuration.addProperty("port", String.valueOf(port));
        for (String setting : settings) {
            // Each setting is "key=value"; a value that holds "=" would be cut short at it.
            String[] pair = setting.split("=");
            configuration.addProperty(pair[0], pair[1]);
        }
        activator.startComponent(context, configuration);
        return (LinkLayerInterface) context.getService(
                configuration.getStringValue("configName"));
    }

    private String nextEvent()
        throws InterruptedException {
        // Null after five seconds with no event, which the assertions then report as a mismatch.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void stop()
        throws Exception {
        // Also runs after tests that stopped the component themselves or whose start was refused,
        // so stopComponent is called again in those cases.
        activator.stopComponent(context);
    }

    @Test
    public void startPublishesUnderAnyAndStopWithdraws()
        throws Exception {
        LinkLayerInterface linkLayer = start();
        // With no configName given, the test expects the link layer under "any".
        assertSame(linkLayer, context.getService("any"));
        String eth0 = null;
        // Takes the last IPv4 address of eth0, which getMyAddress is expected to match.
        for (InetAddress address : Collections.list(
                NetworkInterface.getByName("eth0").getInetAddresses())) {
            if (address instanceof Inet4Address) {
                eth0 = address.getHostAddress();
            }
        }
        assertEquals(eth0, linkLayer.getMyAddress());
        activator.stopComponent(context);
        // Stopping withdraws the service.
        assertNull(context.getService("any"));
    }

    @Test
    public void configurationRulesAreEnforced()
        throws Exception {
        // Each row is one start: a hello interval of 9, a hello interval and down time both of
        // 1000, port 1023, no connections allowed, and a down time that is not a number. Each must
        // fail with LinkLayerException.
        String[][] refused = {{"helloInterval=9"}, {"helloInterval=1000", "downTime=1000"},
            {"port=1023"}, {"maxConnections=0"}, {"downTime=soon"}};
        for (String[] settings : refused) {
            try {
                start(settings);
                fail("accepted " + String.join(" ", settings));
            } catch (LinkLayerException e) {
                // A refused start publishes nothing.
                assertNull(context.getService("any"));
            }
        }
    }

    @Test
    public void helloBringsNeighbourUpAndSilenceTakesItDown()
        throws Exception {
        // Short timings, so the neighbour's loss falls within the test's waits.
        LinkLayerInterface linkLayer = start("helloInterval=100", "downTime=600");
        linkLayer.addNeighbourListener((neighbour, up) -> events.add(neighbour + " " + up));
        // hellos go on, as a neighbour's do, until the node has bound its port and heard one
        String up = null;
        // Up to 50 tries, each waiting 100 ms for an event, about five seconds in all.
        for (int tries = 0; up == null && tries < 50; tries++) {
            // a new channel each time, since an unbound port's refusal fails the next write
            try (DatagramChannel dc = DatagramChannel.open()) {
                dc.connect(new InetSocketAddress("127.0.0.1", port));
                new DtnMessage().addHeader().writeString("Hello").writeString("10.41.0.99")
                        .writeToChannel(dc);
            }
            up = events.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("10.41.0.99 true", up);
        // The neighbour list holds exactly the hello's address.
        assertEquals(Collections.singletonList("10.41.0.99"), linkLayer.getNeighbourList());
        // the node's own hellos, which come back to it, never make it a neighbour
        assertEquals("10.41.0.99 false", nextEvent());
        // listeners hear of the loss just before the manager does
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // The manager's list is empty after the loss.
        assertTrue(linkLayer.getNeighbourList().isEmpty());
    }

    @Test
    public void messagesGoBothWaysOverOneConnection()
        throws Exception {
        LinkLayerInterface linkLayer = start();
        // The node connects to its own address, so both ends of the connection are on this node.
        String me = linkLayer.getMyAddress();
        Descriptor descriptor = linkLayer.getDescriptor("test");
        // An array, so the lambda can store the incoming handle.
        LinkLayerConnection[] incoming = new LinkLayerConnection[1];
        linkLayer.addConnectionListener(descriptor, (connection, neighbours, packet) -> {
            incoming[0] = connection;
            // The first message comes with the connection event, not through a message listener.
            events.add(neighbours + " " + packet.readString());
        });
        // the node listens for connections once its thread has bound the port
        LinkLayerConnection outgoing = null;
        // Retries every 100 ms and rethrows the 51st failure.
        for (int tries = 0; outgoing == null; tries++) {
            try {
                outgoing = linkLayer.openConnection(descriptor, me);
            } catch (LinkLayerException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // An effectively final copy for the lambda below.
        LinkLayerConnection opened = outgoing;
        linkLayer.addMessageListener(outgoing, (source, destination, packet, connection) ->
                events.add(source + " " + (connection == opened) + " " + packet.readString()));
        DtnMessage message = new DtnMessage().writeString("ping");
        // Null parameters are accepted.
        linkLayer.sendMessage(outgoing, message, me, null);
        assertEquals("[" + me + "] ping", nextEvent());
        // After sending, the caller's message still reads from the start of its body.
        assertEquals("ping", message.readString());
        linkLayer.sendMessage(incoming[0], new DtnMessage().writeString("pong"), me, null);
        // The reply on the incoming handle reaches the outgoing connection's message listener;
        // true shows the handle passed in is the one openConnection returned.
        assertEquals(me + " true pong", nextEvent());
        linkLayer.closeConnection(outgoing);
        try {
            linkLayer.sendMessage(outgoing, new DtnMessage().writeString("late"), me, null);
            fail("sent on a closed connection");
        } catch (LinkLayerException e) {
            // Nothing arrives within 300 ms after the refused send.
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
