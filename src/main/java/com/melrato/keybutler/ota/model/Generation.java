/*
 * Generator levels, each with a countLimit; all three are set to 11.
 */
package com.melrato.keybutler.ota.model;

/**
 * 產生器級別
 */
public enum Generation {
    /**
     * 新
     */
    YOUNG(11),

    /**
     * 中
     */
    MIDDLE(11),

    /**
     * 舊
     */
    OLD(11);

    public int countLimit;
    Generation(int count) {
        this.countLimit = count;
    }
}
