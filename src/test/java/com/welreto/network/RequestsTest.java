/*
 * Builds one of each box request with null listeners and a root path or placeholder names. For
 * each one it asks the request's Volley retry policy to retry after a timeout. The policy must
 * throw the error, meaning no attempt is left, or the test fails and names the request class.
 */
package com.welreto.network;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.welreto.network.requests.CopyFilesRequest;
import com.welreto.network.requests.DeleteFilesRequest;
import com.welreto.network.requests.GetFilesRequest;
import com.welreto.network.requests.GetFirmwareRequest;
import com.welreto.network.requests.GetSettingsRequest;
import com.welreto.network.requests.MoveFilesRequest;
import com.welreto.network.requests.RenameFilesRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.fail;

/** The box's requests give up: a timed-out request reaches its error listener. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Test
    public void aTimedOutRequestIsNotRetriedForever() {
        for (Request<?> request : Arrays.<Request<?>>asList(new GetFirmwareRequest(null, null),
                new GetSettingsRequest(null, null), new GetFilesRequest("/", null, null),
                new CopyFilesRequest("a", "b", null, null), new MoveFilesRequest("a", "b", null, null),
                new DeleteFilesRequest("a", null, null), new RenameFilesRequest("a", "b", null, null))) {
            try {
                // With Volley's DefaultRetryPolicy, retry counts the attempt and throws the given
                // error once the count passes the maximum, so only a policy set to zero retries
                // throws on this first call.
                request.getRetryPolicy().retry(new TimeoutError());
                // fail throws an AssertionError, which the VolleyError catch below does not
                // swallow, so a request that would retry ends the test.
                fail(request.getClass().getSimpleName() + " retries once more");
            } catch (VolleyError givenUp) {
                // Volley hands this error to the request's error listener.
            }
        }
    }
}
