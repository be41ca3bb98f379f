package org.android.agoo.net.connection;

import android.content.Context;

public interface Connection {

	public static final int REQUEST_TIMEOUT=408;
	public static final int NOT_FOUND = 404;
	public static final int GATEWAY_TIMEOUT = 504;
	/**
	 * 
	 * @param url
	 * @param timeout
	 */
	void connect(Context context, String url, long timeout,
			ConnectionListener connectionListener);

	/**
	 * 添加头部
	 * 
	 * @param key
	 * @param value
	 */
	void addHeader(String key, String value);

	/**
	 * 返回Connection的状态
	 */
	ReadyState readyState();

	/**
	 * 断开Connection链接
	 */
	void disconnect(int ifNeedReconnect);

	/**
	 * 关闭Connection
	 */
	void close();

}
