package ui;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Goes back: pops the fragment back stack, or finishes the activity when it is empty. */
public class Navigation
{
	private final FragmentActivity activity;

	public Navigation(FragmentActivity activity)
	{
		this.activity = activity;
	}

	public void goBack()
	{
		FragmentManager manager = activity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0)
			manager.popBackStack();
		else
			activity.finish();
	}
}
