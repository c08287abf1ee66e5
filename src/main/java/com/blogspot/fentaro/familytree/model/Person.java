/*
 * Serializable record of one person: name, sex, optional parent ids, grid slot, dates in millis
 * with typed-text alternatives, notes, and a legacy level. Parents are linked by id, not by
 * reference, so the JSON stays flat and Data's id map ties people together. Only code in this
 * package can assign an id, through setId.
 */
package com.blogspot.fentaro.familytree.model;

import java.io.Serializable;

/**
 * One person of the tree. Dates are millis and null when unknown; the parent ids are null when
 * unknown. X is the slot in row Y of the grid.
 */
public final class Person implements Serializable {
    // Long.MIN_VALUE until Data.addPerson gives the person an id.
    private long id = Long.MIN_VALUE;
    private String name;
    private boolean female;
    /**
     * Boxed Long, so an unknown parent is null and can never match a real id.
     */
    private Long momId;
    private Long dadId;
    // -1 means not placed yet.
    private int x = -1;
    /**
     * Index into the grid's rows; defaults to 0, the top row.
     */
    private int y;
    /**
     * born and died hold picked dates, while bornTxt and diedTxt hold the typed alternatives.
     */
    private Long born;
    private Long died;
    private String bornTxt;
    private String diedTxt;
    private String notes;
    // Row level of the version-3 format; cleared once the tree is converted.
    private Integer level;
    // UI selection flag, never saved.
    transient public boolean popup;

    public long getId() {
        return id;
    }

    /**
     * Package-private, so in the shown code only Data.addPerson assigns ids.
     */
    void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFemale() {
        return female;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    public Long getMomId() {
        return momId;
    }

    public void setMomId(Long momId) {
        this.momId = momId;
    }

    public Long getDadId() {
        return dadId;
    }

    public void setDadId(Long dadId) {
        this.dadId = dadId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Long getBorn() {
        return born;
    }

    public void setBorn(Long born) {
        this.born = born;
    }

    public Long getDied() {
        return died;
    }

    public void setDied(Long died) {
        this.died = died;
    }

    public String getBornTxt() {
        return bornTxt;
    }

    public void setBornTxt(String bornTxt) {
        this.bornTxt = bornTxt;
    }

    public String getDiedTxt() {
        return diedTxt;
    }

    public void setDiedTxt(String diedTxt) {
        this.diedTxt = diedTxt;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    // 0 when no level is stored.
    public int getLevel() {
        // Unboxing a null Integer would throw, so the null check comes first; e.g. a converted
        // person returns 0.
        return level == null ? 0 : level;
    }

    // A null level is left out of the JSON.
    public void clearLevel() {
        level = null;
    }
}
