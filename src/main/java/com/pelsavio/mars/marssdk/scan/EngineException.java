/*
 * Checked exception carrying only a message, thrown when engine setup or scanning cannot continue
 * and caught by the scanning task to end the run.
 */
package com.pelsavio.mars.marssdk.scan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The class of engine exception.
 */
public class EngineException extends Exception {
    private static final long serialVersionUID = 1L;

    public EngineException(String msg) {
        super(msg);
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    }
}
