/*
 * Keeps a reference to the main activity in a final field that the constructor sets once.
 */
package handlers;

import com.blogspot.fentaro.familytree.MainActivity;

/**
 * Holds the activity; nothing else is asked of it.
 */
public final class TreeHelper {
    public final MainActivity activity;

    public TreeHelper(MainActivity activity) {
        this.activity = activity;
    }
}
