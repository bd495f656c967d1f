/*
 * Holds one list row's title, subtitle, record count and state string; id and day are public
 * fields that start at 0.
 */
package com.zenveno.carwebguru;

/**
 * One row of a ModelAdapter list: a model of the options screen or a day of the calendars.
 * state "T" marks a day with stored track points.
 */
public class ModelItem {
    public int id = 0;
    public int day = 0;
    public String title;
    public String subtitle;
    public int recordCount;
    public String state;

    public ModelItem(String title, String subtitle, int recordCount, String state) {
        this.title = title;
        this.subtitle = subtitle;
        this.recordCount = recordCount;
        this.state = state;
    }
}
