/*
 * Holds a fixed MainActivity behind the ZoomLL.Listener type and adds no methods of its own.
 */
package handlers;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.widget.ZoomLL;

/**
 * The tree view's listener: it only carries the activity, which ZoomLL reads back.
 */
public final class ActivityRef implements ZoomLL.Listener {
    /**
     * Final and public, so it is set once here and then read directly.
     */
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
