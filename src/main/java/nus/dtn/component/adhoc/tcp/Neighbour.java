/*
 * Records one neighbour's IP address and when its last hello arrived, in milliseconds.
 */
package nus.dtn.component.adhoc.tcp;

class Neighbour {
    public Neighbour(String address) {
        this.address = address;
        lastHelloTime = System.currentTimeMillis();
    }

    public String address;
    public long lastHelloTime = 0;
}
