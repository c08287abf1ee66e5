/*
 * Orders person ids by each person's X column in the shared people map. Null ids, or ids missing
 * from the map, compare as equal, so a stable sort leaves them where they are.
 */
package com.blogspot.fentaro.familytree.widget;

import com.blogspot.fentaro.familytree.model.Person;

import app.familytree.util.FamilyTreeUtils;

import java.util.Comparator;

public final class PositionComparator implements Comparator<Long> {
    //Orders person ids by the X position of the people
    @Override
    public int compare(Long id1, Long id2) {
        if (id1 == null || id2 == null) return 0;
        Person p1 = FamilyTreeUtils.getPeopleMap().get(id1);
        Person p2 = FamilyTreeUtils.getPeopleMap().get(id2);
        if (p1 == null || p2 == null) return 0;
        return p1.getX() - p2.getX();
    }
}
