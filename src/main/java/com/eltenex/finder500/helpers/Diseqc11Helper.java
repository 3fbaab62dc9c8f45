/*
 * Singleton that builds the frame from port-1, clamped to 0..15 and written as one hex digit: port
 * 3 gives F2, port 0 gives F0 and port 20 gives FF.
 */
package com.eltenex.finder500.helpers;

public class Diseqc11Helper extends DiseqcBaseHelper {
    private static Diseqc11Helper instance;
    private Diseqc11Helper()
    {
    }

    public static Diseqc11Helper getInstance()
    {
        if (instance == null) instance = new Diseqc11Helper();
        return instance;
    }

    public byte[] makeCommand(int port)
    {
        return decodeDiseqcCommand(String.format("[E0 10 39 F%1X]", Math.min(0xF, Math.max(0, port-1))));
    }

}
