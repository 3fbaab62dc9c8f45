/*
 * Singleton that maps a switch port number to one fixed bracketed hex frame and turns that frame
 * into a byte packet through decodeDiseqcCommand.
 */
package com.eltenex.finder500.helpers;

public class Diseqc10Helper extends DiseqcBaseHelper {
    private static Diseqc10Helper instance;
    private Diseqc10Helper()
    {
    }

    public static Diseqc10Helper getInstance()
    {
        if (instance == null) instance = new Diseqc10Helper();
        return instance;
    }

    public byte[] makeCommand(int port)
    {
        StringBuilder sb = new StringBuilder();
        switch (port)
        {
            case 1:
                sb.append("[E0 10 38 F0]");
                break;
            case 2:
                sb.append("[E0 10 38 F4]");
                break;
            case 3:
                sb.append("[E0 10 38 F8]");
                break;
            case 4:
                sb.append("[E0 10 38 FC]");
                break;
            // Any port other than 1 to 4, including 0 or a negative number, gets the port 1 frame.
            default:
               sb.append("[E0 10 38 F0]");
        }
        return decodeDiseqcCommand(sb.toString());
    }

}
