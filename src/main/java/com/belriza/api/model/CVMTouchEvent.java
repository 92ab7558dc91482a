/*
 * Collects the pointers of one touch event and writes them as a JSON array in the order they were
 * added.
 */
package com.belriza.api.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class CVMTouchEvent {

	private final List<CVMTouch> touches = new ArrayList<CVMTouch>();

	public void addTouch(CVMTouch touch) {
		touches.add(touch);
	}

	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		for (CVMTouch touch : touches) {
			array.put(touch.toJSON());
		}
		return array;
	}
}
