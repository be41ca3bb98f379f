package cynerel.text;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The text view of an article block.
 */
public class TextView extends android.widget.TextView {

	/**
	 * Adds nothing to the platform TextView; both constructors pass straight through.
	 */
	public TextView(Context context) {
		super(context);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
