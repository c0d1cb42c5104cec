/*
 * Builds and parses a layered message. Writers put strings in the body, and each addHeader pushes
 * a new header that later writes go to; readers take headers from the top with switchToHeader,
 * readString and removeHeader before reading the body. Reading and writing share one cursor on
 * whichever part is current. writeToChannel serialises the message into one length-prefixed frame,
 * and each readFromChannel receives such a frame and replaces the headers and body with it.
 */
package nus.dtn.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A message: a body of strings under a stack of headers, each layer adding its own header on
 * top. On the wire it is one frame: its length, then the headers from the top down and the body.
 */
public class DtnMessage {
    /**
     * Top header first: addHeader pushes at the front, and parse appends in wire order, which is
     * also top first.
     */
    private LinkedList<List<String>> headers = new LinkedList<List<String>>();
    private List<String> body = new ArrayList<String>();
    /**
     * The part that writeString appends to and readString reads from.
     */
    private List<String> current = body;
    /**
     * Index of the next string readString returns from current; reading past the end throws
     * IndexOutOfBoundsException from List.get.
     */
    private int readPosition = 0;

    public DtnMessage addHeader() {
        current = new ArrayList<String>();
        // The newest header becomes the top, so it is the first one a receiver reads.
        headers.addFirst(current);
        readPosition = 0;
        return this;
    }

    public DtnMessage writeString(String value) {
        current.add(value);
        return this;
    }

    public String readString() {
        return current.get(readPosition++);
    }

    public void switchToHeader() {
        // Always the top header, so reaching a lower one takes removeHeader first; with no headers
        // LinkedList.getFirst throws NoSuchElementException.
        current = headers.getFirst();
        readPosition = 0;
    }

    public void removeHeader() {
        headers.removeFirst();
        // Goes back to the body, not to the next header, so each lower header needs another
        // switchToHeader.
        current = body;
        readPosition = 0;
    }

    /**
     * Writes the whole frame. On a connected DatagramChannel the single write is one datagram.
     */
    public void writeToChannel(WritableByteChannel channel)
        throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Example: no headers and a body of "body" give 4 + 4 + 4 + 4 + 4 = 20 bytes, so 16 is
        // stored here, the length without this field.
        out.writeInt(0);// the frame length, filled in below
        out.writeInt(headers.size());
        for (List<String> header : headers) {
            writePart(out, header);
        }
        writePart(out, body);
        ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray());
        // An absolute put, so the buffer's position stays at 0 for the writes below.
        frame.putInt(0, frame.capacity() - 4);
        // A channel may take only part of the buffer, so writing repeats until every byte is out.
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    private static void writePart(DataOutputStream out, List<String> part)
        throws IOException {
        out.writeInt(part.size());
        for (String value : part) {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(text.length);
            out.write(text);
        }
    }

    /**
     * Blocks until one whole frame has been read. End of stream throws EOFException.
     */
    public void readFromChannel(SocketChannel channel)
        throws IOException {
        ByteBuffer length = ByteBuffer.allocate(4);
        readFully(channel, length);
        // The prefix excludes itself, so exactly the rest of this frame is read next, and no byte
        // of a following frame.
        ByteBuffer content = ByteBuffer.allocate(length.getInt(0));
        readFully(channel, content);
        parse(content.array());
    }

    private static void readFully(ReadableByteChannel channel, ByteBuffer buffer)
        throws IOException {
        while (buffer.hasRemaining()) {
            // A read of -1 means end of stream, and a partly read frame is dropped with it.
            if (channel.read(buffer) < 0) {
                throw new EOFException("Connection closed by peer");
            }
        }
    }

    /**
     * Receives one datagram of at most maxSize bytes holding one frame.
     */
    public void readFromChannel(DatagramChannel channel, int maxSize)
        throws IOException {
        ByteBuffer datagram = ByteBuffer.allocate(maxSize);
        // The buffer must fit the whole datagram, because receive discards whatever does not fit.
        channel.receive(datagram);
        datagram.flip();
        byte[] content = new byte[datagram.getInt()];
        datagram.get(content);
        parse(content);
    }

    private void parse(byte[] content)
        throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        // Fresh lists, so the message's earlier headers and body are replaced rather than added
        // to.
        headers = new LinkedList<List<String>>();
        for (int count = in.readInt(); count > 0; count--) {
            headers.add(readPart(in));
        }
        body = readPart(in);
        current = body;
        readPosition = 0;
    }

    private static List<String> readPart(DataInputStream in)
        throws IOException {
        List<String> part = new ArrayList<String>();
        for (int count = in.readInt(); count > 0; count--) {
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            part.add(new String(text, StandardCharsets.UTF_8));
        }
        return part;
    }
}
