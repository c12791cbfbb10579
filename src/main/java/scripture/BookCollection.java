package scripture;

import org.json.JSONArray;
import org.json.JSONObject;

import helpers.FontInfo;
import model.PropertyList;
import styles.FontSet;

/** A collection of books with its font and features. */
public class BookCollection
{
	private final JSONObject json;
	private final PropertyList features;
	private final FontSet allFonts;

	public BookCollection(JSONObject json, FontSet allFonts)
	{
		this.json = json;
		this.allFonts = allFonts;
		features = PropertyList.of(json.optJSONObject("features"));
	}

	public String getId() { return json.optString("id"); }
	public PropertyList getFeatures() { return features; }

	/** The book with that id, or null. */
	public Book getBook(String id)
	{
		JSONArray books = json.optJSONArray("books");
		for (int i = 0; books != null && i < books.length(); i++)
		{
			Book book = new Book(books.optJSONObject(i));
			if (book.getId().equals(id))
				return book;
		}
		return null;
	}

	/** The fonts the book names, or all fonts when it names none. */
	public FontSet getFonts(Book book)
	{
		JSONArray names = book != null ? book.json.optJSONArray("fonts") : null;
		if (names == null || names.length() == 0)
			return allFonts;
		FontSet fonts = new FontSet();
		for (int i = 0; i < names.length(); i++)
		{
			FontInfo font = allFonts.getFont(names.optString(i));
			if (font != null)
				fonts.add(font);
		}
		return fonts;
	}

	/** The book's font, else the collection's. */
	public String getFontName(Book book)
	{
		String font = book != null ? book.json.optString("font") : "";
		return font.isEmpty() ? json.optString("font") : font;
	}
}
