/*
 * Gson model holding the firmware version string read from the JSON "fwver" key.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

public class FirmwareResponse extends BaseResponse {

	@SerializedName("fwver")
	private String firmwareVersion;

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
}
