/*
 * Lets list entries say whether they are section headers or regular entries.
 */
package com.bravalin.farhodomotica.utils;

public interface Item {
    boolean isSection();
}
