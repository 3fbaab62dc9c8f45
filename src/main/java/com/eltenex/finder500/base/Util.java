package com.eltenex.finder500.base;

import java.util.ArrayList;

/**
 * Hex text of packets and the span items of R.array.span_items. A span item reads "SD: 1200" or
 * "HD: 54" in RDA mode (SD above 100) and a bare "700" outside it; as a number it is the span,
 * positive in RDA mode and negative outside it.
 */
public class Util {

    /**
     * Two uppercase hex digits per byte, no separator: {0x3D, 0x0A} gives "3D0A".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * "SD: 1200" gives 1200, "HD: 54" gives 54 and "700" gives -700.
     */
    public static int decodeSpan(String item) {
        int span = Integer.parseInt(item.replaceAll("[^0-9]", ""));
        return item.startsWith("SD: ") || item.startsWith("HD: ") ? span : -span;
    }

    /**
     * The items in resource order; when limited, only those whose span is at most maxSpan.
     */
    public static ArrayList<String> prepareSpanList(String[] items, int maxSpan, boolean limited) {
        ArrayList<String> spanItems = new ArrayList<>();
        for (String item : items) {
            if (!limited || Math.abs(decodeSpan(item)) <= maxSpan) {
                spanItems.add(item);
            }
        }
        return spanItems;
    }

    /**
     * The signed span of the next larger span of the same sign (RDA mode kept) in the prepared
     * list, as a downward fling asks for; the current span when there is none.
     */
    public static int getNextSpan(String[] items, int maxSpan, boolean limited, String currentSpan) {
        return getNeighbourSpan(prepareSpanList(items, maxSpan, limited), decodeSpan(currentSpan), 1);
    }

    /**
     * As getNextSpan, with the next smaller span.
     */
    public static int getPreviousSpan(String[] items, int maxSpan, boolean limited, String currentSpan) {
        return getNeighbourSpan(prepareSpanList(items, maxSpan, limited), decodeSpan(currentSpan), -1);
    }

    private static int getNeighbourSpan(ArrayList<String> spanItems, int currentSpan, int step) {
        int neighbour = currentSpan;
        for (String item : spanItems) {
            int span = decodeSpan(item);
            // step 1 keeps the smallest span above the current one, step -1 the largest below it
            if (Integer.signum(span) == Integer.signum(currentSpan)
                    && (Math.abs(span) - Math.abs(currentSpan)) * step > 0
                    && (neighbour == currentSpan || (Math.abs(neighbour) - Math.abs(span)) * step > 0)) {
                neighbour = span;
            }
        }
        return neighbour;
    }
}
