/*
 * Shows a RecyclerView of font names, one plain TextView row per name, each set in the typeface
 * that FontManager returns for that name. The selected name and the text and highlight colours
 * live in fields; each setter stores its value and calls notifyDataSetChanged, so every row is
 * rebound with the new look. Tapping a row first selects it, which recolours the rows, and then
 * tells the optional listener.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Lists font names, each drawn in its own typeface; the selected one is highlighted. */
public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/** Told when a font row is tapped. */
	public interface OnFontSelectedListener
	{
		void onFontSelected(View view, String fontName);
	}

	private final Context context;
	private final app.textimage.App app;
	private final List<String> fontNames;
	private final helpers.FontManager fontManager = new helpers.FontManager();
	private String selectedFont;
	private int textColor;
	private int highlightColor;
	private OnFontSelectedListener listener;

	public FontListAdapter(RecyclerView list, Context context, app.textimage.App app, List<String> fontNames)
	{
		this.context = context;
		this.app = app;
		this.fontNames = fontNames;
	}

	public void setSelectedFont(String name)
	{
		selectedFont = name;
		notifyDataSetChanged();
	}

	public void setTextColor(int color)
	{
		textColor = color;
		notifyDataSetChanged();
	}

	public void setHighlightColor(int color)
	{
		highlightColor = color;
		notifyDataSetChanged();
	}

	public void setOnFontSelectedListener(OnFontSelectedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getItemCount()
	{
		// A null list shows no rows instead of failing.
		return fontNames == null ? 0 : fontNames.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Rows are built in code: 12 dp padding turned into pixels by the screen density, 20 sp
		// text and full width.
		TextView view = new TextView(context);
		int pad = (int)(12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setTextSize(20);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// ViewHolder is abstract, so an empty anonymous subclass wraps the row.
		return new RecyclerView.ViewHolder(view) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final String name = fontNames.get(position);
		TextView view = (TextView)holder.itemView;
		view.setText(name);
		view.setTypeface(fontManager.getFont(context, app, name).getTypeface());
		// Comparing with a null selection gives false, so no row is highlighted until a font is
		// chosen.
		view.setTextColor(name.equals(selectedFont) ? highlightColor : textColor);
		view.setOnClickListener(v ->
		{
			setSelectedFont(name);
			if (listener != null)
				listener.onFontSelected(v, name);
		});
	}
}
