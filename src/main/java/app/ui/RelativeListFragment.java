/*
 * Lists people who can be picked as a relative of the person held by RelativeFragment, and applies
 * the pick to the shared tree. Picking for a parent sets that parent in the mother or father slot
 * of the picked person. Picking for a sibling copies the sibling's parents into empty slots and
 * records the two as unions of each other. Picking for a child sets the picked person as the
 * child's mother or father and copies them onto same-row partners. After a pick the zoom view is
 * relaid out and the screen pops. The add button opens AddPersonFragment and sets addPending, so
 * this list closes when the user returns.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;
import com.blogspot.fentaro.familytree.model.Person;
import com.blogspot.fentaro.familytree.widget.ZoomLL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RelativeListFragment extends RelativeFragment {

    public ListView personList;
    public List<Person> persons;

    public static final int defaultIndex = 0;

    public View addButton;
    public boolean addPending;

    public PersonAdapter adapter;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public RelativeListFragment() {
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no person resolved from the arguments there is nothing to link, so the screen
        // closes at once.
        if (child == null && sibling == null && parent == null) {
            popBackStackIfSafe();
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addPending stays set on the retained instance after the add button opens
        // AddPersonFragment, so when the view is rebuilt on return the list closes instead of
        // showing again.
        if (addPending) {
            popBackStackIfSafe();
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        leftText = rootView.findViewById(R.id.txtLeft);
        topTitleText = rootView.findViewById(R.id.txtTitleTop);
        titleText = rootView.findViewById(R.id.txtTitle);
        personList = rootView.findViewById(R.id.list);

        // The add button's id comes from the appcompat resource set rather than the app's own R.
        addButton = rootView.findViewById(androidx.appcompat.R.id.add);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is wired up when the host is not a live MainActivity.
        if (isActivityGone()) {
            return;
        }

        topTitleText.setVisibility(View.VISIBLE);
        if (parent != null) {
            topTitleText.setText(this.getString(R.string.add_child_of));
            titleText.setText(parent.getName());
        } else if (sibling != null) {
            topTitleText.setText(this.getString(R.string.add_sibling_of));
            titleText.setText(sibling.getName());
        } else if (child != null) {
            // The title follows the empty parent slots. For example, a child with a mother but no
            // father gets the add-father text plus the "of" suffix. A child with both parents set
            // matches no branch, so the top title is left unchanged.
            if (child.getMomId() == null && child.getDadId() == null) {
                topTitleText.setText(this.getString(R.string.add_parent_of));
            } else if (child.getMomId() == null) {
                topTitleText.setText(this.getString(R.string.add_mother) + this.getString(R.string._of));
            } else if (child.getDadId() == null) {
                topTitleText.setText(this.getString(R.string.add_father) + this.getString(R.string._of));
            }
            titleText.setText(child.getName());
        }

        leftText.setVisibility(View.VISIBLE);
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyTreeUtils.hideKeyboardFromView(v);
                popBackStackIfSafe();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isActivityGone()) {
                    return;
                }

                // The flag is set before showFragment, so the next onCreateView already sees it.
                addPending = true;

                if (parent != null) {
                    ((MainActivity) getActivity()).showFragment(new AddPersonFragment(), parent, true, false);
                } else if (sibling != null) {
                    ((MainActivity) getActivity()).showFragment(new AddPersonFragment(), sibling, false, false);
                } else if (child != null) {
                    ((MainActivity) getActivity()).showFragment(new AddPersonFragment(), child, false, true);
                }
            }
        });

        // The adapter starts empty and is filled from persons at the end of this method.
        adapter = new PersonAdapter(getActivity(), new ArrayList<Person>());
        personList.setAdapter(adapter);

        personList.setOnItemClickListener(new ListView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int index, long id) {
                // An index outside persons links nobody, but the zoom view is still relaid out and
                // the screen still pops.
                if (persons != null && persons.size() > index && index > -1) {
                    Person p = persons.get(index);
                    if (RelativeListFragment.this.parent != null) {
                        // The parent's sex picks the slot on the person tapped. If that slot is
                        // taken, an error is shown and the method returns without popping, so the
                        // user can pick someone else.
                        if (RelativeListFragment.this.parent.isFemale()) {
                            if (p.getMomId() == null) {
                                p.setMomId(RelativeListFragment.this.parent.getId());
                            } else {
                                showAlreadyHasParentError(p.getName(), true);

                                return;
                            }
                        } else {
                            if (p.getDadId() == null) {
                                p.setDadId(RelativeListFragment.this.parent.getId());
                            } else {
                                showAlreadyHasParentError(p.getName(), false);

                                return;
                            }
                        }
                    } else if (sibling != null) {
                        // Only empty slots are filled, so the picked person keeps any parent they
                        // already have. Copying a null parent from the sibling leaves the slot
                        // null.
                        if (p.getMomId() == null) {
                            p.setMomId(sibling.getMomId());
                        }
                        if (p.getDadId() == null) {
                            p.setDadId(sibling.getDadId());
                        }
                        // unionsMap is created on first use, and the link is stored in both
                        // directions. For example, sibling 5 and pick 9 append 9 to 5's list and 5
                        // to 9's list. Picking the same pair again appends each id a second time.
                        if (FamilyTreeUtils.unionsMap == null) {
                            FamilyTreeUtils.unionsMap = new HashMap<>();
                        }
                        ArrayList<Long> unions = FamilyTreeUtils.unionsMap.get(sibling.getId());
                        if (unions == null) {
                            unions = new ArrayList<>();
                        }
                        unions.add(p.getId());
                        FamilyTreeUtils.unionsMap.put(sibling.getId(), unions);

                        unions = FamilyTreeUtils.unionsMap.get(p.getId());
                        if (unions == null) {
                            unions = new ArrayList<>();
                        }
                        unions.add(sibling.getId());
                        FamilyTreeUtils.unionsMap.put(p.getId(), unions);
                    } else if (child != null) {
                        // Here the picked person's sex chooses which of the child's slots to fill.
                        // If that slot is taken, an error is shown and nothing is written.
                        if (p.isFemale()) {
                            if (child.getMomId() == null) {
                                child.setMomId(p.getId());
                            } else {
                                showAlreadyHasParentError(child.getName(), true);

                                return;
                            }
                        } else {
                            if (child.getDadId() == null) {
                                child.setDadId(p.getId());
                            } else {
                                showAlreadyHasParentError(child.getName(), false);

                                return;
                            }
                        }

                        // check unions as well
                        if (FamilyTreeUtils.unionsMap != null) {
                            ArrayList<Long> unions = FamilyTreeUtils.unionsMap.get(child.getId());
                            if (unions != null) {
                                for (int i = 0; i < unions.size(); i++) {
                                    Person partner = FamilyTreeUtils.getPerson(unions.get(i));
                                    if (partner != null && partner.getY() == child.getY()) {
                                        if (p.isFemale()) {
                                            if (partner.getMomId() == null) {
                                                partner.setMomId(p.getId());
                                            }
                                        } else {
                                            if (partner.getDadId() == null) {
                                                partner.setDadId(p.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // needsRelayout plus startLineTask make the tree redraw with the new links.
                if (!isActivityGone()) {
                    ZoomLL zoomView = ((MainActivity) getActivity()).zoomView;
                    zoomView.needsRelayout = true;
                    zoomView.startLineTask();
                }

                popBackStackIfSafe();
            }
        });

        // Turning notification off makes clear() skip its change callback. Turning it back on
        // before addAll lets the single addAll notify the list once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.setNotifyOnChange(true);
        // Row positions in the adapter match indices in persons, and the item click handler relies
        // on that to find the tapped person.
        adapter.addAll(this.persons);

    }

    @Override
    public final void onStart() {
        super.onStart();
        // The top title is visible only while the fragment is started. onStop hides it before
        // calling super.
        if (this.topTitleText != null) {
            this.topTitleText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStop() {
        if (this.topTitleText != null) {
            this.topTitleText.setVisibility(View.GONE);
        }
        super.onStop();
    }

    /**
     * Renders each person as a red female or blue male icon, the name, and "mother is" and "father
     * is" lines. Those names are looked up in the shared people map by the person's parent ids.
     */
    public final class PersonAdapter extends ArrayAdapter<Person> {

        public final String fatherIsFormat, motherIsFormat;

        public PersonAdapter(FragmentActivity activity, ArrayList<Person> list) {
            super(activity, android.R.id.list, list);
            this.motherIsFormat = activity.getString(R.string.mother_is);
            this.fatherIsFormat = activity.getString(R.string.father_is);
        }

        @Override
        public final View getView(int position, View row, ViewGroup parent) {
            Person person = this.getItem(position);
            PersonViewHolder viewHolder;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates with a null parent, so the row does not take layout params from the
                // ListView.
                row = inflater.inflate(R.layout.item_person, null, false);
                viewHolder = new PersonViewHolder();
                viewHolder.sexText = row.findViewById(R.id.txtSex);
                viewHolder.nameText = row.findViewById(R.id.txtName);
                viewHolder.momText = row.findViewById(R.id.txtMom);
                viewHolder.dadText = row.findViewById(R.id.txtDad);
                row.setTag(viewHolder);
            } else {
                viewHolder = (PersonViewHolder) row.getTag();
            }
            viewHolder.sexText.setText(person.isFemale() ? R.string.i_female : R.string.i_male);
            viewHolder.sexText.setTextColor(person.isFemale() ? Color.RED : Color.BLUE);
            viewHolder.nameText.setText(person.getName());

            // A row without a mother or father id hides that line, which also resets a recycled
            // row that showed one before.
            if (person.getMomId() != null) {
                Person mom = FamilyTreeUtils.getPeopleMap().get(person.getMomId());
                viewHolder.momText.setText(String.format(this.motherIsFormat, mom.getName()));
                viewHolder.momText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.momText.setVisibility(View.GONE);
            }
            if (person.getDadId() != null) {
                Person dad = FamilyTreeUtils.getPeopleMap().get(person.getDadId());
                viewHolder.dadText.setText(String.format(this.fatherIsFormat, dad.getName()));
                viewHolder.dadText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dadText.setVisibility(View.GONE);
            }
            return row;
        }

        public final class PersonViewHolder {
            public TextView sexText;
            public TextView nameText;
            public TextView momText;
            public TextView dadText;
        }
    }
}
