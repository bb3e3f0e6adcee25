package com.brirera.router;

// Creates a single shot report. This is a data container for later
// API usage.
public class OneShotRawData {

    /**
     * The buffer is not stored, and this class has no fields.
     */
    public OneShotRawData(byte [] buffer) {
        deserialize(buffer);
    }

    private void deserialize(byte [] buffer) {
        // Not implemented
    }
}
