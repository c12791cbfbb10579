package scripture;

import org.json.JSONArray;
import org.json.JSONObject;

/** A book of a collection: id, name, font, font names and chapters. */
public class Book
{
	final JSONObject json;

	Book(JSONObject json) { this.json = json; }
	public String getId() { return json.optString("id"); }
	public String getName() { return json.optString("name", getId()); }

	/** The chapter of that number; one without audio when the book doesn't list it. */
	public Chapter getChapter(int number)
	{
		JSONArray chapters = json.optJSONArray("chapters");
		for (int i = 0; chapters != null && i < chapters.length(); i++)
		{
			Chapter chapter = new Chapter(chapters.optJSONObject(i));
			if (chapter.getNumber() == number)
				return chapter;
		}
		return new Chapter(new JSONObject(java.util.Collections.singletonMap("number", number)));
	}
}
