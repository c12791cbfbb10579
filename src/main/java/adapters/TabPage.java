package adapters;

import android.view.View;

/** A tab's page view and its icon. */
public class TabPage
{
	private final View view;
	private int icon;

	public TabPage(View view)
	{
		this.view = view;
	}

	public View getView()
	{
		return view;
	}

	public int getIcon()
	{
		return icon;
	}

	public void setIcon(int icon)
	{
		this.icon = icon;
	}
}
