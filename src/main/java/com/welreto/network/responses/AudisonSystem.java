/*
 * Gson model of a device name and its settings categories, passing the option type T down to each
 * AudisonSettings.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudisonSystem<T> extends BaseResponse {

	@SerializedName("deviceName")
	private String deviceName;

	@SerializedName("settings")
	private List<AudisonSettings<T>> settings;

	public String getDeviceName() {
		return deviceName;
	}

	public List<AudisonSettings<T>> getSettings() {
		return settings;
	}
}
