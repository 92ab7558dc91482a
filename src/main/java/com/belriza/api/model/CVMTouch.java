/*
 * Holds one pointer's index, position, pressure, radius and phase, and writes them as a flat JSON
 * object.
 */
package com.belriza.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pointer of a touch event; type 0 = down, 1 = move, 2 = up. x and y are normalized.
 */
public class CVMTouch {

	private int index;
	private float x;
	private float y;
	private float pressure;
	private float radius;
	private int type;

	public void setIndex(int index) {
		this.index = index;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setType(int type) {
		this.type = type;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("index", index);
		// Floats widen to double, so 0.1f is written as 0.10000000149011612; a NaN or infinite
		// value makes put throw JSONException.
		json.put("x", x);
		json.put("y", y);
		json.put("pressure", pressure);
		json.put("radius", radius);
		json.put("type", type);
		return json;
	}
}
