package cynerel.text;

import android.text.Spanned;

import com.cynerel.util.EngineHelper;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;

/**
 * Article HTML to styled text, with styles, images and widgets from the EngineHelper.
 */
public class Html {

	/**
	 * One schema is shared by every parse.
	 */
	private static final HTMLSchema SCHEMA = new HTMLSchema();

	public static Spanned fromHtml(String source, android.text.Html.TagHandler tagHandler,
			EngineHelper helper) {
		// A new parser for each call; only the schema is shared.
		Parser parser = new Parser();
		try {
			parser.setProperty(Parser.schemaProperty, SCHEMA);
		} catch (Exception e) {
			// A failed parser setup is rethrown unchecked.
			throw new RuntimeException(e);
		}
		return new CynerelHtmlToSpannedConverter(source, helper, parser).convert();
	}
}
