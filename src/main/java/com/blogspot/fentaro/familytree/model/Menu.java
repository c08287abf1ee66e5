/*
 * Mutable bean for one row of the backup list: a title, a description, the backup File it stands
 * for, and a checked flag. Every field is null or false until it is set.
 */
package com.blogspot.fentaro.familytree.model;

import java.io.File;

/**
 * One row of the backups list.
 */
public final class Menu {
    private String title;
    private String description;
    private File file;
    /**
     * False by default, so a new row starts unchecked.
     */
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
