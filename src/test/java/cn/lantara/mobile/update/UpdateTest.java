/*
 * Tests UpdateService against an update-check server built per test with a latest version and a
 * force flag. check starts the service and polls until a broadcast or an activity start appears. A
 * latest of 1 broadcasts VERSION_LATEST, 2 or 3 opens UpdateTipActivity, and 0 leads to nothing.
 * Accepting enqueues a download through the DownloadManager shadow, with UpdateProgressActivity
 * following it. Completion opens the installer only when the archive's signature matches the
 * installed app's. stopServer calls stop without a null check, so each test must call serve.
 */
package cn.lantara.mobile.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lantara.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import updateserver.UpdateCheckServer;

/** UpdateService against the stand-in update-check server; the app is version 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.HostDownloadManager.class)
public class UpdateTest {
	/**
	 * The URL the first download request must carry.
	 */
	private static final String APK = "http://mobile.appfiles.example/lantara-2.apk";
	private Application app = RuntimeEnvironment.getApplication();
	private UpdateCheckServer server;
	private UpdateService service;

	/* Robolectric's DownloadManager, with the sizes as ints and the file name and title a real one gives */
	@Implements(DownloadManager.class)
	public static class HostDownloadManager extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Wraps the shadow's cursor so the service reads values the way a device's
			// DownloadManager gives them.
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// Every int column except STATUS is read through getLong and narrowed, so a
					// size stored as a long, such as a total of 200, still reads as 200.
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS)
					    ? super.getInt(column) : (int) getLong(column);
				}

				@Override
				public String getString(int column) {
					// The filename and the title are both derived from COLUMN_LOCAL_URI: the
					// filename is its path and the title is its last segment.
					Uri local = Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
					if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
						return local.getPath();
					}
					return column == getColumnIndex(DownloadManager.COLUMN_TITLE)
					    ? local.getLastPathSegment() : super.getString(column);
				}
			};
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void serve(int latest, boolean force) throws Exception {
		// serve may be called more than once in a test, so the previous server is stopped before a
		// new one replaces it.
		if (server != null) {
			server.stop();
		}
		server = new UpdateCheckServer(latest, force);
	}

	/* starts the service as the host does and waits for the server's answer */
	private void check(boolean force) throws Exception {
		// Cleared so the loop below waits for this check's broadcast, not one left by an earlier
		// check.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, UpdateService.class).putExtra(UpdateService.KEY_FORCE, force);
		// startCommand takes flags 0 and startId 1.
		service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// Polls at most 40 times, 50 ms apart (about 2 seconds), and stops at the first broadcast
		// or started activity.
		for (int i = 0; i < 40 && shadowOf(app).getBroadcastIntents().isEmpty()
		    && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			// The looper is idled after each sleep so answers posted to the main thread get
			// handled.
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastBroadcast() {
		// The action of the most recent broadcast; this throws if nothing was broadcast.
		return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction();
	}

	private UpdateTipActivity tip() {
		// Consumes the next started activity, which must be the tip, and builds the tip from that
		// Intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateTipActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(UpdateTipActivity.class, started).setup().get();
	}

	@Test
	public void latestVersionTellsThePage() throws Exception {
		// MainActivity is built first so its WebView exists to receive the callback the broadcast
		// leads to.
		cn.lantara.mobile.MainActivity main = Robolectric.buildActivity(cn.lantara.mobile.MainActivity.class).setup().get();
		serve(1, true);
		check(true);
		assertEquals(UpdateService.ACTION_VERSION_LATEST, lastBroadcast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		idle();
		// The page callback must have been loaded with argument 1.
		assertEquals("javascript:checkUpdateCallBackFromAndroid(1)",
		    shadowOf((android.webkit.WebView) main.findViewById(100)).getLastLoadedUrl());
	}

	@Test
	public void olderVersionOpensTheTipForcedWithoutCancel() throws Exception {
		// Latest 2 against app version 1 with no force from the server: cancel stays visible.
		serve(2, false);
		check(false);
		UpdateTipActivity tip = tip();
		assertEquals(View.VISIBLE, tip.findViewById(R.id.button_cancel).getVisibility());
		// The server now forces the update while the check itself is unforced; cancel and ignore
		// are hidden and the forced message is shown.
		serve(2, true);
		check(false);
		tip = tip();
		assertEquals(View.GONE, tip.findViewById(R.id.button_cancel).getVisibility());
		assertEquals(View.GONE, tip.findViewById(R.id.checkBox_ignore).getVisibility());
		assertEquals(tip.getString(R.string.message_update_force),
		    ((TextView) tip.findViewById(R.id.text_update)).getText().toString());
	}

	@Test
	public void cancelIgnoresTheVersionOrClearsIt() throws Exception {
		serve(2, false);
		check(false);
		UpdateTipActivity tip = tip();
		// Ticking ignore before cancel stores the offered version, 2, under KEY_IGNORE in the
		// KEY_LANTARA preferences, and the service stops.
		tip.ignore.setChecked(true);
		tip.cancelButton.performClick();
		assertEquals(UpdateService.ACTION_UPDATE_CANCEL, lastBroadcast());
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(2, app.getSharedPreferences(UpdateService.KEY_LANTARA, Context.MODE_PRIVATE)
		    .getInt(UpdateService.KEY_IGNORE, 0));

		// ignored, unless the app forces the check
		check(false);
		// With 2 ignored and 2 still the latest, an unforced check broadcasts VERSION_LATEST.
		assertEquals(UpdateService.ACTION_VERSION_LATEST, lastBroadcast());
		check(true);
		// A forced check opens the tip despite the ignored version.
		tip();

		// A newer version, 3, is offered again, and cancelling without ignore resets the stored
		// value.
		serve(3, false);
		check(false);
		tip().cancelButton.performClick();
		idle();
		// The default -1 makes this fail if the key were removed rather than set to 0.
		assertEquals(0, app.getSharedPreferences(UpdateService.KEY_LANTARA, Context.MODE_PRIVATE)
		    .getInt(UpdateService.KEY_IGNORE, -1));
	}

	@Test
	public void otherErrorCodeOpensNothing() throws Exception {
		// With latest 0, the service neither broadcasts nor opens the tip, even when forced.
		serve(0, false);
		check(true);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/* the update is accepted, as the tip does */
	private void accept() {
		// Sent from the service's context; idling delivers it, so the download request exists
		// afterwards.
		service.sendBroadcast(new Intent(UpdateService.ACTION_UPDATE_START));
		idle();
	}

	private ShadowDownloadManager.ShadowRequest request(long id) {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Requests are looked up by id; in these tests the first enqueued download is 0 and the
		// next is 1.
		return shadowOf(shadowOf(dm).getRequest(id));
	}

	/* the host's DownloadManager reports a download's state */
	private void report(long id, ShadowDownloadManager.ShadowRequest request, int status) {
		request.setStatus(status);
		// The service is expected to watch this per-download URI and re-read the status and sizes
		// when it changes.
		app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
		idle();
	}

	/* the host completes a download whose archive has that signature */
	private void complete(long id, ShadowDownloadManager.ShadowRequest request, String signature) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(signature) };
		// The package manager then reports this archive info for the file at the download's
		// destination.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(request.getDestination().getPath(), archive);
		// The completion broadcast carries the download id, which the service must recognise as
		// its own.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
		    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void updateDownloadsWithProgressThenInstalls() throws Exception {
		serve(2, false);
		check(false);
		// a change the host reports before the download starts
		app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		// The change on the parent URI is delivered before any download exists, and the flow below
		// must still work after it.
		idle();
		tip().okButton.performClick();
		assertEquals(UpdateService.ACTION_UPDATE_START, lastBroadcast());
		idle();
		// The first enqueued download is id 0 and must fetch APK.
		ShadowDownloadManager.ShadowRequest request = request(0);
		assertEquals(APK, request.getUri().toString());
		Intent progress = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateProgressActivity.class.getName(), progress.getComponent().getClassName());
		UpdateProgressActivity dialog = Robolectric.buildActivity(UpdateProgressActivity.class, progress).setup().get();

		request.setTotalSize(200);
		request.setBytesSoFar(50);
		report(0, request, DownloadManager.STATUS_RUNNING);
		// Trace: 50 of 200 bytes is 25 percent, shown as "25%".
		assertEquals("25%", ((TextView) dialog.findViewById(R.id.text_progress)).getText().toString());
		report(0, request, DownloadManager.STATUS_SUCCESSFUL);
		// A successful status finishes the progress dialog.
		assertTrue(dialog.isFinishing());

		// a package signed like this app opens the installer
		PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// The installed app gets the same signature the archive will carry, so the two match.
		self.signatures = new Signature[] { new Signature("0a0b0c") };
		shadowOf(app.getPackageManager()).installPackage(self);
		complete(0, request, "0a0b0c");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer is opened with ACTION_VIEW on the downloaded file.
		assertEquals(request.getDestination(), install.getData());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedOrForeignDownloadsAreRemoved() throws Exception {
		serve(2, false);
		check(false);
		accept();
		ShadowDownloadManager.ShadowRequest request = request(0);
		request.setTotalSize(-1);
		// An unknown size of -1 with FAILED status must remove the request, leaving nothing
		// queued.
		report(0, request, DownloadManager.STATUS_FAILED);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(dm).getRequestCount());

		accept();
		// Cleared so any activity found afterwards comes from this completion.
		shadowOf(app).clearNextStartedActivities();
		// The second download, id 1, completes with an archive signed differently from the
		// installed app; it is removed and no installer starts.
		complete(1, request(1), "0d0e0f");
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
