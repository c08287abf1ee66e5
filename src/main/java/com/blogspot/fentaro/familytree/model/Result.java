package com.blogspot.fentaro.familytree.model;

/**
 * The version server's JSON, read by Gson: version id, ad and link base URLs, ad/link pairs,
 * target pairs and the per-app entries.
 */
public final class Result {
    private Long v;
    private String bi;
    private String bu;
    private String[] ma;
    private String[] el;
    private PerApp[] pa;

    public Long getV() {
        return v;
    }

    public String getBi() {
        return bi;
    }

    public String getBu() {
        return bu;
    }

    public String[] getMa() {
        return ma;
    }

    public String[] getEl() {
        return el;
    }

    public PerApp[] getPa() {
        return pa;
    }
}
