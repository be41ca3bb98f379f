/*
 * Clickable text span that carries a content id. A click hands the id to the view's Context when
 * that Context implements CallBack; drawing keeps the current text colour and removes the
 * underline.
 */
package cynerel.text.style;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ContentSpan extends ClickableSpan {

	private final String mContentID;

	public ContentSpan(String id) {
		super();
		mContentID = id;
	}

	public ContentSpan(Parcel src) {
		mContentID = src.readString();
	}

	@Override
	public void onClick(View widget) {
		// In any other Context a click does nothing.
		if (widget.getContext() instanceof CallBack) {
			CallBack callBack = (CallBack) widget.getContext();
			callBack.UpdateArticle(mContentID);
		}
	}

	public String getContentID() {
		return mContentID;
	}

	@Override
	public void updateDrawState(TextPaint ds) {// 覆盖改方法可以改变span的属性
		ds.setColor(ds.getColor());
		ds.setUnderlineText(false);// 去掉下划线
	}

	public interface CallBack {
		void UpdateArticle(String content);
	}

}
