/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.utils.OauthHelper;

public class UMSocialService {

	private final SocializeEntity mEntity;

	UMSocialService(String descriptor) {
		mEntity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/**
	 * Removes the platform's stored token.
	 */
	public void deleteOauth(Context context, SHARE_MEDIA platform,
			SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		OauthHelper.removeToken(context, platform);
		listener.onComplete(200, mEntity);
	}

	/**
	 * No sign-in service can be reached here: the sign-in ends without the user's data.
	 */
	public void doOauthVerify(Context context, SHARE_MEDIA platform,
			SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		listener.onComplete(null, platform);
	}
}
