/*
 * Group entry with a name, points, an image int and a cost; each instance gets its own empty
 * children list, which can be filled even though the reference is final.
 */
package com.solberia.types;

import java.util.ArrayList;
import java.util.List;

public class SubGroup {
	public String name;
	public String points;
	public int img;
	public double cost;
	public final List<String> children = new ArrayList<String>();

	public SubGroup(String name, String points, int img, double cost) {
		this.name = name;
		this.points = points;
		this.img = img;
		this.cost = cost;
	}

}
