/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.bean;

/**
 * What a sign-in request was made for.
 */
public class SocializeEntity {

	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
