/*
 * Frames roaming messages on a socket: each message is a 12-byte header, parsed by
 * RoamingMessageHeader, followed by a body whose length that header gives. sendMessage passes the
 * body through encrypt, then writes header and body and flushes. readMessage reads a whole header,
 * records the mode from its signature, reads exactly the stated body length and passes it through
 * decrypt. Here encrypt and decrypt return their input, and subclasses override them; mode only
 * reflects the most recent header and does not change how bodies are handled.
 */
package com.solrator.toolkit.roaming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

class RoamingConnection {
	/**
	 * updateMode compares these against the header signature: A and B both give MODE_ENCRYPTED, C
	 * gives MODE_NONE, and anything else gives MODE_UNKNOWN.
	 */
	static final byte[] SIGNATURE_A = new byte[] {0, 0}; // encrypted protocol
	static final byte[] SIGNATURE_B = new byte[] {0, 1}; // encrypted protocol
	static final byte[] SIGNATURE_C = new byte[] {1, 0}; // plaintext protocol
	static final int MODE_NONE = 0;
	static final int MODE_ENCRYPTED = 1;
	static final int MODE_UNKNOWN = 2;    

    private Socket socket;
    /**
     * Stays MODE_UNKNOWN until a header has been read; every readMessage overwrites it.
     */
    private int mode = MODE_UNKNOWN;

    RoamingConnection(Socket socket) {
        this.socket = socket;
    }

    RoamingConnection() {
    }

    void close() {
        if(socket != null) {
            try {
                socket.close();
                // socket is cleared only when close succeeds; an IOException is ignored and leaves
                // the field set, so a later close tries again.
                socket = null;
            }
            catch(IOException ioe) {
                // Do nothing
            }
        }
    }

    /**
     * The message is already consumed from the stream when either check fails, so a mismatch
     * discards it and throws.
     */
    final RoamingMessage receiveExpected(int expectedOpCode, int expectedMsgType) throws RoamingException, IOException {
        RoamingMessage message = readMessage();

        if(message.getHeader().getOperationCode() != expectedOpCode) {
            throw new RoamingException("Error receiving from Roaming Server, expected operation code " +
                expectedOpCode + " but got " + message.getHeader().getOperationCode() );
        }

        if(message.getHeader().getMessageType() != expectedMsgType) {
            throw new RoamingException("Error receiving from Roaming Server, expected message type " +
                expectedMsgType + " but got " + message.getHeader().getMessageType() );
        }

        return message;
    }

    final RoamingMessage readMessage() throws RoamingException, IOException {
        InputStream is = this.socket.getInputStream();
        RoamingMessageHeader message = null;
        // Fixed-size message header
        byte[] header = new byte[12];

        int totalBytesRead = 0;
        int numBytesRead = is.read(header);
        totalBytesRead = numBytesRead;

        // read may return fewer bytes than asked, so this loops until 12 bytes arrive or the
        // stream ends; a first read at end of stream sets totalBytesRead to -1, and the check
        // below throws.
        while((numBytesRead != -1) && (totalBytesRead != header.length)) {
            numBytesRead = is.read(header, totalBytesRead, header.length-totalBytesRead);

            if(numBytesRead > 0) {
                totalBytesRead += numBytesRead;
            }
        }

        if(totalBytesRead != header.length) {
            throw new RoamingException("Could not read message from Roaming Server");
        }

        message = new RoamingMessageHeader(header);

        updateMode(message.getSignature());

        int bodyLength = message.getBodyLength();
        if(bodyLength < 0) {
            throw new RoamingException("Could not read message from Roaming Server");
        }

        byte[] body;
        if(bodyLength > 0) {
            // Read the body in chunks so that the buffer only grows as data arrives
            int chunkSize = Math.min(bodyLength, 8192);
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = bodyLength;

            while(remaining > 0) {
                int numberOfBytesRead = is.read(chunk, 0, Math.min(chunk.length, remaining));

                if(numberOfBytesRead == -1) {
                    throw new RoamingException("Could not read message from Roaming Server");
                }

                if(numberOfBytesRead > 0) {
                    bodyStream.write(chunk, 0, numberOfBytesRead);
                    remaining -= numberOfBytesRead;
                }
            }

            body = bodyStream.toByteArray();
        }
        else {
            body = new byte[0];
        }

        byte[] realBody = decrypt(body);

        return new RoamingMessage(this, message, realBody);
    }

    private void updateMode(byte[] signature) {
    	
    	if(Arrays.equals(signature, RoamingConnection.SIGNATURE_C)) {
    		mode = RoamingConnection.MODE_NONE;
    	}
    	else if(Arrays.equals(signature, RoamingConnection.SIGNATURE_A)) {
    		mode = RoamingConnection.MODE_ENCRYPTED;
    	}
    	else if(Arrays.equals(signature, RoamingConnection.SIGNATURE_B)) {
    		mode = RoamingConnection.MODE_ENCRYPTED;
    	}		
    	else {
    		mode = RoamingConnection.MODE_UNKNOWN;
    	}
    }
    
    final void sendMessage(int operationCode, int messageType, byte[] body)
            throws RoamingException, IOException {

        body = encrypt(body);
        // The header records the length after encrypt, because encryption may change the body's
        // size.
        RoamingMessageHeader rmh = new RoamingMessageHeader(operationCode, messageType, body.length);

        OutputStream os = socket.getOutputStream();
        os.write(rmh.getBytes());
        os.write(body);

        os.flush();
    }
    
    int getMode() {
    	return mode;
    }

    byte[] encrypt(byte[] message) throws RoamingException {
        return message;
    }

    byte[] decrypt(byte[] message) throws RoamingException {
        return message;
    }

    Socket getSocket() {
        return socket;
    }

    void setSocket(Socket socket) {
        this.socket = socket;
    }
}
