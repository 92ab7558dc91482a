/*
 * Stands in for campaign info in tests: an empty JSON object wrapped as the campaign data, which
 * each setter fills one key at a time. The app info is not stored in the JSON. It is held in a
 * plain field that setAppInfo sets and getAppInfo returns. Setters can be called in any order
 * after construction, and a key that is never set is simply absent.
 */
package com.belriza.sdk.test;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.JSONWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class MockCampaignInfo extends CampaignInfo {
    /**
     * The object the wrapper in mData points to, so each put here changes the data the superclass
     * holds.
     */
    JSONObject json = new JSONObject();
    /**
     * Null until setAppInfo is called. The getAppInfo override returns this field directly.
     */
    AppInfo appInfo;

    public MockCampaignInfo() {
        super(null);
        mData = new JSONWrapper(json);
    }

    public void setCampaignId(long campaignId) {
        try {
            // As in every setter here, a JSONException is ignored and the key stays unset.
            json.put("campaign_id", campaignId);
        } catch (JSONException e) {
        }
    }

    public void setDuration(int duration) {
        try {
            json.put("duration", duration);
        } catch (JSONException e) {
        }
    }

    public void setStore(String store) {
        try {
            json.put("store", store);
        } catch (JSONException e) {
        }
    }

    public void setStoreId(String storeId) {
        try {
            json.put("store_id", storeId);
        } catch (JSONException e) {
        }
    }

    public void setSuccessURL(String successUrl) {
        try {
            json.put("success_url", successUrl);
        } catch (JSONException e) {
        }
    }

    public void setFailureURL(String failureUrl) {
        try {
            json.put("failure_url", failureUrl);
        } catch (JSONException e) {
        }
    }

    public void setTappableCreative(boolean tappable) {
        try {
            json.put("tappable_creative", tappable);
        } catch (JSONException e) {
        }
    }

    public void setCloseDelay(int delay) {
        try {
            // Writes "close_delay", a separate key from the "preroll_close_delay" that
            // setPrerollCloseDelay writes.
            json.put("close_delay", delay);
        } catch (JSONException e) {
        }
    }

    public void setDisplayStoreButton(boolean display) {
        try {
            json.put("display_store_button", display);
        } catch (JSONException e) {
        }
    }

    public void setPrerollType(PrerollType type) {
        try {
            // Stores the enum's ordinal, not its name, so reordering PrerollType changes the
            // number written for the same constant.
            json.put("preroll_type", type.ordinal());
        } catch (JSONException e) {
        }
    }

    public void setPrerollOverlayStyle(String style) {
        try {
            json.put("preroll_overlay_style", style);
        } catch (JSONException e) {
        }
    }

    public void setPrerollCloseDelay(int delay) {
        try {
            json.put("preroll_close_delay", delay);
        } catch (JSONException e) {
        }
    }

    public void setPrerollButtonText(String text) {
        try {
            json.put("preroll_button", text);
        } catch (JSONException e) {
        }
    }

    public void setPrerollDescription(String text) {
        try {
            json.put("preroll_description", text);
        } catch (JSONException e) {
        }
    }

    public void setPrerollAudioEnabled(boolean enabled) {
        try {
            json.put("preroll_audio_enabled", enabled);
        } catch (JSONException e) {
        }
    }

    public void setPostrollType(PostrollType type) {
        try {
            // Also stored by ordinal, so the value depends on the order in which PostrollType
            // declares its constants.
            json.put("postroll_type", type.ordinal());
        } catch (JSONException e) {
        }
    }

    public void setPostrollOverlayDuration(int duration) {
        try {
            json.put("postroll_overlay_duration", duration);
        } catch (JSONException e) {
        }
    }

    public void setPostrollOverlayTitle(String title) {
        try {
            json.put("postroll_overlay_title", title);
        } catch (JSONException e) {
        }
    }

    public void setPostrollOverlayText(String text) {
        try {
            json.put("postroll_overlay_text", text);
        } catch (JSONException e) {
        }
    }

    @Override
    public AppInfo getAppInfo() {
        // Returns the object given to setAppInfo, or null if none was set, and ignores the JSON
        // data.
        return this.appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
