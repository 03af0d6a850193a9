/*
 * Plain holder of a combo's id, name, prices, item names and included minutes.
 */
package com.ixnenex.remote.model;

import java.util.List;

public class Combo {
    public String id;
    public String name;
    public int price;
    public int originalPrice;
    public List<String> items;
    public int minutesIncluded;
}
