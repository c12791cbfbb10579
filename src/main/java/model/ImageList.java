package model;

import java.util.ArrayList;

/** A list of images. */
public class ImageList extends ArrayList<ImageItem>
{
}
