package util;

public final class ExceptionLog {
    // Read in empty catch blocks; nothing sets it.
    public static int level;
}
