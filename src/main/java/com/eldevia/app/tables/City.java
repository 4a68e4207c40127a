/*
 * An immutable pair of a city's name and numeric id, set once by the constructor.
 */
package com.eldevia.app.tables;

public class City {
    private String name;
    private int id;

    public City(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
