/*
 * Plain value for one returned image. It has no getters, so Gson reads the private fields by name,
 * and renaming a field changes its JSON key.
 */
package cn.lantara.mobile;

/**
 * 返回给页面的图片 (Gson 转为 JSON)
 */
public class ImagePath {
	private long id;
	private String uri;
	private String path;
	private String base64;

	public ImagePath(long id, String uri, String path, String base64) {
		this.id = id;
		this.uri = uri;
		this.path = path;
		this.base64 = base64;
	}
}
