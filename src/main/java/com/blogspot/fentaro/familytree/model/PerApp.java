/*
 * Plain holder for one entry of the server's per-app array. It has no setters, so its fields stay
 * null unless reflective parsing such as Gson's fills them.
 */
package com.blogspot.fentaro.familytree.model;

import java.math.BigInteger;

/**
 * One app's entry in the server's JSON: package name, latest version code, ad flag and its own
 * ad/link and target pairs.
 */
public final class PerApp {
    private String n;
    /**
     * BigInteger, so a version code of any size parses without overflow.
     */
    private BigInteger c;
    /**
     * Boxed, so an absent key reads as null instead of 0.
     */
    private Integer r;
    private String[] ma;
    private String[] el;

    public String getPackageName() {
        return n;
    }

    public BigInteger getVersionCode() {
        return c;
    }

    public Integer getAdLoaded() {
        return r;
    }

    public String[] getAdPairs() {
        return ma;
    }

    public String[] getTargetPairs() {
        return el;
    }
}
