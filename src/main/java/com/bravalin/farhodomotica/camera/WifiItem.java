/*
 * Holds the settings of one Wi-Fi network as int codes and strings, with its constants naming the
 * codes each field accepts. Three constructors fill different subsets of the fields, and the
 * accessors read or overwrite single fields without checks.
 */
package com.bravalin.farhodomotica.camera;

public class WifiItem {
	/**
	 * Constant groups reuse the same numbers, e.g. ENABLED and WEP are both 1, so a code only has
	 * meaning for the field it belongs to.
	 */
	public static final int ENABLED  = 1;
	public static final int DISABLED = 0;
	public static final int WEP = 1;
	public static final int WPA_TKIP = 2;
	public static final int WPA_AES = 3;
	public static final int WPA2_AES = 4;
	public static final int WPA2_TKIP_AES = 5;
	public static final int NO_ENCRYPT = 0;
	public static final int AUTH_OPEN = 0;
	public static final int AUTH_SHARE = 1;
	public static final int KEY_FORMAT_HEX = 0;
	public static final int KEY_FORMAT_ASCII = 1;
	public static final int DEFAULT_KEY = 0;
	public static final int DEFAULT_MODE = 0;
	public static final int DEFAULT_CHANNEL = 5;
	/**
	 * The field initializers give channel 5, default key 0 and an empty passphrase to any
	 * constructor that does not set them.
	 */
	private int channel = DEFAULT_CHANNEL;
	private int mode;
	private int enable;//1:enable;0:disable
	private String ssid;
	private int encrypt;
	private int authType;
	private int keyFormat;
	private int defKey = DEFAULT_KEY;
	private String wpa_psk = "";

	public WifiItem(int channel, int mode, int enable, String ssid,
			int encrypt, int authType, int keyFormat, int defKey,
			String wpa_psk) {
		this.channel = channel;
		this.mode = mode;
		// Any nonzero enable is stored as ENABLED, e.g. 7 gives 1.
		if(enable != DISABLED)
			this.enable = ENABLED;
		else
			this.enable = DISABLED;
		this.setSsid(ssid);
		this.encrypt = encrypt;
		this.authType = authType;
		this.keyFormat = keyFormat;
		this.defKey = defKey;
		this.wpa_psk = wpa_psk;
	}

	/**
	 * Leaves channel and defKey at their initialized defaults.
	 */
	public WifiItem(int enable, int mode,String ssid, int encrypt,int authType, int keyFormat, String wpa_psk) {
		if(enable != DISABLED)
			this.enable = ENABLED;
		else
			this.enable = DISABLED;
		this.setMode(mode);
		this.setSsid(ssid);
		this.encrypt = encrypt;
		this.authType = authType;
		this.keyFormat = keyFormat;
		this.wpa_psk = wpa_psk;
	}

	/**
	 * Turns the network on with open authentication, ASCII key format and the default channel; the
	 * passphrase stays empty.
	 */
	public WifiItem(String ssid, int encrypt,int mode) {
		this.enable = ENABLED;
		this.authType = AUTH_OPEN;
		this.keyFormat = KEY_FORMAT_ASCII;
		this.channel = DEFAULT_CHANNEL;
		this.ssid = ssid;
		this.mode = mode;
		this.encrypt = encrypt;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getEnable() {
		return enable;
	}

	/**
	 * Stores the value as given, without the 0/1 mapping that the first two constructors apply.
	 */
	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public int getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(int keyFormat) {
		this.keyFormat = keyFormat;
	}

	public int getDefKey() {
		return defKey;
	}

	public void setDefKey(int defKey) {
		this.defKey = defKey;
	}

	public String getWpa_psk() {
		return wpa_psk;
	}

	public void setWpa_psk(String wpa_psk) {
		this.wpa_psk = wpa_psk;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}
	
	
}
