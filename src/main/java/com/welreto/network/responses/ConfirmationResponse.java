/*
 * Gson model that reads a nested "status" object and exposes its "status_code" and "message". Both
 * getters need the reply to have contained "status", since response is otherwise null.
 */
package com.welreto.network.responses;

import com.google.gson.annotations.SerializedName;

public class ConfirmationResponse extends BaseResponse {

	@SerializedName("status")
	private Response response;

	public int getStatusCode() {
		return response.statusCode;
	}

	public String getMessage() {
		return response.message;
	}

	private class Response {

		@SerializedName("status_code")
		private int statusCode;

		@SerializedName("message")
		private String message;
	}

}
