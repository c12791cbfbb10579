/*
 * Shows a grid of background images from the ImageList, with an extra first tile that stands for
 * picking a photo. Adapter positions are shifted by one against the list: position 0 is that tile
 * and position p shows image p - 1, which getItem and onBindViewHolder both rely on. Each
 * thumbnail is decoded from the assets on first bind and kept in an array for reuse, and taps go
 * to the listener with the holder's current position.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import model.ImageItem;
import model.ImageList;

/** A grid of background thumbnails after a first "choose a photo" tile. */
public class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** Told of a tapped tile's adapter position (0 is the photo tile). */
	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}

	private final Context context;
	private final ImageList images;
	/**
	 * Cached thumbnails indexed like the images, sized from the list's size at construction, each
	 * entry filled on its first bind.
	 */
	private final Bitmap[] thumbnails;
	/**
	 * Tile height and thumbnail edge in pixels: 80 dp, so 160 px at density 2.0.
	 */
	private final int size;
	private int highlightColor;
	private OnItemClickListener listener;

	public BackgroundAdapter(Context context, app.textimage.App app, ImageList images)
	{
		this.context = context;
		this.images = images;
		thumbnails = new Bitmap[images.size()];
		size = (int)(80 * context.getResources().getDisplayMetrics().density);
	}

	public ImageItem getItem(int position)
	{
		// Callers pass an adapter position of 1 or more: position 1 gives image 0.
		return images.get(position - 1);
	}

	public void setHighlightColor(int color)
	{
		highlightColor = color;
		// Only the photo tile shows the highlight colour, so only position 0 is rebound.
		notifyItemChanged(0);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getItemCount()
	{
		// One more than the images, for the photo tile.
		return images.size() + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		ImageView view = new ImageView(context);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
		// Padding of 1/40 of the tile: 4 px when size is 160.
		int pad = size / 40;
		view.setPadding(pad, pad, pad, pad);
		return new RecyclerView.ViewHolder(view) {};
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		ImageView view = (ImageView)holder.itemView;
		if (position == 0)
		{
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setBackgroundColor(highlightColor);
			view.setImageResource(common.R.drawable.ic_image);
		}
		else
		{
			int i = position - 1;
			if (thumbnails[i] == null)
				thumbnails[i] = ThumbnailUtils.extractThumbnail(helpers.ImageUtils.loadAssetBitmap(
					context.getAssets(), images.get(i).getFilename()), size, size);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Clears a highlight colour that a recycled view may still carry from the photo tile.
			view.setBackgroundColor(0);
			view.setImageBitmap(thumbnails[i]);
		}
		// The position is read at tap time, not bind time, so the reported index stays right after
		// items move.
		view.setOnClickListener(v ->
		{
			if (listener != null)
				listener.onItemClick(v, holder.getAdapterPosition());
		});
	}
}
