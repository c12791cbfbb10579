package model;

import java.util.HashMap;

/** Named image lists. */
public class ImageSets extends HashMap<String, ImageList>
{
	/** The named list, or an empty one when there is no such set. */
	public ImageList getImages(String name)
	{
		ImageList list = get(name);
		return list != null ? list : new ImageList();
	}
}
