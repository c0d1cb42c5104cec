package nus.dtn.api.linklayer;

/**
 * The result of polling for a message. The adhoc link layer delivers through listeners only, so
 * it never makes one.
 */
public class ReceivedMessage {
}
