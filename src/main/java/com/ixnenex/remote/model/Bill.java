/*
 * Plain holder of a bill's fees, total, paid and remaining amounts.
 */
package com.ixnenex.remote.model;

public class Bill {
    public int roomFee;
    public int extensionFee;
    public int foodFee;
    public int total;
    public int paid;
    public int remaining;
}
