package com.example.tangiblecubes2;

/**
 * A found code's id and centre, as decodePhoto and decodePhotoMap keep them.
 */
public class SimpleTopCode {
    private final int code;
    private final float x;
    private final float y;

    public SimpleTopCode(int code, float x, float y) {
        this.code = code;
        this.x = x;
        this.y = y;
    }

    public int getCode() { return code; }

    public float getX() { return x; }

    public float getY() { return y; }
}
