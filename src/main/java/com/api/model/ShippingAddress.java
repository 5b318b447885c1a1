/*
 * Plain holder of an address's id, name, phone and text, plus a selected flag that is not part of
 * the address data.
 */
package com.api.model;

public class ShippingAddress {

    public boolean selected;

    public long id;
    public String name;
    public String phone;
    public String address;

}
