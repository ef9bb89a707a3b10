/*
 * A list entry that carries only a title and always reports itself as a section header.
 */
package com.bravalin.farhodomotica.utils;

public class SectionItem implements Item {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
