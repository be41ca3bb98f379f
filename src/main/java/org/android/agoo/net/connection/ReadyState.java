package org.android.agoo.net.connection;

/**
 * 表示链接状态
 * 
 */
public enum ReadyState {
	/**
	 * 正在链接
	 */
	CONNECTING,
	/**
	 * 链接
	 */
	OPEN,
	/**
	 * 正在断开链接
	 */
	DISCONNECTING,
	/**
	 * 断开链接
	 */
	DISCONNECTED
}
