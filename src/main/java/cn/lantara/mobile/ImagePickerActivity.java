/*
 * Lists every image row of the external media store as a multi-choice list of file paths. On
 * confirm, it returns the checked rows as an ArrayList of ImageData under EXTRA_TEXT with
 * RESULT_OK. onCreate fills the images field and the adapter's paths in the same loop, so list
 * position i and images index i name the same row; onClick relies on that to map checked positions
 * back to images.
 */
package cn.lantara.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lantara.mobile.R;

import java.util.ArrayList;

/**
 * 选择图片：列出媒体库的图片，勾选后确定返回 ArrayList<ImageData>
 */
public class ImagePickerActivity extends Activity implements View.OnClickListener {
	private ListView listView;
	private ArrayList<ImageData> images = new ArrayList<ImageData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick);

		ArrayList<String> paths = new ArrayList<String>();
		// The projection's order fixes the indexes read below: 0 is _ID and 1 is DATA.
		Cursor c = getContentResolver().query(
		    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
		    null, null, null);
		// A null cursor leaves both lists empty, so the screen shows nothing and confirming
		// returns an empty list.
		if (c != null) {
			while (c.moveToNext()) {
				images.add(new ImageData(c.getLong(0), c.getString(1)));
				paths.add(c.getString(1));
			}
			c.close();
		}
		listView = (ListView) findViewById(R.id.list_images);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
		    android.R.layout.simple_list_item_multiple_choice, paths));
		findViewById(R.id.button_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 返回勾选的图片
		ArrayList<ImageData> checked = new ArrayList<ImageData>();
		// The array is sparse: get(i) is false for any position never checked, so those rows are
		// skipped.
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		for (int i = 0; i < images.size(); i++) {
			if (positions.get(i)) {
				checked.add(images.get(i));
			}
		}
		Intent data = new Intent();
		// The receiver must read the same key, and it needs ImageData's class loader to unparcel
		// the list, as PickImagesTest sets.
		data.putParcelableArrayListExtra(Intent.EXTRA_TEXT, checked);
		setResult(RESULT_OK, data);
		finish();
	}
}
