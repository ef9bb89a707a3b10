/*
 * A non-section list entry that holds a title and, optionally, the zone it refers to, so isSection
 * always returns false.
 */
package com.bravalin.farhodomotica.utils;

import com.bravalin.farhodomotica.utils.dbentities.Zone;

public class EntryItem implements Item {

    public final String title;
    public Zone zone;

   /**
    * The zone stays null here.
    */
   public EntryItem(String title) { this.title = title;}

    public EntryItem(String title, Zone zone) {
        this.title = title;
        this.zone = zone;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
