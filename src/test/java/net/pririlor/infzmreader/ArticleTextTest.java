/*
 * Each test converts an HTML fragment with Html.fromHtml and a new VerticalView, then looks up the
 * spans lying over a piece of the resulting text to check colours, sizes, margins, images and
 * clickable widgets. The last test draws an image span before and after its photo appears in the
 * file cache.
 */
package net.pririlor.infzmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;

import com.cynerel.util.BorderDrawable;
import com.cynerel.util.ImageFileCache;
import com.cynerel.util.VerticalView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cynerel.text.Html;
import cynerel.text.style.ContentSpan;

/**
 * Article HTML to text as the reading view converts it, with the default style mapping.
 */
@RunWith(ServerTestRunner.class)
public class ArticleTextTest {

	private static Spanned convert(String html) {
		return Html.fromHtml(html, null, new VerticalView(RuntimeEnvironment.getApplication()));
	}

	/** The last span of that type over the text: the one drawn on top. */
	private static <T> T top(Spanned s, String text, Class<T> type) {
		// Only the first occurrence is probed, so each probe text is chosen to appear first where
		// it is meant.
		int at = s.toString().indexOf(text);
		T[] spans = s.getSpans(at, at + text.length(), type);
		// Returns null when no span of that type covers the text.
		return spans.length == 0 ? null : spans[spans.length - 1];
	}

	@Test
	public void tagAndClassStylesApplyAndInnerElementsWin() {
		Spanned s = convert("<h1>Title</h1><p class=\"author\">By <b>me</b></p><p class=\"interview\">Q</p>"
				+ "<p class=\"picCaption\">cap</p><p class=\"editorNote\">note</p><p class=\"introduction\">in</p>");
		// h1 gives its colour, a 1.5 relative size and bold.
		assertEquals(0xFF222222, top(s, "Title", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(1.5f, top(s, "Title", RelativeSizeSpan.class).getSizeChange(), 0f);
		assertEquals(Typeface.BOLD, top(s, "Title", StyleSpan.class).getStyle());
		// the class's colour over the tag's, and the inner tag's over both
		assertEquals(0xFF0066CC, top(s, "By", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(0xFF000000, top(s, "me", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(0xFFEEEEEE, top(s, "Q", BackgroundColorSpan.class).getBackgroundColor());
		assertEquals(Layout.Alignment.ALIGN_CENTER, top(s, "cap", AlignmentSpan.class).getAlignment());
		assertEquals(Typeface.ITALIC, top(s, "note", StyleSpan.class).getStyle());
		// padding [0, 0, 0, 2] in ems: a left margin of two characters
		assertEquals((int) (2 * CynerelReader.fontSize), top(s, "in", LeadingMarginSpan.class).getLeadingMargin(true));
		// A block element ends its text with a newline.
		assertTrue(s.toString().startsWith("Title\n"));
	}

	@Test
	public void imagesLinksWidgetsAndUnknownTags() {
		Spanned s = convert("<p>a<img src=\"http://images.newsreader.example/medias/x@543x362\"/>b</p>"
				+ "<cr link=\"42\">Other</cr><division></division><marquee>kept</marquee>"
				+ "<audio src=\"http://images.newsreader.example/medias/x.mp3\"></audio><li>继续阅读</li>");
		// U+FFFC is the object character an image occupies in the text.
		ImageSpan image = top(s, "\uFFFC", ImageSpan.class);
		assertTrue(image.getDrawable() instanceof BorderDrawable);
		// The "@543x362" suffix is wider than it is tall, and the drawable takes the landscape
		// image size.
		assertEquals(CynerelReader.landscapeImageWidth, image.getDrawable().getBounds().width());
		assertEquals(CynerelReader.landscapeImageHeight, image.getDrawable().getBounds().height());
		assertEquals("42", top(s, "Other", ContentSpan.class).getContentID());
		// The cr link's text is followed by a newline, the empty division adds nothing and the
		// marquee's text is kept.
		assertTrue(s.toString().contains("Other\nkept"));
		// the image, the audio player and the continue-reading view stand in the text; the link and
		// the two views take taps
		assertEquals(3, s.getSpans(0, s.length(), ReplacementSpan.class).length);
		assertEquals(3, s.getSpans(0, s.length(), ClickableSpan.class).length);
		// The li's text is replaced by its view, not kept in the output.
		assertFalse(s.toString().contains("继续阅读"));
	}

	@Test
	public void anImageDrawnWhileLoadingShowsThePhotoOnceItIsCached() throws Exception {
		String src = "http://images.newsreader.example/medias/late@543x362";
		Drawable image = top(convert("<p><img src=\"" + src + "\"/></p>"), "\uFFFC", ImageSpan.class).getDrawable();
		// A 600x400 canvas; the shadow bitmap's description records what was drawn onto it.
		Bitmap screen = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(screen));
		// With no cached photo yet, the placeholder is drawn.
		assertTrue(shadowOf(screen).getDescription().contains("placeholder_bg"));

		// the photo reaches the cache by another way than this drawable's own fetch
		File cached = ImageFileCache.checkFileExistence(src);
		cached.getParentFile().mkdirs();
		// A drawable from the project stands as the downloaded photo; the same drawable then draws
		// that file.
		Files.copy(Paths.get("src/main/res/drawable/bg_default.png"), cached.toPath());
		image.draw(new Canvas(screen));
		assertTrue(shadowOf(screen).getDescription().contains("file:" + cached.getPath()));
	}
}
