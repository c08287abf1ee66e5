package app.familytree.util;

public final class Constants {
    /**
     * Placeholder value; nothing reads it.
     */
    public static final int DEFAULT_INDEX = 0;
}
