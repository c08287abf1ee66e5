package com.blogspot.fentaro.familytree.model;

import java.math.BigInteger;

/**
 * One app's entry in the server's JSON: package name, latest version code, ad flag and its own
 * ad/link and target pairs.
 */
public final class PerApp {
    private String n;
    private BigInteger c;
    private Integer r;
    private String[] ma;
    private String[] el;

    public String getN() {
        return n;
    }

    public BigInteger getC() {
        return c;
    }

    public Integer getR() {
        return r;
    }

    public String[] getMa() {
        return ma;
    }

    public String[] getEl() {
        return el;
    }
}
