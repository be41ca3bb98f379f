package com.cynerel.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import net.pririlor.infzmreader.CynerelReader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Response handler that reads the salt attribute from the XML root, hashes it through the native
 * library and then MD5, and stores the result in CynerelReader.PUBLIC_SALT.
 */
public class GetPublicSaltAsync extends AsyncHttpResponseHandler{
	
	private GetPublicSaltCallBack mCallBack;

	public GetPublicSaltAsync(Context mContext){
		this(mContext, null);
	}
	
	/**
	 * The context is not kept; only the callback is stored, and it may be null.
	 */
	public GetPublicSaltAsync(Context mContext,GetPublicSaltCallBack mCallBack){
		this.mCallBack=mCallBack;
	}
	
	public interface GetPublicSaltCallBack {
		void onComplete(String hash);
		void onFailure(Throwable error, String content);
	}
	
	@Override
	public void onSuccess(String response) {
		//将字符串转为XML
	    Document doc;
		try {
			doc = DocumentHelper.parseText(response);
	        //获取根节点
	    	Element rootElt=doc.getRootElement();
	    	Attribute salt=rootElt.attribute("salt");
	    	String dst=CynerelSharedLibrary.getHash(salt.getValue());
	        String hash=MD5.getStringMD5(dst);
	        // The global is set before the callback runs, so listeners can read it. A missing salt
	        // attribute or a parse error goes to onFailure.
	        CynerelReader.PUBLIC_SALT=hash;
	        if (mCallBack!=null) {
	        	mCallBack.onComplete(hash);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			onFailure(e, response);
		}	 
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		if (mCallBack!=null) {
			mCallBack.onFailure(error, content);
		}
	}

}
