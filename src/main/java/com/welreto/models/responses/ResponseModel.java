/*
 * Generic Gson envelope: the JSON "result" field fills result as type T, and the "error" field
 * fills errorMessage; both are read-only once parsed.
 */
package com.welreto.models.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseModel<T> implements Serializable {

    @SerializedName("result")
    private T result;

    @SerializedName("error")
    private String errorMessage;

    public T getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
