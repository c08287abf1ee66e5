package app.familytree.util;

public final class Constants {
    /**
     * Placeholder value; the locals it is assigned to are never read.
     */
    public static final int DEFAULT_INDEX = 0;

    static {
        System.getProperty("line.separator");
    }
}
