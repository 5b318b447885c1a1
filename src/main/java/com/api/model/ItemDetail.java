/*
 * Serializable holder of an item's images, text, price, count and timestamp, with no parsing of
 * its own.
 */
package com.api.model;

import java.io.Serializable;
import java.util.List;

public class ItemDetail implements Serializable {
	public long timestamp;
	public List<String> images;
	public String name;
	public String desc;
	public String cover;
	public long price;
	public int count;
}
