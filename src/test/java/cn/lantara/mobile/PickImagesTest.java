/*
 * Runs the image flow end to end. The FilePicker bridge starts ImagePickerActivity, and a content
 * provider under the "media" authority serves three rows. The test checks all three rows and
 * confirms, then the parcelled result goes back to MainActivity, which must load a javascript:
 * call to FilePickerChooseImgResult with a JSON array. Of a 2400-pixel-wide PNG, an 80-pixel PNG
 * and a text file, only the two images come back, each with an id, a content uri, a path and a
 * non-empty base64. Backing out of the picker must load nothing.
 */
package cn.lantara.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantara.mobile.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** FilePicker.chooseImg() through the picker to FilePickerChooseImgResult. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickImagesTest {
	/**
	 * Static because the provider is created by Robolectric, not by the test, and still has to
	 * read the paths that start writes.
	 */
	private static String[] paths = new String[3];
	private MainActivity activity;
	private Intent pick;
	private ActivityController<ImagePickerActivity> picker;

	/* the host's media store */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and order and returns columns _id and _data in the order
		 * the picker reads them; ids run 11, 12 and 13.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor images = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 0; i < paths.length; i++) {
				images.addRow(new Object[] { 11L + i, paths[i] });
			}
			return images;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static String file(String name, int width) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// A width above 0 writes a real PNG, 50 pixels high and filled red; a width of 0 writes
		// plain text, which cannot be decoded as an image.
		if (width > 0) {
			Bitmap bm = Bitmap.createBitmap(width, 50, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.RED);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} else {
			out.write("not an image".getBytes());
		}
		out.close();
		return f.getPath();
	}

	@Before
	public void start() throws Exception {
		// Files are rewritten before each test, and the provider serves them in this order.
		paths = new String[] { file("a.png", 2400), file("b.png", 80), file("c.txt", 0) };
		// The authority "media" is the one EXTERNAL_CONTENT_URI uses, so the picker's query
		// reaches this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		activity = Host.start();
		((JSCallFun) shadowOf(activity.webView).getJavascriptInterface("FilePicker")).chooseImg();
		// The picker is built from exactly the Intent MainActivity started, so its result can be
		// routed back to that request.
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
		picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup();
	}

	@Test
	public void pickedImagesReachThePage() {
		ListView list = (ListView) picker.get().findViewById(R.id.list_images);
		for (int i = 0; i < 3; i++) {
			list.setItemChecked(i, true); // the third is no image
		}
		picker.get().findViewById(R.id.button_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		// the result crosses processes as a parcel
		Parcel parcel = Parcel.obtain();
		// Writing the Intent into a Parcel and reading it back sends ImageData through its
		// Parcelable code instead of handing over the same objects.
		shadowOf(picker.get()).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent result = Intent.CREATOR.createFromParcel(parcel);
		// The extras hold ImageData, which needs the app's class loader to be unparcelled.
		result.setExtrasClassLoader(ImageData.class.getClassLoader());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);

		String js = shadowOf(activity.webView).getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:FilePickerChooseImgResult("));
		// 37 is the length of "javascript:FilePickerChooseImgResult(" and the last character is
		// the closing ")", which leaves the JSON array.
		JsonArray picked = JsonParser.parseString(js.substring(37, js.length() - 1)).getAsJsonArray();
		assertEquals(2, picked.size());
		for (int i = 0; i < 2; i++) {
			JsonObject image = picked.get(i).getAsJsonObject();
			// Entries follow list order, so ids 11 and 12 are the two PNGs; the uri is the media
			// store's image URI followed by the id.
			assertEquals(11 + i, image.get("id").getAsLong());
			assertEquals("content://media/external/images/media/" + (11 + i), image.get("uri").getAsString());
			assertEquals(paths[i], image.get("path").getAsString());
			assertFalse(image.get("base64").getAsString().isEmpty());
		}
	}

	@Test
	public void backBringsNoCallback() {
		picker.get().onBackPressed();
		// Back leaves RESULT_CANCELED with no data; handing that back must load nothing, so the
		// start page remains the last URL.
		shadowOf(activity).receiveResult(pick, shadowOf(picker.get()).getResultCode(), null);
		assertEquals("file:///android_asset/enterprise/index.html",
		    shadowOf(activity.webView).getLastLoadedUrl());
	}
}
