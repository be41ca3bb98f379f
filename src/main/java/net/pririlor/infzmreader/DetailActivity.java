/*
 * Shows one article from the local database and fetches it from the server when the stored row has
 * no full text. onCreate wires the reading view and the favourite button, then hands the extra's
 * id to UpdateArticle. Because UpdateArticle is also the ContentSpan callback, a tapped related
 * link reloads this same screen with another id. Fetched items are written to the database and the
 * row is read back from there, so the database is the source of what is shown. mContent is shared
 * by the display and the favourite toggle, which writes the changed row back.
 */
package net.pririlor.infzmreader;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cynerel.model.Content;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.util.Converter;
import com.cynerel.util.GetPublicSaltAsync;
import com.cynerel.util.VerticalView;
import com.cynerel.util.dao.ContentHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import cynerel.text.style.ContentSpan;

/**
 * The reading screen for the article of extra ID. An article without its full text is fetched
 * first; a related article's link opens that article here.
 */
public class DetailActivity extends CynerelActivity implements ContentSpan.CallBack,
		View.OnClickListener {

	/**
	 * The custom reading view; it needs this activity's onStop and onDestroy forwarded to it.
	 */
	private VerticalView mVerticalView;
	private Button mBtnFavor;
	/**
	 * Null until a stored row for the id is found; onClick ignores taps while it is null.
	 */
	private Content mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cynerel_detail);
		mVerticalView = (VerticalView) findViewById(R.id.detail_view);
		mBtnFavor = (Button) findViewById(R.id.detail_favor);
		mBtnFavor.setOnClickListener(this);
		UpdateArticle(getIntent().getStringExtra("ID"));
	}

	@Override
	public void UpdateArticle(final String id) {
		// Read from the database on every call, so a related link replaces mContent with the new
		// article's row.
		mContent = ContentHelper.GetContentFromDatabaseById(id, getHelper());
		// A row can exist without full text, because list conversion stores articles without it,
		// so such a row is fetched before it can be shown.
		if (mContent != null && mContent.fulltext != null) {
			showArticle();
		} else if (CynerelReader.PUBLIC_SALT.equals("")) {
			// Without the salt yet, it is fetched first, as ArticleListFragment.onRefresh does.
			ContentFetcher.getPublicSaltAsync(new GetPublicSaltAsync(this,
					new GetPublicSaltAsync.GetPublicSaltCallBack() {
						@Override
						public void onComplete(String hash) {
							fetch(id);
						}

						@Override
						public void onFailure(Throwable error, String content) {
							showFailure();
						}
					}));
		} else {
			fetch(id);
		}
	}

	private void fetch(String id) {
		// The query asks for one article by id; for id 200101 it is "&id[]=200101".
		ContentFetcher.getContentByIdAsync(new GetContentDetailAsync(id), "&id[]=" + id);
	}

	private void showFailure() {
		Toast.makeText(this, "文章加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
	}

	private void showArticle() {
		mVerticalView.setText(mContent);
		// Returns to the top, so a related article loaded into the same view doesn't open at the
		// old scroll position.
		mVerticalView.scrollTo(0, 0);
		// isFavor is a string; Boolean.valueOf reads only "true" (in any case) as true, so null or
		// other text shows the plain favourite label.
		mBtnFavor.setText(Boolean.valueOf(mContent.isFavor) ? "取消收藏" : "收藏");
	}

	/**
	 * Marks the article as favourite or not, and as not yet synced with the server.
	 */
	@Override
	public void onClick(View v) {
		if (mContent == null) {
			return;
		}
		// Toggles the string: "true" becomes "false" and anything else becomes "true".
		mContent.isFavor = String.valueOf(!Boolean.valueOf(mContent.isFavor));
		mContent.isSyn = String.valueOf(true);
		// Saved before the label changes, so the database already holds the state the button
		// shows.
		ContentHelper.SaveContentToDatabase(mContent, getHelper());
		mBtnFavor.setText(Boolean.valueOf(mContent.isFavor) ? "取消收藏" : "收藏");
		// Sends the new favourite state, as its string, with the analytics event.
		MobclickAgent.onEvent(this, "content_favorite", mContent.isFavor);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The reading view holds its own resources and has to be told of the lifecycle.
		mVerticalView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVerticalView.onDestroy();
	}

	class GetContentDetailAsync extends AsyncHttpResponseHandler {

		/**
		 * Kept because the response is read as a list of items; afterwards the row is looked up by
		 * the requested id only.
		 */
		private final String mID;

		GetContentDetailAsync(String id) {
			mID = id;
		}

		@Override
		public void onSuccess(String response) {
			try {
				// Each "item" child of the root is converted and saved through Converter; nothing
				// is taken from the response directly.
				Iterator<?> iterator = DocumentHelper.parseText(response).getRootElement()
						.elementIterator("item");
				while (iterator.hasNext()) {
					Converter.ConvertDetailToContent((Element) iterator.next(), getHelper(), false);
				}
			} catch (DocumentException e) {
				// A malformed response is only logged; the lookup below still runs, and with no
				// stored full text the failure toast shows.
				e.printStackTrace();
			}
			// Read back from the database, so the display reflects what Converter stored for this
			// id.
			mContent = ContentHelper.GetContentFromDatabaseById(mID, getHelper());
			if (mContent != null && mContent.fulltext != null) {
				showArticle();
			} else {
				showFailure();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			showFailure();
		}
	}
}
