/*
 * Gson wrapper whose generic payload is read from the JSON "system" key.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

public class AudisonDevice<T> extends BaseResponse {

	@SerializedName("system")
	private T body;

	public T getBody() {
		return body;
	}
}
