package com.decoder.state;

// State shared by the string decoders: the lock they hold and the length and index of the one in progress.
public final class DecryptState {
    public static final Object lock = new Object();
    public static int length;
    public static int index;
}
