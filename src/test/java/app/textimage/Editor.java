package app.textimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts MainActivity with extras and reaches the editor's controls and rendered image. */
class Editor
{
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final TextOnImageFragment fragment;

	Editor(String text, String refText)
	{
		this("C01.JHN.3.16", text, refText);
	}

	Editor(String reference, String text, String refText)
	{
		Intent intent = new Intent().putExtra("reference", reference).putExtra("text", text).putExtra("ref-text", refText);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		fragment = (TextOnImageFragment)activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		idle();
	}

	static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	/** A copy of the image shown in the preview. */
	Bitmap image()
	{
		idle();
		ImageView view = get("imageView");
		return ((BitmapDrawable)view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	<T> T get(String name)
	{
		return field(fragment, name);
	}

	/** A private field of the fragment. */
	@SuppressWarnings("unchecked")
	static <T> T field(TextOnImageFragment fragment, String name)
	{
		try
		{
			Field field = TextOnImageFragment.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T)field.get(fragment);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls a private method of the fragment. */
	Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = TextOnImageFragment.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(fragment, args);
	}

	/** Touches the view at a fraction of its width and height. */
	void touch(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0);
		view.dispatchTouchEvent(event);
		idle();
	}

	/** The first view in the tree that matches. */
	static View find(View view, Predicate<View> match)
	{
		if (match.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = find(((ViewGroup)view).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	void tap(String adapter, int position)
	{
		Object items = get(adapter);
		View list = find(activity.getWindow().getDecorView(), view -> view instanceof RecyclerView && ((RecyclerView)view).getAdapter() == items);
		((RecyclerView)list).findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	/** Number of pixels that differ between two images in the rectangle given in fractions. */
	static int changed(Bitmap a, Bitmap b, float left, float top, float right, float bottom)
	{
		int count = 0;
		for (int y = (int)(top * a.getHeight()); y < bottom * a.getHeight(); y += 2)
			for (int x = (int)(left * a.getWidth()); x < right * a.getWidth(); x += 2)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					count++;
		return count;
	}
}
