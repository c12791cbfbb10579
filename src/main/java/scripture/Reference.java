package scripture;

import util.StringUtils;

/** A reference such as "C01.JHN.3.16": collection, book, chapter and verses ("16" or "16-17"). */
public class Reference
{
	private final String collectionId, bookId, verses;
	private final int chapterNumber;

	/** Parses the text; null or empty gives null ids and chapter 0. */
	public Reference(String text)
	{
		String[] parts = StringUtils.isEmpty(text) ? new String[0] : text.split("\\.");
		collectionId = parts.length > 0 ? parts[0] : null;
		bookId = parts.length > 1 ? parts[1] : null;
		chapterNumber = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		verses = parts.length > 3 ? parts[3] : null;
	}

	public String getCollectionId() { return collectionId; }
	public String getBookId() { return bookId; }
	public int getChapterNumber() { return chapterNumber; }
	public String getVerses() { return verses; }

	/** The reference as parsed, such as "C01.JHN.3.16"; "" without a collection. */
	public String toReferenceString()
	{
		if (collectionId == null)
			return "";
		String text = bookId == null ? collectionId : collectionId + "." + bookId;
		if (chapterNumber > 0)
			text += "." + chapterNumber;
		return verses == null ? text : text + "." + verses;
	}
}
