/*
 * Holds, unchanged after construction, a chapter audio file name together with its collection,
 * book and audio source id.
 */
package media;

import scripture.Book;
import scripture.BookCollection;

/** A chapter's audio file in a book. */
public class AudioClip
{
	private final BookCollection collection;
	private final Book book;
	private final String filename;
	private final String sourceId;

	public AudioClip(BookCollection collection, Book book, String filename, String sourceId)
	{
		this.collection = collection;
		this.book = book;
		this.filename = filename;
		this.sourceId = sourceId;
	}

	public BookCollection getCollection()
	{
		return collection;
	}

	public Book getBook()
	{
		return book;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getSourceId()
	{
		return sourceId;
	}
}
