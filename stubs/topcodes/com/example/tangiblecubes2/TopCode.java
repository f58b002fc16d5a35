// Replaces the TopCodes vision library's TopCode, written from WorkActivity's use of it.
package com.example.tangiblecubes2;

/**
 * One symbol that Scanner found: its id and its centre in the bitmap's pixels.
 */
public class TopCode {
    public int code;
    public float x;
    public float y;

    TopCode(int code, float x, float y) {
        this.code = code;
        this.x = x;
        this.y = y;
    }
}
