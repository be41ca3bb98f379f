/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QZONE, TENCENT
}
