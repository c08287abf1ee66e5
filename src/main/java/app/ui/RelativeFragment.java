/*
 * Base fragment for screens that link a chosen person as parent, sibling or child of someone else.
 * onCreate reads a person and two role flags from the arguments into at most one of parent,
 * sibling or child. onActivityCreated then replaces that deserialized copy with the object that
 * has the same id in the shared people map, so later edits change the live tree. Helpers check for
 * a missing activity, pop the back stack only when state is not saved, and show a snackbar that
 * stays up when someone already has that parent.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Person;
import com.google.android.material.snackbar.Snackbar;

public class RelativeFragment extends Fragment {

    public TextView leftText;
    public TextView hintText;
    public TextView topTitleText;
    public TextView titleText;

    public Person parent, sibling, child;

    public Snackbar snackbar;
    public View rootView;

    public final void popBackStackIfSafe() {
        // only pop while the fragment manager's state is not saved
        FragmentManager manager = ((MainActivity) getActivity()).getSupportFragmentManager();
        // Once state is saved, FragmentManager.popBackStack throws IllegalStateException, so the
        // pop is skipped instead.
        if (manager.isStateSaved()) {
            return;
        }

        manager.popBackStack();
    }

    public void showAlreadyHasParentError(String person, boolean isMother) {
        if (!isActivityGone() && getView() != null && person != null) {
            // The format string gets the person's name and the localized word for mother or
            // father. LENGTH_INDEFINITE keeps the message up until OK is tapped.
            snackbar = Snackbar.make(getView(), String.format(getString(R.string.err_msg_already_has_parent), person, getString(isMother ? R.string.mother : R.string.father)), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok, new NoOpClickListener());
            snackbar.show();
        }
    }

    public final boolean isActivityGone() {
        return !(getActivity() instanceof MainActivity) || getActivity().isFinishing();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // re-fetch the persons from the current tree so the fragment works on the live objects
        super.onActivityCreated(savedInstanceState);
        if (child != null) {
            // Map.get returns null for an id that is no longer in the map, so any of these fields
            // can become null here.
            child = FamilyTreeUtils.getPeopleMap().get(child.getId());
        }
        if (sibling != null) {
            sibling = FamilyTreeUtils.getPeopleMap().get(sibling.getId());
        }
        if (parent != null) {
            parent = FamilyTreeUtils.getPeopleMap().get(parent.getId());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, including the resolved persons, across
        // configuration changes.
        this.setRetainInstance(true);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            boolean isParent = bundle.getBoolean("ARG_ITEM_is_parent");
            boolean isChild = bundle.getBoolean("ARG_ITEM_is_child");
            Person person = (Person) bundle.getSerializable("arg_item_person");
            // isParent wins over isChild, and with neither flag the person becomes the sibling.
            if (isParent) {
                parent = person;
            } else {
                if (isChild) {
                    child = person;
                } else {
                    sibling = person;
                }
            }
        }

    }

}
