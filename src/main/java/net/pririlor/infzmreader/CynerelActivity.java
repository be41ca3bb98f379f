package net.pririlor.infzmreader;

import android.support.v4.app.FragmentActivity;

import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.CynerelDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the screens that use the article database: the shared helper is taken on first use and
 * released when the screen is destroyed.
 */
public class CynerelActivity extends FragmentActivity {

	private CynerelDatabaseHelper mHelper = null;

	public CynerelDatabaseHelper getHelper() {
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(this, CynerelDatabaseHelper.class);
		}
		return mHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContentHelper.closeDB(mHelper);
		// Cleared after closeDB so a later getHelper call takes the helper again instead of
		// returning the one just passed to closeDB.
		mHelper = null;
	}
}
