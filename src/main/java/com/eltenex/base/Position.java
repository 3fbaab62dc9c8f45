package com.eltenex.base;

/**
 * The orbital position in tenths of a degree, negative for west: 192 shows as "19.2E" and -50 as
 * "5.0W".
 */
class Position {
    private int position;

    public Position(int position) {
        setPosition(position);
    }

    public Position(String position) {
        setPosition(position);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        String position_string = Math.abs(position / 10) + "." + Math.abs(position % 10);
        position_string += (position < 0 ? "W" : "E");
        return position_string;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Position) && (((Position) obj).getPosition() == position);
    }

    public void setPosition(int position) {
        // The remainder keeps the sign, so the stored magnitude is always below 1800.
        this.position = position % 1800;
    }

    public void setPosition(String position_string) {
        // Keeps one digit after the point, so "19.2E" gives 192; with no point the digits are the
        // whole degrees, so "13E" gives 130. Any "W" makes the value negative.
        int end = position_string.indexOf(".") + 2;
        position = (int) (Float.parseFloat(end > 1 ? position_string.substring(0, end) : position_string.replaceAll("\\D", "")) * 10);
        if (position_string.contains("W"))
            position = -position;
    }
}
