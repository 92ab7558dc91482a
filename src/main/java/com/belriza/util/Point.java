/*
 * Mutable pair of float coordinates; the fields are public and unchecked.
 */
package com.belriza.util;

public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
