package scripture;

import org.json.JSONObject;

/** The audio file of a chapter and the id of its audio source. */
public class ChapterAudio
{
	private final JSONObject json;

	ChapterAudio(JSONObject json) { this.json = json; }
	public String getFilename() { return json.optString("file"); }
	public String getSourceId() { return json.optString("source"); }
}
