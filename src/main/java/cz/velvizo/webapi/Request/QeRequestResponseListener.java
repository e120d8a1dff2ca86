/*
 * Receives results on the UI thread: onRequestResponse for code 200, onErrorResponse for other
 * codes and for -1 on I/O failure.
 */
package cz.velvizo.webapi.Request;

import java.util.List;
import java.util.Map;

public interface QeRequestResponseListener<T,V> {
    public void onRequestResponse( int responseCode, String responseMessage, T responseBody, Map<String,List<String>> headerFields );
    public void onErrorResponse( int responseCode, String responseMessage, V errorBody );
}
