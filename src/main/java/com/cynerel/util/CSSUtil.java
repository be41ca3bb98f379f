/*
 * Builds the HTML fragments that article and ad WebViews load. These are a style sheet for article
 * pages whose ad box is sized or hidden by the given dimensions, a script that defines an
 * image-resizing function, and small pages that each show one image, either as an inline ad or as
 * a start-up ad. Each method builds a fresh string with StringBuilder, and no state is shared
 * between calls.
 */
package com.cynerel.util;

public class CSSUtil {
    public static String getCSS(int mWidth, int mHeight){
    	StringBuilder mInfo = new StringBuilder();
    	
    	mInfo.append("<style type=\"text/css\">\n");
    	
		mInfo.append("body,html{ overflow-x:hidden; margin:0; padding:0;  -webkit-touch-callout:none; background-color: #F5F5F5}\n");
		
		//div边界样式
		mInfo.append("div{ -webkit-border-radius:5px; }\n");
		
		//导航条样式
		mInfo.append("div#navi{ position:absolute; top:0; left:0; height:30px; width:100px; background:#093; -webkit-border-radius:0px; z-index:20;}\n");
		
		//文章内容样式
		mInfo.append(".detail-content{ padding:0px; font:normal 1em 微软雅黑,verdana; }\n");
		mInfo.append(".detail-head{ font:bold 1.1em 微软雅黑,verdana; padding: 10px;border-bottom:1px solid #ddd;-webkit-tap-highlight-color: rgba(0,0,0,0);}\n");
		mInfo.append(".detail-head li{ list-style: none; line-height: 1.2em; }\n");

		mInfo.append(".detail-subject{ margin: 15px 0px 10px 0px;color: black; font:normal 1.1em 微软雅黑,verdana; }\n");
		
		mInfo.append(".detail-author{ margin-top: 5px; font: bold 0.75em 微软雅黑,verdana; color: #999; }\n");
		mInfo.append("#detail-author2{ margin: -20px 0px 20px 5px; color: black; font: bold 1.2em 微软雅黑,verdana;} \n");
		
		mInfo.append(".detail-author-image{border:1px solid #ccc; background:#fff; height: 50px; width:50px; padding:2px;vertical-align: middle;}\n");
		mInfo.append(".detail-author-frame{height: 60px; width:60px; margin-left:-55px;margin-bottom:0px; vertical-align: middle;display:none;}\n");

		mInfo.append(".detail-created{ color: #999; font:normal 0.75em verdana; }\n");
	
		mInfo.append(".detail-shadow{height:5px; margin: -20px 0px 0px 0px;display:none;      }\n");
		
		mInfo.append(".detail-fulltext{ padding:0 10px 10px 10px; line-height:1.4em;text-align:justify;color:#222; }\n");
		mInfo.append(".detail-fulltext a{text-decoration:none;}\n");
		mInfo.append(".detail-fulltext img {-webkit-box-shadow:0 0 3px #555;border:3px solid #fff;}\n");
		
		//广告容器样式
		if(mWidth>0&&mHeight>0){
		    mInfo.append(".detail-ad{width:"+mWidth+"px; height:"+mHeight+"px;  background:#EEE; margin:20px 5px 5px 5px; float:right;}\n");
		}
		else{
			mInfo.append(".detail-ad{display:none}\n");
		}
		
		mInfo.append("</style>");
	    return mInfo.toString();
	}
	
	/**
	 * The script only defines resize(); nothing here calls it, so the page has to call it before
	 * any image is changed. It looks up the element with id detail-fulltext.
	 */
	public static String getResizeJS(){
		StringBuilder mInfo = new StringBuilder();
		mInfo.append("<script language=\"javascript\">\n");
		mInfo.append("function resize(){\n");
		
		mInfo.append("var imgs = document.getElementById('detail-fulltext').getElementsByTagName('img');\n");
		
		//先定义Image数组长度
		mInfo.append("var len = imgs.length;\n");
		
		//循环调整图片大小
		mInfo.append("for(var i=0; i<len; i++){\n");
		
		mInfo.append("var img = imgs[i];\n");
		mInfo.append("var w = parseInt(img.width);\n");
		mInfo.append("var h = parseInt(img.height);\n");
		
		// Images 10 px wide or narrower are left alone; wider ones are set to 280 px wide with the
		// height scaled in proportion, so 560x420 becomes 280x210.
		mInfo.append("if (w>10) {\n");
		mInfo.append("img.style.width = '280px';\n");
		mInfo.append("img.style.height = (280*h/w) + 'px';\n");
		mInfo.append("}\n}\n");
		
		mInfo.append("}\n");
		
		mInfo.append("</script>\n");
		
		return mInfo.toString();
	}
	
	// 动态广告页面
	public static String getGifAdHtml(String url) {
		// The url is inserted as-is between single quotes; the image spans the full page width and
		// keeps its aspect ratio through height auto.
		String mResult = new StringBuilder().append("<img src='").append(url)
				.append("' />").toString();
		StringBuilder mInfo = new StringBuilder();
		mInfo.append("<style type=\"text/css\">\n");
		mInfo.append("body,html{ overflow-x:hidden; margin:0; padding:0;}\n");
		mInfo.append("img {width: 100%;height: auto;margin:0;padding:0;}");
		mInfo.append("</style>");
		mInfo.append("<html><body>" + mResult + "</body></html>");
		return mInfo.toString();
	}
	
	// 启动广告页面
	public static String getStartAdHtml(String url) {
		String mResult = new StringBuilder().append("<img src='").append(url)
				.append("' />").toString();
		StringBuilder mInfo = new StringBuilder();
		mInfo.append("<style type=\"text/css\">\n");
		mInfo.append("body,html{ overflow-x:hidden; margin:0; padding:0;}\n");
		// Unlike the inline ad page, the height is also 100%, so the image is stretched over the
		// whole view.
		mInfo.append("img {width: 100%;height: 100%;margin:0;padding:0;}");
		mInfo.append("</style>");
		mInfo.append("<html><body>" + mResult + "</body></html>");
		return mInfo.toString();
	}
}
