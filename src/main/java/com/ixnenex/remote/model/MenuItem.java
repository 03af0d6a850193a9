/*
 * Plain holder of one menu row's id, name, price, category, image link and availability.
 */
package com.ixnenex.remote.model;

public class MenuItem {
    public String id;
    public String name;
    public int price;
    public String category;
    public String imageUrl;
    public boolean available;
    public boolean isHeader;   // section header
    public int quantity;       // local state (cart)
}
