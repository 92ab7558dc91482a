/*
 * Stands in for app info in tests, built from a JSON object that the test fills through setters
 * instead of a server response. Each setter puts one field into that object, which the wrapper
 * assigned to mData holds. The icon is always null.
 */
package com.belriza.sdk.test;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.util.JSONWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class MockAppInfo extends AppInfo {
    /**
     * The live backing store. The setters write here after the constructor has wrapped it.
     */
    JSONObject json = new JSONObject();

    public MockAppInfo() {
        // The superclass gets null, and its data is then replaced with a wrapper over json.
        super(null);
        mData = new JSONWrapper(json);
    }

    public void setId(long id) {
        try {
            // A JSONException is ignored, so a failed put just leaves the key unset.
            json.put("id", id);
        } catch (JSONException e) {
        }
    }

    public void setName(String name) {
        try {
            json.put("name", name);
        } catch (JSONException e) {
        }
    }

    public void setBundleId(String bundleId) {
        try {
            json.put("bundle_id", bundleId);
        } catch (JSONException e) {
        }
    }

    public void setUsesAccelerometer(boolean use) {
        try {
            json.put("uses_accelerometer", use);
        } catch (JSONException e) {
        }
    }

    public void setUsesMultiTouch(boolean use) {
        try {
            json.put("uses_multi_touch", use);
        } catch (JSONException e) {
        }
    }

    public void setOrientation(int orientation) {
        try {
            json.put("orientation", orientation);
        } catch (JSONException e) {
        }
    }

    @Override
    public AppIcon getIcon() {
        // Never loads an icon, so tests get null from getIcon.
        return null;
    }
}
