/*
 * Built from a byte array that the constructor hands to a private deserialize step.
 */
package com.brirera.router;

public class TextBasedData {

    public TextBasedData(byte[] data) {
        deserialize(data);
    }

    private void deserialize(byte[] data) {
    }

}
