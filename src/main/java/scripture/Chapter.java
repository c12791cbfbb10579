package scripture;

import org.json.JSONObject;

/** A chapter of a book, with its audio if any. */
public class Chapter
{
	private final JSONObject json;

	Chapter(JSONObject json) { this.json = json; }
	public int getNumber() { return json.optInt("number"); }

	/** The chapter's audio, or null. */
	public ChapterAudio getAudio()
	{
		JSONObject audio = json.optJSONObject("audio");
		return audio != null ? new ChapterAudio(audio) : null;
	}
}
