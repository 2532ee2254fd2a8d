/*
 * Implements a one-screen text editor that loads a file passed by an edit or view intent into the
 * EditText. When the activity stops, it saves modified, non-empty text to a new date-named file in
 * external storage, then closes. The public fileLoaded and modified flags are shared with
 * ChangeWatcher, which marks edits; loading and saving both reset modified.
 */
package com.gmail.yvgrebenkin.lightedit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.ChangeWatcher;

public final class MainActivity
		extends Activity {
	private EditText editor;
	/**
	 * Set only after a successful load, so edits before then never retitle the activity.
	 */
	public boolean fileLoaded;
	/**
	 * Set by ChangeWatcher on every text change; onStop saves only while it is true.
	 */
	public boolean modified;

	/**
	 * Rechecks the permission because onRequestPermissionsResult calls this whether or not the
	 * user granted it.
	 */
	private void loadIntentFile() {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED)) {
			if ((getIntent().getAction().compareTo(Intent.ACTION_EDIT) == 0) ||
					(getIntent().getAction().compareTo(Intent.ACTION_VIEW) == 0)) {
				// Only file: URIs are read, by their path; other schemes or actions leave the
				// title empty.
				if (getIntent().getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) {
					String fileName = getIntent().getData().getPath();
					StringBuilder builder = new StringBuilder();
					boolean incompleteLastLine = false;
					boolean success = true;
					FileReader reader;
					try {
						char[] chars = new char[1024];
						reader = new FileReader(fileName);
						try {
							// Reads in 1024-char chunks until read returns -1 at end of file.
							int i = reader.read(chars, 0, 1024);
							while (i > 0) {
								builder.append(chars, 0, i);
								i = reader.read(chars, 0, 1024);
							}
							// Marks text not ending in a newline, e.g. "a\nb".
							incompleteLastLine = (builder.length() > 0) &&
									(builder.charAt(builder.length() - 1) != '\n');
						} finally {
							reader.close();
						}
					} catch(IOException e) {
						success = false;
						Toast.makeText(this, getString(R.string.cannot_read_from_file),
								Toast.LENGTH_SHORT).show();
					}
					// A second pass counts line terminators, so "a\nb\n" gives 2 and "a\nb" gives
					// 1.
					long lines = 0;
					if (success) { try {
						LineNumberReader lineNumberReader = new LineNumberReader(new
								FileReader(fileName));
						try {
							lineNumberReader.skip(Long.MAX_VALUE);
							lines = lineNumberReader.getLineNumber();
						} finally {
							lineNumberReader.close();
						}
					} catch(IOException e) {
						success = false;
						Toast.makeText(this, getString(R.string.cannot_read_from_file),
								Toast.LENGTH_SHORT).show();
					} }
					if (success) {
						// setText fires ChangeWatcher, which sets modified, so modified is reset
						// afterwards. fileLoaded is still false at this point, so the title is not
						// marked changed.
						editor.setText(builder);
						modified = false;
						fileLoaded = true;
						setTitle(getIntent().getData().getLastPathSegment() + " " + lines + " " +
								getString((lines == 1) ? R.string.line : R.string.lines));
						if (incompleteLastLine) {
							Toast.makeText(this, getString(R.string.incomplete_last_line),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// Any read failure closes the activity instead of showing partial text.
						finish();
					}
				} else {
					setTitle(null);
				}
			} else {
				setTitle(null);
			}
		} else {
			Toast.makeText(this, getString(R.string.no_permission),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		modified = false;
		fileLoaded = false;
		editor = findViewById(R.id.editText);
		editor.addTextChangedListener(new ChangeWatcher(this));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Loading waits for the result; request code 1 is matched in
			// onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			loadIntentFile();
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			loadIntentFile();
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();
		// Empty or unedited text is not saved, but the activity still finishes below.
		if ((editor.length() > 0) && modified) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED)) {
				// The name is the current time in the resource date format plus the extension, in
				// the external storage root.
				String fileName = new SimpleDateFormat(getString(R.string.date_format)).format(new Date()) +
						getString(R.string.extension);
				String fullFileName = Environment.getExternalStorageDirectory() + "/" + fileName;
				boolean incompleteLastLine = false;
				boolean success = true;
				// An existing file of that name is never overwritten; the save fails instead.
				if ((new File(fullFileName)).exists()) {
					success = false;
					Toast.makeText(this, getString(R.string.cannot_write_to_file), Toast.LENGTH_SHORT).show();
				}
				if (success) try {
					FileWriter writer = new FileWriter(fullFileName, true);
					try {
						String text = editor.getText().toString();
						// The length is at least 1 here because of the non-empty check above.
						incompleteLastLine = (text.charAt(text.length() - 1) != '\n');
						writer.write(text);
					} finally {
						writer.close();
					}
				} catch(IOException e) {
					success = false;
					Toast.makeText(this, getString(R.string.cannot_write_to_file),
							Toast.LENGTH_SHORT).show();
				}
				long lines = 0;
				if (success) { try {
					LineNumberReader lineNumberReader = new LineNumberReader(new
							FileReader(fullFileName));
					try {
						lineNumberReader.skip(Long.MAX_VALUE);
						lines = lineNumberReader.getLineNumber();
					} finally {
						lineNumberReader.close();
					}
				} catch(IOException e) {
					success = false;
					Toast.makeText(this, getString(R.string.cannot_read_from_file),
							Toast.LENGTH_SHORT).show();
				} }
				if (success) {
					// Clearing the text fires ChangeWatcher, so modified is reset afterwards to
					// keep a later stop from saving again.
					editor.setText("");
					modified = false;
					Toast.makeText(this, fileName + " " + lines + " " +
							getString((lines == 1) ? R.string.line : R.string.lines),
							Toast.LENGTH_SHORT).show();
					if (incompleteLastLine) {
						Toast.makeText(this, getString(R.string.incomplete_last_line),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.no_permission),
						Toast.LENGTH_SHORT).show();
			}
		}
		// Every stop closes the activity, whether or not anything was saved.
		finish();
	}
}
