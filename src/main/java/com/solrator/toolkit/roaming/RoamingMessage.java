/*
 * Pairs a received message's parsed header and decrypted body with the connection that read it,
 * which stays readable as a final field.
 */
package com.solrator.toolkit.roaming;

class RoamingMessage {

    private RoamingMessageHeader header;
    private byte[] body;
    final RoamingConnection connection;

    RoamingMessage(RoamingConnection connection, RoamingMessageHeader header, byte[] body) {
    	
        this.connection = connection;
        this.header     = header;
        this.body       = body;
    }

    RoamingMessageHeader getHeader() {
        return header;
    }

    byte[] getBody() {
        return body;
    }
}
