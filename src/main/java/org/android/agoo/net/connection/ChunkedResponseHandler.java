/*
 * Turns one HttpClient response into callbacks on its ChunkedHttpConnection, running inside
 * execute in connect. Headers are parsed once and passed to either the error path or the open
 * path, and the status code becomes the value execute returns.
 */
package org.android.agoo.net.connection;

import java.io.IOException;
import java.util.Map;

import org.android.agoo.log.Logger;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

class ChunkedResponseHandler implements ResponseHandler<Integer> {

	final ChunkedHttpConnection connection;
	final String url;
	
	ChunkedResponseHandler(ChunkedHttpConnection connection,String url) {
		this.connection = connection;
		this.url = url;
	}

	@Override
	public Integer handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		return handleStatus(response);
	}
	
	public Integer handleStatus(HttpResponse response) throws IOException{
		StatusLine status = response.getStatusLine();
		Logger.debug("HttpClientChunked", "http chunked connect url: [" + url + "] : statusCode [" + status.getStatusCode() + "]");
		// Parsed before the branch so both the error and the success callbacks receive the same
		// header map.
		Map<String, String> header = connection.parseHeaders(response);
		// status codes below 300 open the chunked stream, everything else is reported as an error
		if (null == status
				|| 300 <= status.getStatusCode()) {
			connection.onResponseError(status.getStatusCode(), header);
			connection.onClose();
		} else {
			// Runs before onResponseHeaders and onOpen so the stream is set when the connection is
			// reported open; if it throws, neither callback runs.
			connection.readBody(response);
			connection.onResponseHeaders(header);
			connection.onOpen();
		}
		// For example a 302 takes the error branch and 302 is returned; connect ignores this
		// value.
		return status.getStatusCode();
	}
}
