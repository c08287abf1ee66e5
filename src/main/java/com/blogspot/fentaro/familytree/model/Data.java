/*
 * Serializable root of the family tree: a map from id to Person, a format number and an id
 * counter. addPerson is how new people get unique ids. toString gives Gson JSON for the whole
 * object.
 */
package com.blogspot.fentaro.familytree.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The whole tree: people by id, the format version and the largest id given so far.
 */
public final class Data implements Serializable {
    private HashMap<Long, Person> people = new HashMap<>();
    // Current format; trees below 4 are converted on load.
    private int version = 4;
    /**
     * A counter, not a count. It starts at 0, so the first added person gets id 1.
     */
    private long maxId;

    public HashMap<Long, Person> getPeople() {
        return people;
    }

    public int getVersion() {
        return version;
    }

    public void fixVersion(int version) {
        this.version = version;
    }

    public long getMaxId() {
        return maxId;
    }

    /**
     * Must be at least the largest id in people, or addPerson could give out an existing id and
     * replace that person in the map.
     */
    public void fixMaxId(long maxId) {
        this.maxId = maxId;
    }

    // Gives the person the next id and puts them in the map.
    public void addPerson(Person person) {
        // Pre-increment: with maxId 5 the person gets 6, and maxId becomes 6.
        person.setId(++maxId);
        people.put(person.getId(), person);
    }

    // The JSON that FamilyTreeUtils.loadData and the import parse back into Data.
    @Override
    public String toString() {
        // Gson leaves out transient fields, so Person.popup is never in this JSON.
        return new Gson().toJson(this);
    }
}
