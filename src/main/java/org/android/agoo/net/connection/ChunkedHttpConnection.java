/*
 * Opens a streaming HTTP GET through Apache HttpClient for the AbstractConnection base, optionally
 * through a proxy, copying the base's headers onto the request. connect builds and executes the
 * request with a ChunkedResponseHandler, which calls back into parseHeaders and readBody to set
 * the inherited inputStream and report success or error. cancel aborts the in-flight request.
 * release shuts down the connection manager and drops the client, which ensureClient recreates on
 * the next connect.
 */
package org.android.agoo.net.connection;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.android.agoo.log.Logger;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChunkedHttpConnection extends AbstractConnection{
	
	private final static String TAG = "HttpClientChunked";
	
	/**
	 * Created lazily by ensureClient and set to null by release, so a connect after release builds
	 * a fresh client.
	 */
	private HttpClient httpClient = null;
	/**
	 * Captured in connect so release can shut it down; release acts only when both this and
	 * httpClient are non-null.
	 */
	private ClientConnectionManager connectionManager = null;
	/**
	 * Kept in a field so cancel can abort a request that connect is still executing.
	 */
	private HttpUriRequest request = null;
	
	public ChunkedHttpConnection() {
		if (null == httpClient) {
			ensureClient();
		}
	}
	
	private void ensureClient() {
		if (null == httpClient) {
			httpClient = new DefaultHttpClient();
		}
	}
	
	private void applyProxy(){
		if (isProxyEnabled()) {
			HttpHost proxy = new HttpHost(getProxyHost(), getProxyPort());
			// The proxy is stored in the client's params, so it stays in effect for later requests
			// on the same client.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
	}
	
	@Override
	protected void connect(final String url) {
		Logger.debug(TAG, "http chunked connect url: [" + url + "]");
		try {
			ensureClient();
			applyProxy();
			request = new HttpGet(url);
			if(null != headers){
				Set<String> keys = headers.keySet();
				for(String key : keys){
					request.setHeader(key, headers.get(key));
				}
			}
			connectionManager = httpClient.getConnectionManager();
			ResponseHandler<Integer> handler = new ChunkedResponseHandler(this,url);
			// execute blocks while the handler runs, so the status is handled and the stream
			// assigned before this call returns.
			httpClient.execute(request, handler);
		} catch (Exception e) {
			Logger.error(TAG, "http chunked connectId:[" + connectId + "]==>", e);
			// Any failure is reported as GATEWAY_TIMEOUT (504), including an IOException thrown by
			// the handler for a response without an entity.
			onConnectError(Connection.GATEWAY_TIMEOUT, e);
		}
	}
	
	Map<String, String> parseHeaders(HttpResponse response) {
		Header[] responseHeaders = response.getAllHeaders();
		Map<String, String> header = new HashMap<String, String>();
		for (int i = 0; i < responseHeaders.length; i++) {
			// Headers with an empty name or value are dropped; for a repeated name the last value
			// wins, since put overwrites.
			if (!TextUtils.isEmpty(responseHeaders[i].getName())
					&& !TextUtils.isEmpty(responseHeaders[i].getValue())) {
				header.put(responseHeaders[i].getName(),
						responseHeaders[i].getValue());
			}
		}
		return header;
	}
	
	void readBody(HttpResponse response) throws IOException {
		HttpEntity responseEntity = response.getEntity();
		if (null == responseEntity) {
			// Thrown back through the handler and execute into connect's catch, which reports a
			// 504.
			throw new IOException();
		}
		inputStream = responseEntity.getContent();
	}
	
	@Override
	protected void cancel() {
		if(null != request){
			request.abort();
			// Cleared so a second cancel does nothing.
			request = null;
		}
		
	}
	
	@Override
	protected void release(){
		if(null != connectionManager && null != httpClient){
			connectionManager.shutdown();
			connectionManager = null;
			httpClient = null;
		}
	}
}
