/*
 * Holds one picked image, its media-store id and file path, so it can travel inside an Intent as a
 * Parcelable.
 */
package cn.lantara.mobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的图片：媒体库 id 和文件路径
 */
public class ImageData implements Parcelable {
	private long id;
	private String path;

	public ImageData(long id, String path) {
		this.id = id;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id is written first and then the path, and createFromParcel reads them back in that
		// same order, so the two must change together.
		dest.writeLong(id);
		dest.writeString(path);
	}

	public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
		@Override
		public ImageData createFromParcel(Parcel in) {
			return new ImageData(in.readLong(), in.readString());
		}

		@Override
		public ImageData[] newArray(int size) {
			return new ImageData[size];
		}
	};
}
