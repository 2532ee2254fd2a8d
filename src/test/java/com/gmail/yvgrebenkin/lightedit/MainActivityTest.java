/*
 * Robolectric tests that drive MainActivity through intents, permission results and lifecycle
 * calls, then check the editor text, window title, modified flag, toasts, finishing state and
 * files left in external storage. Each test builds its activity with start and reaches the save
 * path by pausing and stopping the controller. Files written there are then inspected through
 * saved(). Toasts are read from ShadowToast, which records every toast shown during a test.
 */
package com.gmail.yvgrebenkin.lightedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** Starts the activity as Android does, then hands it the permission result. */
	private static ActivityController<MainActivity> start(String action, Uri uri, boolean granted) {
		if (granted) {
			// The grant happens before setup, so the activity already holds the permission while
			// it is created; when granted is false nothing is granted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		}
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, new Intent(action, uri)).setup();
		// The result is delivered by hand with request code 1, using 0 for PERMISSION_GRANTED and
		// -1 for PERMISSION_DENIED, matching the granted flag.
		controller.get().onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{granted ? 0 : -1});
		return controller;
	}

	private static Uri file(String text) throws Exception {
		// createTempFile picks a unique name on each call, so tests compare the title against
		// uri.getLastPathSegment() rather than a fixed name.
		File file = File.createTempFile("notes", ".txt");
		Files.writeString(file.toPath(), text);
		return Uri.fromFile(file);
	}

	private static EditText editor(MainActivity activity) {
		return activity.findViewById(R.id.editText);
	}

	private static File[] saved() {
		return Environment.getExternalStorageDirectory().listFiles();
	}

	@Test
	public void opensFileFromViewAndEdit() throws Exception {
		Uri uri = file("a\nb");
		MainActivity activity = start(Intent.ACTION_VIEW, uri, true).get();
		assertEquals("a\nb", editor(activity).getText().toString());
		// "a\nb" counts as 2 lines, and because the last line has no trailing newline the activity
		// also toasts about it.
		assertEquals(uri.getLastPathSegment() + " 2 lines", activity.getTitle());
		assertTrue(ShadowToast.showedToast("Incomplete last line"));
		// Clearing recorded toasts lets the next assertFalse see only what the second activity
		// showed for "a\n".
		ShadowToast.reset();
		uri = file("a\n");
		activity = start(Intent.ACTION_EDIT, uri, true).get();
		assertEquals(uri.getLastPathSegment() + " 1 line", activity.getTitle());
		assertFalse(ShadowToast.showedToast("Incomplete last line"));
	}

	@Test
	public void unreadableFileFinishes() {
		MainActivity activity = start(Intent.ACTION_VIEW, Uri.fromFile(new File("/no/such/file")), true).get();
		assertTrue(ShadowToast.showedToast("Cannot read from file"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionNeitherOpensNorSaves() throws Exception {
		ActivityController<MainActivity> controller = start(Intent.ACTION_VIEW, file("a\n"), false);
		assertEquals("No permission to use storage", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		editor(controller.get()).setText("b\n");
		controller.pause().stop();
		// Two toasts are expected: one from the denied permission result and one from the attempt
		// to save on stop.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("No permission to use storage", ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().length);
	}

	@Test
	public void otherIntentsLeaveEmptyUntitledEditor() {
		// A MAIN intent with no data and a VIEW intent with a content URI are both expected to
		// leave the editor empty and untitled.
		for (MainActivity activity : new MainActivity[]{start(Intent.ACTION_MAIN, null, true).get(),
				start(Intent.ACTION_VIEW, Uri.parse("content://notes/1"), true).get()}) {
			assertEquals("", editor(activity).getText().toString());
			assertNull(activity.getTitle());
			// The package-visible modified field is read directly; typing into an untitled editor
			// sets it without setting a title.
			assertFalse(activity.modified);
			editor(activity).setText("x");
			assertTrue(activity.modified);
			assertNull(activity.getTitle());
		}
	}

	@Test
	public void firstEditAfterLoadMarksChanged() throws Exception {
		MainActivity activity = start(Intent.ACTION_VIEW, file("a\n"), true).get();
		assertFalse(activity.modified);
		editor(activity).append("b");
		assertTrue(activity.modified);
		assertEquals("changed", activity.getTitle());
	}

	@Test
	public void stopSavesEditedTextToNewFile() throws Exception {
		ActivityController<MainActivity> controller = start(Intent.ACTION_MAIN, null, true);
		editor(controller.get()).setText("x\ny");
		controller.pause().stop();
		File[] files = saved();
		assertEquals(1, files.length);
		// The expected name is the save timestamp as yyyy-MM-dd_HH-mm-ss followed by .txt.
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
		assertEquals("x\ny", Files.readString(files[0].toPath()));
		assertTrue(ShadowToast.showedToast(files[0].getName() + " 2 lines"));
		assertTrue(ShadowToast.showedToast("Incomplete last line"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void stopWritesNothingForUneditedOrEmptyText() throws Exception {
		// The first activity is stopped with its loaded text untouched and the second with its
		// text cleared to empty; neither may write a file.
		start(Intent.ACTION_VIEW, file("a\n"), true).pause().stop();
		ActivityController<MainActivity> controller = start(Intent.ACTION_VIEW, file("a\n"), true);
		editor(controller.get()).setText("");
		controller.pause().stop();
		assertEquals(0, saved().length);
	}

	@Test
	public void stopRefusesExistingTarget() throws Exception {
		ActivityController<MainActivity> controller = start(Intent.ACTION_MAIN, null, true);
		editor(controller.get()).setText("new\n");
		long now = System.currentTimeMillis();
		// Files are pre-created for the timestamps of now, now+1000, …, now+4000 ms, so whichever
		// second the stop lands in, its target name already exists.
		for (long time = now; time < now + 5000; time += 1000) {
			File target = new File(Environment.getExternalStorageDirectory(),
					new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(time)) + ".txt");
			Files.writeString(target.toPath(), "old\n");
		}
		controller.pause().stop();
		assertTrue(ShadowToast.showedToast("Cannot write to file"));
		// Every file still holds "old\n", which shows that no existing target was overwritten.
		for (File file : saved()) {
			assertEquals("old\n", Files.readString(file.toPath()));
		}
	}
}
