/*
 * Shared base for the port-command helpers. Each subclass writes a bracketed hex frame, and
 * decodeDiseqcCommand turns that frame into a byte packet that starts with a header byte and a
 * length byte.
 */
package com.eltenex.finder500.helpers;

import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public abstract class DiseqcBaseHelper {

    DiseqcBaseHelper()
    {
    }

    /**
     * Takes the hex tokens after the last '[' in each frame ended by ']'. A token that is not
     * valid hex becomes 0 instead of being dropped.
     */
    public static byte[] decodeDiseqcCommand(String commandString)
    {
        ArrayList<Integer> intermediateArray = new ArrayList<>();
        intermediateArray.add(Constants.PACKET_HEADER_BYTE);
        intermediateArray.add(0x00);

        byte[] byteArray;
        for (String frame: commandString.split("[\\]]")){
            if (frame.length() > 0)
            {
                String[] field = frame.split("[\\[]");
                if (field.length > 1)
                {
                    String[] nums = field[field.length - 1].split("\\s+");
                    for (String pl: nums)
                    {
                        int val = 0;
                        try
                        {
                            val = Integer.parseInt(pl, 16);
                        }
                        catch (NumberFormatException ignored)
                        {
                            // do nothing
                        }
                        intermediateArray.add(val);
                        System.out.println(val);
                    }
                }
            }
        }
        // The padding keeps the length even and leaves at least one trailing zero byte: 4 payload
        // bytes give baseLen 6, pad 2 and a length of 8.
        int baseLen = intermediateArray.size();
        int pad = 1;
        if (baseLen % 2 == 0)
        {
            pad = 2;
        }
        byteArray = new byte[baseLen + pad];
        for (int i = 0; i < baseLen; i++)
        {
            byteArray[i] = intermediateArray.get(i).byteValue();
        }
        // Byte 1 becomes 0x50 plus twice the payload count, for example 0x58 for four payload
        // bytes.
        byteArray[1] = 0x50;
        int plCount = intermediateArray.size() - 2;
        byteArray[1]+=(plCount<<1);

        return byteArray;
    }

    public abstract byte[] makeCommand(int port);
}
