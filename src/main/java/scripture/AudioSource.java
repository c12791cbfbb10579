package scripture;

import org.json.JSONObject;

/** Where chapter audio is downloaded from; files are at url + "/" + filename. */
public class AudioSource
{
	private final JSONObject json;

	public AudioSource(JSONObject json) { this.json = json; }
	public String getId() { return json.optString("id"); }
	public String getUrl() { return json.optString("url"); }
	public String getUser() { return json.optString("user"); }
	public String getPassword() { return json.optString("password"); }
	public boolean isDownloadAllowed() { return json.optBoolean("download-allowed"); }
}
