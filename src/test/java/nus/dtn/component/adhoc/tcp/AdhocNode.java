/*
 * Runs one link-layer node by hand. main packs its arguments into a system property, runs the
 * single test under Robolectric, prints each failure's message chain and exits with 0 or 1. The
 * test builds a configuration from key=value lines and starts the activator. It then looks up the
 * link layer under the configured name and registers listeners that print neighbour changes and
 * incoming text. Standard-input commands then run until end of input or quit. The connections map,
 * keyed by address, is shared by the command loop and link-layer callbacks.
 */
package nus.dtn.component.adhoc.tcp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nus.dtn.api.linklayer.LinkLayerConnection;
import nus.dtn.api.linklayer.LinkLayerException;
import nus.dtn.api.linklayer.LinkLayerInterface;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.util.Descriptor;
import nus.dtn.util.DtnMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one node: the loading program's part, which starts this component, and a small upper
 * layer typed at on standard input. It runs inside Robolectric, which serves android.util.Log;
 * the sandbox loads its own copy of this class, so main hands the settings across as a system
 * property. Usage: AdhocNode [key=value...]
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocNode {
    private static final String UPPER_LAYER_ID = "AdhocNode";
    /**
     * Concurrent because callbacks add entries while the command loop reads and removes them; one
     * connection per address, the latest put winning.
     */
    private final Map<String, LinkLayerConnection> connections =
            new ConcurrentHashMap<String, LinkLayerConnection>();
    private LinkLayerInterface linkLayer;

    public static void main(String[] args) {
        // For example, args configName=tcp and port=5000 become "configName=tcp\nport=5000", so a
        // value containing a newline would be split in two.
        System.setProperty("adhocNode.settings", String.join("\n", args));
        Result result = JUnitCore.runClasses(AdhocNode.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(describe(failure.getException()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run()
        throws Exception {
        ComponentConfiguration configuration = new ComponentConfiguration();
        // With no property the default yields one empty setting, which the check below skips.
        for (String setting : System.getProperty("adhocNode.settings", "").split("\n")) {
            int equals = setting.indexOf('=');
            // Skips lines with no '=' or an empty key; "a=b=c" gives key "a" and value "b=c".
            if (equals > 0) {
                configuration.addProperty(setting.substring(0, equals),
                        setting.substring(equals + 1));
            }
        }
        ComponentContext context = new ComponentContext();
        AdhocLinkLayerActivator activator = new AdhocLinkLayerActivator();
        activator.startComponent(context, configuration);
        try {
            linkLayer = (LinkLayerInterface) context.getService(
                    configuration.getStringValue("configName"));
            System.out.println("My address: " + linkLayer.getMyAddress());
            linkLayer.addNeighbourListener((neighbour, up) ->
                    System.out.println("Neighbour " + (up ? "up: " : "down: ") + neighbour));
            Descriptor descriptor = linkLayer.getDescriptor(UPPER_LAYER_ID);
            linkLayer.addConnectionListener(descriptor, (connection, neighbours, packet) -> {
                // Storing the incoming connection lets a later send reuse it instead of opening a
                // second one; listening is attached before printing so later messages on it are
                // printed too.
                connections.put(neighbours.get(0), connection);
                listen(connection);
                System.out.println(neighbours.get(0) + ": " + packet.readString());
            });
            readCommands(descriptor);
            linkLayer.releaseDescriptor(descriptor);
        } finally {
            // Runs even when the lookup or the command loop throws, so the component is always
            // stopped.
            activator.stopComponent(context);
        }
    }

    private void readCommands(Descriptor descriptor)
        throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // The limit of 3 keeps spaces in the text: "send X hello there" gives "send", "X",
            // "hello there". A blank line gives one empty word and prints the help.
            String[] words = line.trim().split(" ", 3);
            try {
                if (words[0].equals("neighbours")) {
                    System.out.println("Neighbours: " + linkLayer.getNeighbourList());
                } else if (words[0].equals("send") && words.length == 3) {
                    send(descriptor, words[1], words[2]);
                } else if (words[0].equals("close") && words.length == 2) {
                    linkLayer.closeConnection(connections.remove(words[1]));
                } else {
                    System.out.println("Commands: neighbours, send ADDRESS TEXT, close ADDRESS, "
                            + "quit");
                }
            } catch (LinkLayerException e) {
                System.out.println(describe(e));
            }
        }
    }

    /**
     * Sends over the connection this node has with the address, either way, or opens one.
     */
    private void send(Descriptor descriptor, String address, String text)
        throws LinkLayerException {
        LinkLayerConnection connection = connections.get(address);
        if (connection == null) {
            connection = linkLayer.openConnection(descriptor, address);
            // Listening before storing means replies are printed from the first one.
            listen(connection);
            connections.put(address, connection);
        }
        linkLayer.sendMessage(connection, new DtnMessage().writeString(text), address, null);
    }

    private void listen(LinkLayerConnection connection) {
        try {
            linkLayer.addMessageListener(connection, (source, destination, packet, c) ->
                    System.out.println(source + ": " + packet.readString()));
        } catch (LinkLayerException e) {
            // A failed registration is only printed, so send still stores and uses the connection.
            System.out.println(describe(e));
        }
    }

    private static String describe(Throwable e) {
        // String.valueOf turns a null message into "null"; each cause is appended after ": ".
        StringBuilder text = new StringBuilder(String.valueOf(e.getMessage()));
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause.getMessage());
        }
        return text.toString();
    }
}
