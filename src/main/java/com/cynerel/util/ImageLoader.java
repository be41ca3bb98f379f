/*
 * Loads images for display through one shared instance, checking an in-memory cache, then the file
 * cache, then the network. getBitmap answers hits immediately through the callback and returns the
 * drawable. On a double miss it returns null while getDrawableAsync fetches the bytes;
 * saveDrawable then writes them to the file cache, decodes them, adds the result to memory and
 * calls back. All three steps key on the URL after its size rewrite.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

/**
 * 内容摘要: 主要用途是:异步下载/加载sdcard图像对象，先查内存缓存，再查文件缓存，最后从网络下载<br/><br/>
 */
public class ImageLoader {
	
	private static ImageLoader instance;
	
	private ImageLoader(Context mContext) {
		memoryCache=new ImageMemoryCache(mContext);
		fileCache=new ImageFileCache();
	}
	
	/**
	 * The memory cache is built with the Context from the first call; contexts passed later are
	 * ignored.
	 */
	public static ImageLoader getInstance (Context context) {
		if (instance==null) {
			instance=new ImageLoader(context);
		}
		return instance;
	}
	
	
	private ImageMemoryCache memoryCache;
	private ImageFileCache fileCache;
	
	public interface ImageCallBack{
		public void onComplete(String url,Drawable mDrawable);
	}
	
	public Drawable getBitmap(String url,ImageCallBack mCallBack){
		//对于图片的不恰当请求进行消除
		url=url.replace("660x440", "543x362");
        
        // The size token was already rewritten from 660x440 to 543x362, so both caches and the
        // download use the rewritten URL.
        Drawable mResult=memoryCache.getDrawableFromCache(url);
		if (mResult==null) {
			mResult=fileCache.getImage(url);
			if (mResult==null) {
				getDrawableAsync(url, mCallBack);
			}else{
				memoryCache.addDrawableToCache(url, mResult);
				mCallBack.onComplete(url,mResult);
			}
		}else{
			mCallBack.onComplete(url,mResult);
		}
		// On a hit, the callback has already run before this return.
		return mResult;
	}
	
	protected void getDrawableAsync(final String src, final ImageCallBack mCallBack){
		AsyncHttpClient client = new AsyncHttpClient();
        String[] allowedContentTypes = new String[] { "application/pdf", "image/png",
            "image/gif", "image/jpeg" };
		client.get(src, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(byte[] response) {
            	saveDrawable(src,response,mCallBack);
            }
            @Override
            public void onStart() {
            	super.onStart();
                // Initiated the request
                System.out.println("onStart");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                System.out.println("onFinish");
            }
            @Override
            public void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
            }
        });

	}
	
	/**
	 * Bytes are written to the file cache before decoding, so they are kept even if decoding
	 * fails. The callback runs only when decoding did not throw OutOfMemoryError.
	 */
	public void saveDrawable(String url,byte[] response,ImageCallBack mCallBack){
		if (response!=null) {
        	Drawable mDrawable;
        	ImageFileCache.saveFileStream(response, url);
        	WeakReference<Drawable> sr=null;
			try {
				mDrawable=Drawable.createFromStream(new ByteArrayInputStream(response), url);
				sr=new WeakReference<Drawable>(mDrawable);
				
			} catch (OutOfMemoryError e) {
				
				
			}
			
			if (sr!=null) {
				mDrawable=sr.get();
				memoryCache.addDrawableToCache(url, mDrawable);
				mCallBack.onComplete(url,mDrawable);
			}
		}
	}
	
	
}
