/*
 * Swaps fragments into the activity's fragment container. showFragment returns when the activity
 * is finishing or the fragment is already added; otherwise it calls hideDialogs, which subclasses
 * may override, and attaches the person and both flags as arguments only when all three are
 * non-null.
 */
package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Person;

public class BaseActivity extends AppCompatActivity {

    public final void showFragment(Fragment fragment, Person person, Boolean isIndicatedAsParent,
                                   Boolean isIndicatedAsChild) {
        if (isFinishing() || fragment.isAdded()) {
            return;
        }
        hideDialogs();
        if (person != null && isIndicatedAsParent != null && isIndicatedAsChild != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("arg_item_person", person);
            arguments.putBoolean("ARG_ITEM_is_parent", isIndicatedAsParent);
            arguments.putBoolean("ARG_ITEM_is_child", isIndicatedAsChild);
            fragment.setArguments(arguments);
        }
        // The simple class name serves as both the fragment tag and the back stack entry name.
        String fragmentTag = fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                fragment, fragmentTag).addToBackStack(fragmentTag).commit();
    }

    public void hideDialogs() {
    }
}
