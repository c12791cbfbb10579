/*
 * Wraps the parsed configuration JSON. The constructor builds the properties, audio source, image
 * sets and font list once; the other getters read the JSON on each call. The fonts built here are
 * handed to each BookCollection so that the font names of books resolve against them.
 */
package model;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import helpers.FontInfo;
import scripture.AudioSource;
import scripture.BookCollection;
import styles.FontSet;

/** The app's configuration, read from assets/config.json. */
public class AppConfig
{
	private final JSONObject json;
	private final PropertyList properties;
	private final ImageSets imageSets = new ImageSets();
	private final FontSet fonts = new FontSet();
	private final AudioSource audioSource;

	public AppConfig(JSONObject json)
	{
		this.json = json;
		// A missing "properties" object gives an empty list.
		properties = PropertyList.of(json.optJSONObject("properties"));
		audioSource = new AudioSource(json.optJSONObject("audio-source"));
		JSONObject sets = json.optJSONObject("image-sets");
		// Each key names an array of file names, so "nature": ["a.jpg", "b.jpg"] becomes a
		// two-item ImageList stored under "nature".
		for (Iterator<String> names = sets.keys(); names.hasNext(); )
		{
			String name = names.next();
			JSONArray files = sets.optJSONArray(name);
			ImageList images = new ImageList();
			for (int i = 0; i < files.length(); i++)
				images.add(new ImageItem(files.optString(i)));
			imageSets.put(name, images);
		}
		JSONArray list = json.optJSONArray("fonts");
		// JSON order is kept, and FontSet treats the first font as the default.
		for (int i = 0; i < list.length(); i++)
			fonts.add(new FontInfo(list.optJSONObject(i).optString("name"), list.optJSONObject(i).optString("file")));
	}

	public ImageSets getImageSets() { return imageSets; }
	public FontSet getFonts() { return fonts; }
	public PropertyList getProperties() { return properties; }
	public AudioSource getAudioSource() { return audioSource; }
	public String getFolderName() { return json.optString("folder"); }
	/** Download timeout in seconds. */
	public int getDownloadTimeout() { return json.optInt("download-timeout", 30); }
	public String getStartReference() { return getStart("reference"); }
	public String getStartText() { return getStart("text"); }
	public String getStartRefText() { return getStart("ref-text"); }

	private String getStart(String key)
	{
		// A missing key gives "".
		return json.optJSONObject("start").optString(key);
	}

	/** A property of a style in "styles", or null. */
	public String getStylePropertyValue(String style, String property)
	{
		JSONObject values = json.optJSONObject("styles").optJSONObject(style);
		// The null fallback makes a missing property null rather than "".
		return values != null ? values.optString(property, null) : null;
	}

	/** A colour property of a style, or null. */
	public String getStyleColorValue(String style, String property)
	{
		return getStylePropertyValue(style, property);
	}

	/** The collection with that id, or null. */
	public BookCollection getBookCollection(String id)
	{
		// Builds a new BookCollection for each entry on every call until an id matches, so the
		// first of any duplicate ids wins and nothing is cached.
		JSONArray list = json.optJSONArray("book-collections");
		for (int i = 0; i < list.length(); i++)
		{
			BookCollection collection = new BookCollection(list.optJSONObject(i), fonts);
			if (collection.getId().equals(id))
				return collection;
		}
		return null;
	}
}
