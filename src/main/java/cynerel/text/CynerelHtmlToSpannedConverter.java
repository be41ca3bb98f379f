/*
 * Runs a SAX parse of the source into mBuilder, appending text as characters arrive and tracking
 * open elements on a stack. Each element records where its text starts; on close it records the
 * end, gathers spans from its tag and classes, and is kept in mStyled if it has both text and
 * spans. After parsing, convert sorts the kept elements by depth and sets their spans on the
 * builder. Block tags force line breaks before and after, and whitespace collapses to single
 * spaces. The builder and lists are never reset, so each instance converts once.
 */
package cynerel.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.cynerel.util.EngineHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.pririlor.infzmreader.CynerelReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import cynerel.text.style.ContentSpan;

/**
 * Turns article HTML into styled text. Each element takes the style that the helper maps to its
 * tag, then those of its classes (".name"); inner elements win over outer ones. Images come from
 * helper.getDrawable, a related article's &lt;cr link="id"&gt; becomes a ContentSpan, and audio,
 * video and list items (continue reading) become the helper's widget views, drawn in the text
 * and tapped through it. Tags without a meaning here keep their text.
 */
public class CynerelHtmlToSpannedConverter implements ContentHandler {

	public enum WidgetType {
		Video, Audio, PageInsideAd, ContinueReading
	}

