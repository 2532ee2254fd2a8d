/*
 * Tracks edits in MainActivity's editor: each text change sets the activity's modified flag, and
 * the first change after a file load retitles it.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.gmail.yvgrebenkin.lightedit.MainActivity;
import com.gmail.yvgrebenkin.lightedit.R;

public final class ChangeWatcher
		implements TextWatcher {
	private MainActivity activity;

	@Override
	public final void afterTextChanged(Editable s) {}
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public ChangeWatcher(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Testing modified first means the title changes once per unmodified state.
		if (activity.fileLoaded && !activity.modified) {
			activity.setTitle(R.string.changed);
		}
		activity.modified = true;
	}
}
