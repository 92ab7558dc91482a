/*
 * Reads a campaign's settings from a JSON object on demand, with fallback defaults for flags,
 * delays and titles, and maps numeric preroll and postroll codes onto enums. Creatives are parsed
 * lazily, once, on the first call to getCreatives or getCreativeByOrientation, and kept in a
 * cached list. Each creative gets an asset key built from the campaign id and its type. Equality
 * and hashing depend only on the campaign id.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CampaignInfo {

	protected JSONWrapper mData;

	public CampaignInfo(JSONWrapper data) {
		mData = data;
	}

	public long getCampaignId() {
		return mData.getLong("campaign_id");
	}

	public int getDuration() {
		return mData.getInt("duration", 0);
	}

	public String getStore() {
		return mData.getString("store");
	}
	
	public String getStoreId() {
		return mData.getString("store_id");
	}

	public String getSuccessURL() {
		return mData.getString("success_url");
	}
	
	public String getFailureURL() {
		return mData.getString("failure_url");
	}
	
	public boolean isTappableCreative() {
		return mData.getBoolean("tappable_creative", true);
	}

	public int getCloseDelay() {
		return mData.getInt("close_delay", 0);
	}

	public boolean shouldDisplayStoreButton() {
		return mData.getBoolean("display_store_button", true);
	}

	public static enum PrerollType {NONE, STATIC, BLURRED_APP};
	/**
	 * The stored code is matched against enum ordinals, so 0 is NONE, 1 STATIC and 2 BLURRED_APP;
	 * an unmatched code such as 5 or -1 falls back to NONE. Reordering the constants would change
	 * this mapping.
	 */
	public PrerollType getPrerollType() {
		int prerollDat = mData.getInt("preroll_type", 0);
		for (PrerollType type : PrerollType.values()) {
			if (type.ordinal() == prerollDat) {
				return type;
			}
		}
		return PrerollType.NONE;
	}
	
	public boolean hasPreroll() {
		return getPrerollType() != PrerollType.NONE;
	}

	public String getPrerollOverlayStyle() {
		return mData.getString("preroll_overlay_style");
	}

	public int getPrerollCloseDelay() {
		return mData.getInt("preroll_close_delay", 0);
	}

	public String getPrerollButtonText() {
		return mData.getString("preroll_button");
	}

	public String getPrerollDescription() {
		return mData.getString("preroll_description");
	}

	public boolean getPrerollAudioEnabled() {
		return mData.getBoolean("preroll_audio_enabled", false);
	}

	public static enum PostrollType {NONE, TIMER, BUTTON};
	/**
	 * Same ordinal matching as the preroll type: 0 NONE, 1 TIMER, 2 BUTTON, anything else NONE.
	 */
	public PostrollType getPostrollType() {
		int postrollDat = mData.getInt("postroll_type", 0);
		for (PostrollType type : PostrollType.values()) {
			if (postrollDat == type.ordinal()) {
				return type;
			}
		}
		return PostrollType.NONE;
	}
	
	public boolean hasPostroll() {
		return getPostrollType() != PostrollType.NONE;
	}

	public int getPostrollOverlayDuration() {
		return mData.getInt("postroll_overlay_duration", 0);
	}

	public String getPostrollOverlayTitle() {
		String title = mData.getString("postroll_overlay_title");
		if (title == null) {
			return "Thanks for playing";
		} else {
			return title;
		}
	}

	public String getPostrollOverlayText() {
		return mData.getString("postroll_overlay_text");
	}

	/**
	 * A new AppInfo is built on each call; null when there is no "app" object.
	 */
	public AppInfo getAppInfo() {
		JSONWrapper appDat = mData.getObject("app");
		return (appDat == null) ? null : new AppInfo(appDat);
	}

	/**
	 * Stays null until loadCreatives fills it. getCreatives hands out this same list, so changes a
	 * caller makes to it affect later lookups.
	 */
	private List<Creative> mCreatives;
	public List<Creative> getCreatives() {
		loadCreatives();
		return mCreatives;
	}

	public Creative getCreativeByOrientation(Config.Orientation orientation) {
		loadCreatives();
		// Lowercased with a fixed English locale so the match does not depend on the device's
		// language. For example, a device type printing as TABLET and orientation PORTRAIT give
		// "tablet_portrait". The first creative with that type wins; null if none matches.
		String typeName = Config.getDeviceType().toString() + "_" + orientation.toString();
		typeName = typeName.toLowerCase(Locale.ENGLISH);
		for (Creative creative : mCreatives) {
			if (typeName.equals(creative.getType())) {
				return creative;
			}
		}
		return null;
	}

	protected void loadCreatives() {
		// The list is built only on the first call; a missing "creatives" object leaves it empty,
		// and it is not re-read later.
		if (mCreatives == null) {
			mCreatives = new ArrayList<Creative>();
			JSONWrapper creativeDat = mData.getObject("creatives");
			if (creativeDat != null) {

				Iterator<String> iter = creativeDat.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					JSONWrapper creativeJSON = creativeDat.getObject(key);
					Creative creative = Creative.fromJSON(creativeJSON);
					// For example, campaign 42 with type phone_portrait gives the key
					// "campaign_42_phone_portrait_img".
					creative.assetKey = String.format("campaign_%d_%s_img", this.getCampaignId(), creative.getType());
					mCreatives.add(creative);
				}
			}
		}
	}

	final private int prime = 31;
	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves, then adds 31; id 5
		// gives 31 + 5 = 36. This matches equals, which also compares only the id.
		return prime + (int)(getCampaignId() ^ (getCampaignId() >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a CampaignInfo with
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		CampaignInfo other = (CampaignInfo) obj;
		return getCampaignId() == other.getCampaignId();
	}

	/**
	 * Image details of one creative. Instances come only from fromJSON inside CampaignInfo, whose
	 * loadCreatives then sets assetKey; the cached flag is left to callers.
	 */
	public static class Creative {

		private String type;
		private String assetKey;
		private int width;
		private int height;
		private String imageURL;
		private boolean isCached;
		
		private Creative() {
		}
		
		/**
		 * Null input gives null. Width and height default to 0 when absent.
		 */
		private static Creative fromJSON(JSONWrapper data) {
			if (data == null) {
				return null;
			}
			Creative creative = new Creative();
			creative.type = data.getString("creative_type");
			creative.width = data.getInt("width", 0);
			creative.height = data.getInt("height", 0);
			creative.imageURL = data.getString("image_url");
			return creative;
		}

		public String getType() {
			return type;
		}

		public String getAssetKey() {
			return assetKey;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getImageURL() {
			return imageURL;
		}

		public void setCached(boolean cached) {
			this.isCached = cached;
		}

		public boolean isCached() {
			return isCached;
		}	
	}
}
