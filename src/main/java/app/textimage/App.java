/*
 * Application object that loads assets/config.json once at start-up and parses the same JSON into
 * both the app configuration and the stylesheet, which the rest of the app reads through the
 * getters. It also builds display titles for scripture references from the configured book
 * collections.
 */
package app.textimage;

import android.app.Application;

import java.util.Scanner;

import org.json.JSONObject;

import model.AppConfig;
import scripture.Book;
import scripture.BookCollection;
import scripture.Reference;
import styles.Stylesheet;

/** The application: holds the configuration read once from assets/config.json. */
public class App extends Application
{
	private AppConfig config;
	private Stylesheet stylesheet;

	@Override
	public void onCreate()
	{
		super.onCreate();
		try (Scanner scanner = new Scanner(getAssets().open("config.json"), "UTF-8"))
		{
			// The \A delimiter makes the whole stream one token; an empty file makes next() throw,
			// which ends in the IllegalStateException below.
			JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
			config = new AppConfig(json);
			stylesheet = new Stylesheet(json);
		}
		catch (Exception e)
		{
			// Rethrown so start-up stops rather than leaving config and stylesheet null for every
			// getter.
			throw new IllegalStateException("Cannot read config.json", e);
		}
	}

	public AppConfig getConfig() { return config; }
	public Stylesheet getStylesheet() { return stylesheet; }
	public String getFolderName() { return config.getFolderName(); }
	public BookCollection getBookCollection(String id) { return config.getBookCollection(id); }

	/** A title such as "John 3:16"; the book id for an unknown book; "" without a book. */
	public String getReferenceTitle(Reference reference)
	{
		if (reference == null || reference.getBookId() == null)
			return "";
		BookCollection collection = getBookCollection(reference.getCollectionId());
		Book book = collection != null ? collection.getBook(reference.getBookId()) : null;
		String title = book != null ? book.getName() : reference.getBookId();
		// A chapter of 0 or less adds no number, so a book-only reference gives just the name.
		if (reference.getChapterNumber() > 0)
			title += " " + reference.getChapterNumber();
		// Book JHN named John, chapter 3, verses "16" gives "John 3:16"; null verses stop at "John
		// 3".
		return reference.getVerses() != null ? title + ":" + reference.getVerses() : title;
	}
}