	/**
	 * These tags start and end on their own line; newLine adds at most one break, so nested blocks
	 * such as a div inside an li do not stack empty lines.
	 */
	private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3",
			"h4", "h5", "h6", "blockquote", "ul", "ol", "li", "tr", "img", "division");

	private final String mSource;
	private final EngineHelper mHelper;
	private final XMLReader mReader;
	private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
	/**
	 * Open elements, innermost on top; the stack's size at push time is the element's depth, 0 for
	 * the outermost.
	 */
	private final ArrayDeque<Element> mOpen = new ArrayDeque<Element>();
	/**
	 * Spans are held here rather than set at once, so they can be applied in depth order after
	 * parsing and dropped when an li is replaced.
	 */
	private final List<Element> mStyled = new ArrayList<Element>();

	public CynerelHtmlToSpannedConverter(String source, EngineHelper helper, XMLReader reader) {
		mSource = source;
		mHelper = helper;
		mReader = reader;
	}

	public Spanned convert() {
		mReader.setContentHandler(this);
		try {
			// Failures are rethrown unchecked, so a source that cannot be parsed aborts conversion
			// with no partial result.
			mReader.parse(new InputSource(new StringReader(mSource)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		// Outer elements first, so the spans of inner ones are drawn over theirs.
		Collections.sort(mStyled, new Comparator<Element>() {
			@Override
			public int compare(Element a, Element b) {
				// Collections.sort is stable, so elements of equal depth keep the order they
				// closed in; depths are small stack sizes, so the subtraction cannot overflow.
				return a.depth - b.depth;
			}
		});
		for (Element e : mStyled) {
			for (Object span : e.spans) {
				// With exclusive-exclusive bounds, the span covers exactly start to end and would
				// not grow with text inserted at its edges.
				mBuilder.setSpan(span, e.start, e.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return mBuilder;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Lower-casing with the root locale keeps matches against BLOCKS and style keys
		// independent of the device language; a Turkish locale would otherwise turn "LI" into
		// "lı".
		String tag = localName.toLowerCase(Locale.ROOT);
		if (BLOCKS.contains(tag)) {
			newLine();
		}
		// The start is read after any block break, so that break belongs to the text before the
		// element.
		Element e = new Element(tag, mBuilder.length(), mOpen.size(), attributes);
		// Every element is pushed, void ones such as br and img included, because TagSoup reports
		// an end for each start and endElement pops once per end.
		mOpen.push(e);
		if (tag.equals("br")) {
			mBuilder.append('\n');
		} else if (tag.equals("img")) {
			Drawable d = mHelper.getDrawable(attributes.getValue("src"));
			// Every image is given the landscape image size regardless of its own dimensions, and
			// its src is kept on the ImageSpan as its source.
			d.setBounds(0, 0, CynerelReader.landscapeImageWidth, CynerelReader.landscapeImageHeight);
			append(new ImageSpan(d, attributes.getValue("src")));
		} else if (tag.equals("audio")) {
			appendWidget(WidgetType.Audio, attributes.getValue("src"));
		} else if (tag.equals("video")) {
			appendWidget(WidgetType.Video, attributes.getValue("src"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Element e = mOpen.pop();
		if (e.tag.equals("li")) {
			// A list item's collected text is cut out and replaced by a continue-reading widget,
			// and the trimmed text is what the helper receives.
			String text = mBuilder.subSequence(e.start, mBuilder.length()).toString().trim();
			mBuilder.delete(e.start, mBuilder.length());
			for (int i = mStyled.size() - 1; i >= 0; i--) {
				// Elements that closed inside the li start at or after its start, so their stored
				// offsets would point past the cut; elements opened before the li are kept.
				// Scanning backward keeps remove(i) from skipping entries.
				if (mStyled.get(i).start >= e.start) {
					mStyled.remove(i);
				}
			}
			appendWidget(WidgetType.ContinueReading, text);
		}
		// For an li, the end is taken after the widget is appended, so the li's own styles cover
		// the widget character; if the helper returned no view, start equals end and the li is not
		// kept.
		e.end = mBuilder.length();
		if (e.tag.equals("cr") && e.link != null) {
			e.spans.add(new ContentSpan(e.link));
		}
		// The tag style is added before the class styles, so for the same property a class style's
		// span is set after it over the same range.
		addStyle(e, mHelper.getStyleByClass(e.tag));
		if (e.cls != null) {
			// class="lead  note" yields ".lead" and ".note"; trimming first keeps leading spaces
			// from producing an empty name.
			for (String name : e.cls.trim().split("\\s+")) {
				addStyle(e, mHelper.getStyleByClass("." + name));
			}
		}
		// Empty or unstyled elements are not kept, since a span over no text would not show.
		if (e.end > e.start && !e.spans.isEmpty()) {
			mStyled.add(e);
		}
		if (BLOCKS.contains(e.tag)) {
			newLine();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Whitespace collapses across calls too, because the check reads the builder's last
		// character: "a \n  b" becomes "a b", and whitespace at the very start or right after a
		// line break is dropped.
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			if (Character.isWhitespace(c)) {
				int len = mBuilder.length();
				if (len == 0 || Character.isWhitespace(mBuilder.charAt(len - 1))) {
					continue;
				}
				c = ' ';
			}
			mBuilder.append(c);
		}
	}

	private void newLine() {
		int len = mBuilder.length();
		if (len > 0 && mBuilder.charAt(len - 1) != '\n') {
			mBuilder.append('\n');
		}
	}

	private void append(Object span) {
		int len = mBuilder.length();
		// U+FFFC, the object replacement character, is the single position an image or widget span
		// covers.
		mBuilder.append('\uFFFC');
		mBuilder.setSpan(span, len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void appendWidget(WidgetType type, String content) {
		// The helper decides which view, if any, stands for the media or list item; when it
		// returns null, nothing is appended.
		final View view = mHelper.WidgetCallBack(type, content);
		if (view != null) {
			append(new WidgetSpan(view));
			// The click span covers the same character as the WidgetSpan, so a tap there is
			// forwarded to the view's click listener, and the text view is invalidated so that any
			// change the click makes to the view is redrawn.
			mBuilder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					view.performClick();
					widget.invalidate();
				}
			}, mBuilder.length() - 1, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Adds the spans of a style such as {"color":"#222222", "font-size":1.5,
	 * "font-weight":"bold", "padding":[1, 0, 1, 0], "line-height":1.4}; sizes and paddings are in
	 * ems of the text.
	 */
	private void addStyle(Element e, String json) {
		if (json == null || json.equals("")) {
			return;
		}
		try {
			JSONObject style = new JSONObject(json);
			// Sizes in ems are scaled by the reader's font size: text-indent 2 with fontSize 16
			// gives a first-line margin of 32.
			float em = CynerelReader.fontSize;
			if (style.has("color")) {
				// Color.parseColor throws IllegalArgumentException for an unknown color, and this
				// method catches only JSONException.
				e.spans.add(new ForegroundColorSpan(Color.parseColor(style.getString("color"))));
			}
			if (style.has("background-color")) {
				e.spans.add(new BackgroundColorSpan(Color.parseColor(style.getString("background-color"))));
			}
			if (style.has("font-size")) {
				// The size is relative, so 1.5 draws the text at one and a half times its
				// surrounding size.
				e.spans.add(new RelativeSizeSpan((float) style.getDouble("font-size")));
			}
			if ("bold".equals(style.optString("font-weight"))) {
				e.spans.add(new StyleSpan(Typeface.BOLD));
			}
			if ("italic".equals(style.optString("font-style"))) {
				e.spans.add(new StyleSpan(Typeface.ITALIC));
			}
			if ("center".equals(style.optString("text-align"))) {
				e.spans.add(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
			}
			// Only a positive indent adds a span; 0 or a missing key adds none.
			if (style.optDouble("text-indent", 0) > 0) {
				e.spans.add(new LeadingMarginSpan.Standard((int) (style.getDouble("text-indent") * em), 0));
			}
			JSONArray padding = style.optJSONArray("padding");
			if (padding != null || style.has("line-height")) {
				// Padding is read in top, right, bottom, left order and the right value is not
				// used. Example: [1, 0, 1, 0.5] with fontSize 16 gives top 16, bottom 16 and left
				// 8, with line-height 1 when absent. An array shorter than four throws
				// JSONException, so no BlockSpan is added while the spans added earlier remain.
				e.spans.add(new BlockSpan((float) style.optDouble("line-height", 1),
						padding == null ? 0 : (int) (padding.getDouble(0) * em),
						padding == null ? 0 : (int) (padding.getDouble(2) * em),
						padding == null ? 0 : (int) (padding.getDouble(3) * em)));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	private static class Element {
		final String tag;
		final int start;
		/**
		 * The number of elements open when this one started; convert sorts by it.
		 */
		final int depth;
		final String cls;
		final String link;
		/**
		 * Set only when the element closes.
		 */
		int end;
		final List<Object> spans = new ArrayList<Object>();

		Element(String tag, int start, int depth, Attributes attributes) {
			this.tag = tag;
			this.start = start;
			this.depth = depth;
			cls = attributes.getValue("class");
			link = attributes.getValue("link");
		}
	}

	/**
	 * Line height as a multiple of the font's, top and bottom padding around the block and
	 * left padding beside it.
	 */
	static class BlockSpan implements LineHeightSpan, LeadingMarginSpan {
		final float lineHeight;
		final int top;
		final int bottom;
		final int left;

		BlockSpan(float lineHeight, int top, int bottom, int left) {
			this.lineHeight = lineHeight;
			this.top = top;
			this.bottom = bottom;
			this.left = left;
		}

		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
				Paint.FontMetricsInt fm) {
			Spanned spanned = (Spanned) text;
			// The extra height from the multiplier goes below each line: a 20-pixel font at
			// line-height 1.5 gets Math.round(20 * 0.5) = 10 more.
			int extra = Math.round((fm.descent - fm.ascent) * (lineHeight - 1));
			fm.descent += extra;
			fm.bottom += extra;
			// Top padding goes only on the line holding the span's first character and bottom
			// padding only on its last, so a paragraph is padded once rather than on every line.
			if (start <= spanned.getSpanStart(this)) {
				fm.ascent -= top;
				fm.top -= top;
			}
			if (end >= spanned.getSpanEnd(this)) {
				fm.descent += bottom;
				fm.bottom += bottom;
			}
		}

		@Override
		public int getLeadingMargin(boolean first) {
			// The same left margin is returned for every line, first or not.
			return left;
		}

		/**
		 * Nothing is drawn here; the margin only reserves space.
		 */
		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
				int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
		}
	}

	/**
	 * Draws a widget view in the text, at its measured size.
	 */
	static class WidgetSpan extends ReplacementSpan {
		final View mView;

		WidgetSpan(View view) {
			mView = view;
			// The view is measured once, at construction, at most baseWidth wide with unlimited
			// height, and laid out at that size; later changes to its content do not resize the
			// span.
			view.measure(View.MeasureSpec.makeMeasureSpec(CynerelReader.baseWidth, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				// The line rises by the view's height above the baseline with nothing below it, so
				// the view sits on the baseline.
				fm.ascent = fm.top = -mView.getMeasuredHeight();
				fm.descent = fm.bottom = 0;
			}
			return mView.getMeasuredWidth();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
				int y, int bottom, Paint paint) {
			canvas.save();
			// The view's bottom is placed at the line's bottom, starting at the span's x.
			canvas.translate(x, bottom - mView.getMeasuredHeight());
			mView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	/**
	 * Whitespace that the parser reports as ignorable never reaches the builder.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void skippedEntity(String name) {
	}
}
