/*
 * Serializes an input event's type, timestamp, sequence and optional touches into one JSON object.
 */
package com.belriza.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An input event sent to the VM; type 0 is a touch event.
 */
public class CVMEvent {

	private int type;
	private long timestamp;
	private int sequence;
	private CVMTouchEvent touchEvent;

	public void setType(int type) {
		this.type = type;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setTouchEvent(CVMTouchEvent touchEvent) {
		this.touchEvent = touchEvent;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("timestamp", timestamp);
		json.put("sequence", sequence);
		// Events without a touch event omit the "touches" key rather than sending null or an empty
		// array.
		if (touchEvent != null) {
			json.put("touches", touchEvent.toJSON());
		}
		return json;
	}
}
