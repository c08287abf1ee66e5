/*
 * Read-only holder of the server's top-level response. The getters only rename its short fields,
 * which stay null when their keys are missing.
 */
package com.blogspot.fentaro.familytree.model;

/**
 * The version server's JSON, read by Gson: version id, ad and link base URLs, ad/link pairs,
 * target pairs and the per-app entries.
 */
public final class Result {
    /**
     * Boxed, so an absent version id reads as null.
     */
    private Long v;
    private String bi;
    private String bu;
    private String[] ma;
    private String[] el;
    private PerApp[] pa;

    public Long getVersionId() {
        return v;
    }

    public String getAdBaseUrl() {
        return bi;
    }

    public String getLinkBaseUrl() {
        return bu;
    }

    public String[] getAdPairs() {
        return ma;
    }

    public String[] getTargetPairs() {
        return el;
    }

    public PerApp[] getApps() {
        return pa;
    }
}
