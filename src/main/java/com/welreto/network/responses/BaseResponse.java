package com.welreto.network.responses;

import java.io.Serializable;

/**
 * Base class for all our responses.
 */
public class BaseResponse implements Serializable {
}
