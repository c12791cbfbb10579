/*
 * Builds an editor screen that draws an overlay text, and optionally a reference, over a
 * background bitmap, then saves or shares the result as a JPEG or as a video with chapter audio.
 * onCreateView reads the arguments, builds a fresh TextOnImageSettings from the configuration and
 * the project font, and creates tabbed controls. Every control listener changes that one shared
 * settings object and then calls renderPreview. renderPreview loads the background lazily and,
 * when contrast changes, runs it through a Glide transformation; renderBitmap then applies colour
 * effects, draws the watermark and text into renderedBitmap, and posts the result to the
 * ImageView. cachedSettings holds the settings of the last finished render, so effect bitmaps are
 * rebuilt only when their inputs change. Video export checks permissions and makes sure the
 * chapter audio is present, downloading it if needed, before building an audio track and then the
 * video.
 */
package app.textimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import model.SizeUnit;
import model.TextPlacement;
import model.ImageSource;
import model.ProgressStyle;
import model.ImageItem;
import model.TextEffect;
import model.ImageList;
import model.TextAlignment;
import model.TextOnImageSettings;

import org.sil.app.android.common.components.CustomViewPager;

/**
 * Text-on-image editor. The user picks a background image, adjusts the font,
 * size, position, color and effects of the text, and can then save the result
 * as an image or a video, or share one of those.
 */
public class TextOnImageFragment extends BaseFragment
{
	// Host callbacks
	public interface TextSelectionListener
	{
		/**
		 * Edit the current text or reference on the user's request.
		 *
		 * @param project	The book collection of the reference
		 * @param book	The book of the reference
		 * @param text		Text on image to be edited
		 * @param reference Reference text to be edited
		 */
		void onTextEditRequested(scripture.BookCollection project, scripture.Book book, String text, String reference);

		/**
		 * Called with the file name of the image chosen in the photo picker.
		 *
		 * @param path	the path of the chosen image
		 */
		void onImageSaved(String path);
	}
	/**
	 * Assigned in onAttach from the host activity. editTextOnImage and onMediaPicked call it
	 * without a null check, so they depend on the fragment being attached to an Activity.
	 */
	private TextSelectionListener listener = null;

	/** Book collection of the reference. */
	private scripture.BookCollection project;
	/** Book of the reference. */
	private scripture.Book book;
	/** Reference of the text. */
	private scripture.Reference reference;
	/** Text to render over this image. */
	private String overlayText;
	/** Reference text to render */
	private String referenceText;

	// Export modes
	private static final int SAVE = 1;
	/**
	 * SAVE and SHARE are the mode values passed to exportImage and exportVideo. The mode picks the
	 * permission code, the dialog title, and whether the result is handed to a share sheet or to
	 * the host.
	 */
	private static final int SHARE = 2;

	/** Mode of the video export in progress. */
	private int exportMode;

	/** Bitmap holding the rendered frame. */
	private Bitmap renderedBitmap;
	/** Background image as loaded. */
	private Bitmap sourceBitmap;
	/** Background image after the Glide transformation. */
	private Bitmap scaledBitmap;
	/** Background image with the color effects applied. */
	private Bitmap effectBitmap;
	/** Watermark bitmap. */
	private Bitmap watermarkBitmap;

	/**
	 * Created only when the configuration defines more than one font, which is when the font tab
	 * exists; refreshUi checks it for null.
	 */
	private widgets.FontListAdapter fontListAdapter;
	/**
	 * The current screen of the host activity must implement ui.TextOnImageHost; the cast throws
	 * ClassCastException otherwise. Used to report saved images and videos.
	 */
	private ui.TextOnImageHost getTextOnImageHost() { return (ui.TextOnImageHost)getHostActivity().getCurrentScreen(); }
	/** Root view of the fragment. */
	private View rootView;
	/** ImageView to render the image on screen. */
	private ImageView imageView;
	/** Font used to draw the text. */
	private helpers.FontInfo font;
	/** Height of rendered text (current frame, or previous if we're re-rendering). */
	private int textHeight;
	/** Current text and image settings. */
	private TextOnImageSettings settings;
	/** Settings used for the last rendering. */
	private TextOnImageSettings cachedSettings;
	/** Gesture detectors. */
	private GestureDetectorCompat gestureDetector;
	/**
	 * Both detectors are fed every touch on the image view by the listener set up in onCreateView.
	 */
	private ScaleGestureDetector scaleDetector;
	/** Whether the text size still has to be fitted to the image. */
	private boolean needsLayout = true;
	/** Largest text size on the size slider. */
	private float maxTextSize = 13;
	/** Background image adapter. */
	private adapters.BackgroundAdapter backgroundAdapter;
	/** Hue selected in the color picker. */
	private int hue = 0;
	/** Whether we're processing a scale gesture. */
	private boolean scaling = false;
	/** Saturation last picked in the shade picker. */
	private float saturation = 0;

	/**
	 * Holds the last task started by startAudioDownload.
	 */
	private AudioDownloadTask audioDownloadTask;

	/** Hue gradient bitmap for rendering the hue gradient just once. */
	private Bitmap hueGradientBitmap;
	/** View to show the hue gradient. */
	private ImageView hueView;
	/**
	 * Created at the width of the first hue-bar draw and then redrawn in place on every hue
	 * change.
	 */
	private Bitmap hueBarBitmap;

	/** Saturation/value field for the current hue. */
	private Bitmap shadeSourceBitmap;
	/** View to show the shade picker. */
	private ImageView shadeView;
	/**
	 * Target bitmap for the shade picker; drawShadePicker recycles and recreates it when the view
	 * size differs from the bitmap size.
	 */
	private Bitmap shadeBitmap;
	/** Whether a rendering is in progress. */
	private boolean renderPending = false;

	/** Text size controls. */
	private widgets.SliderView sizeSlider;
	/**
	 * These sliders, like the toggle buttons below, stay null until their tab page is built.
	 * spacingSlider also stays null when line spacing is unsupported, so the update methods check
	 * each one for null.
	 */
	private widgets.SliderView spacingSlider;
	private widgets.SliderView offsetSlider;
	private widgets.SliderView widthSlider;
	private widgets.SliderView opacitySlider;
	/** Font style controls. */
	private ImageButton boldButton;
	private ImageButton italicButton;
	/** Alignment controls. */
	private ImageButton alignLeftButton;
	private ImageButton alignCenterButton;
	private ImageButton alignRightButton;
	private ImageButton noEffectButton;
	private ImageButton shadowButton;
	private ImageButton glowButton;
	private ImageButton strikethroughButton;
	private ImageButton underlineButton;
	/** Image effect controls. */
	private widgets.SliderView hueSlider;
	private widgets.SliderView saturationSlider;
	private widgets.SliderView brightnessSlider;
	private widgets.SliderView contrastSlider;
	private widgets.SliderView effectSizeSlider;
	private widgets.SliderView referenceSizeSlider;

	/** Gallery picker */
	private ActivityResultLauncher pickMediaLauncher;

	/**
	 * saveImage, shareImage, saveVideo and shareVideo are thin entry points reached from
	 * onToolbarAction; each one forwards a mode to the shared export method.
	 */
	public void saveImage()
	{
		exportImage(SAVE);
	}

	public void shareImage()
	{
		exportImage(SHARE);
	}

	public void saveVideo()
	{
		exportVideo(SAVE);
	}

	public void shareVideo()
	{
		exportVideo(SHARE);
	}

	/**
	 * Horizontal inset in pixels used both when drawing the hue bar and in hueAtX, so the touch
	 * position and the drawn gradient line up.
	 */
	private int getPadding()
	{
		return dpToPx(16);
	}

	/**
	 * Lower end of the size slider, in the same percent units that onSliderMoved passes to
	 * setTextSize with SizeUnit.PERCENT.
	 */
	private float getMinTextSize()
	{
		return 3;
	}

	/**
	 * Returns maxTextSize, which starts at 13 and is replaced by the fitting pass in renderBitmap
	 * on the first render of a text.
	 */
	private float getMaxTextSize()
	{
		return maxTextSize;
	}


	/**
	 * Maps slider progress 0..100 linearly onto [min, max]. For example, progress 25 on the hue
	 * range -100..100 gives -100 + 25 * 200 / 100 = -50.
	 */
	private float valueFromPercent(final int progress, final float min, final float max)
	{
		return min + (progress * (max - min) / 100);
	}

	/**
	 * The cast truncates toward zero. On the offset range -20..100, progress 10 gives -8.0, so -8,
	 * and progress 1 gives -18.8, so -18.
	 */
	private int intValueFromPercent(final int progress, float min, float max)
	{
		return (int)valueFromPercent(progress, min, max);
	}

	/** Moves slider to the value represented in percent on the scale. */
	private void setSliderProgress(final widgets.SliderView slider, final float value, final float min, final float max)
	{
		// Inverse of valueFromPercent, truncated to an int. A text width of 55 on the 20..100
		// range gives 100 * 35 / 80 = 43.75, so progress 43. A value outside [min, max] yields a
		// percentage outside 0..100 and is passed on unchanged.
		int percent = (int)(100 * (value - min) / (max - min));
		slider.setProgress(percent);
	}

	/**
	 * The four conversions below measure against renderedBitmap, so they need a rendered frame. On
	 * a 1080-pixel-wide frame, 54 pixels are 5400 / 1080 = 5 percent.
	 */
	public float pixelsToPercentX(int pixels)
	{
		return (float)(pixels * 100.0 / renderedBitmap.getWidth());
	}

	public float pixelsToPercentY(int pixels)
	{
		return (float)(pixels * 100.0 / renderedBitmap.getHeight());
	}

	/**
	 * Truncates the result: 3 percent of a 1080-pixel height is 32.4, so 32 pixels.
	 */
	public int percentToPixelsY(float percent)
	{
		return (int)(percent * renderedBitmap.getHeight() / 100);
	}

	private int percentToPixelsX(float percent)
	{
		return (int)(percent * renderedBitmap.getWidth() / 100);
	}

	/** Applies the requested text width, keeping the text's alignment. */
	private void applyTextWidth(float width)
	{
		// Caps the width so the text does not pass the right edge or 97 percent: with left at 10
		// and a request for 95, the width becomes min(95, 90, 97) = 90. The cap uses the left
		// position from before the alignment shift below.
		TextOnImageSettings settings = getSettings();

		// Keep the text inside the image.
		float maxWidth = Math.min(width, Math.min(100 - settings.getTextLeft(), 97));
		float difference = maxWidth - settings.getTextWidth();
		settings.setTextWidth(maxWidth);

		// Shifts the left edge so the aligned edge stays put. Centred text moves by half the
		// change: at left 30, width 40 becoming 50 moves left to 25. Right-aligned text moves by
		// the full change. Both are clamped at 0, and left-aligned text keeps its left edge.
		switch (settings.getAlignment())
		{
		case CENTER:
			settings.setTextLeft(Math.max(settings.getTextLeft() - (difference / 2), 0));
			break;
		case RIGHT:
			settings.setTextLeft(Math.max(settings.getTextLeft() - difference, 0));
			break;
		default:
			break;
		}
	}

	/** Moves the text width slider to the current width. */
	private void updateWidthSlider()
	{
		if (widthSlider != null)
		{
			// Uses the same 20..100 range that onSliderMoved applies when the width slider moves.
			setSliderProgress(widthSlider, getSettings().getTextWidth(), 20f, 100f);
		}
	}

	/** Gets the project reference title, without setting up a share dialog */
	private String getReferenceTitle()
	{
		return getApp().getReferenceTitle(reference);
	}

	@Override
	protected void startAudioDownload(util.DownloadItem item, String localPath, final requests.AudioDownloadRequest request)
	{
		// Keeps the task in audioDownloadTask and starts it with the URL and the local target path
		// as its two arguments.
		audioDownloadTask = new AudioDownloadTask(item, request);
		audioDownloadTask.execute(new String[] { item.getUrl(), localPath });
	}

	/**
	 * Sets the downloader up with a 512 buffer size, the timeout from the configuration and
	 * per-item credentials, and marks it as not resumable. When it finishes it updates the
	 * request's audio record and passes completion on to the request's own listener.
	 */
	private class AudioDownloadTask extends dialogs.Downloader.DownloadTask
	{
		private final requests.AudioDownloadRequest request;

		public AudioDownloadTask(util.DownloadItem item, requests.AudioDownloadRequest request)
		{
			super(item);
			this.request = request;
		}

		@Override
		protected long getBufferSize()
		{
			return 512;
		}

		@Override
		protected long getTimeout()
		{
			return TextOnImageFragment.this.getConfig().getDownloadTimeout();
		}

		@Override
		protected String getPassword()
		{
			return TextOnImageFragment.this.getDownloadPassword(getItem());
		}

		@Override
		protected String getUserName()
		{
			return TextOnImageFragment.this.getDownloadUser(getItem());
		}

		@Override
		protected boolean isResumable()
		{
			return false;
		}

		@Override
		protected void onDownloadFinished()
		{
			// Marks the audio file manager as changed before looking the file up again.
			audio.AudioFileManager audioFileManager = TextOnImageFragment.this.getAudioController().getAudioFileManager();
			audioFileManager.setChanged(true);

			if (request != null)
			{
				// Record the downloaded audio file in the request
				model.AudioFileInfo audioFile = request.getAudioFile();
				// The audio record gets a file name and the downloaded flag only when the lookup
				// returns a non-empty path.
				String audioPath = audioFileManager.findAudioFile(request, null);
				if (util.StringUtils.isNotEmpty(audioPath))
				{
					audioFile.setFilename(audioPath);
					audioFile.setDownloaded(true);
				}

				// Continue with the request's own completion listener
				if (request.hasDownloadListener())
				{
					// Called whether or not the lookup found a path; in the export flow this
					// listener is an ExportCallback, which resumes the video export.
					request.getDownloadListener().onDownloadComplete();
				}
			}
		}
	}

	/** Creates the fragment for the given reference, text and reference text. */
	public static TextOnImageFragment newInstance(scripture.Reference reference, String text, String refText)
	{
		// Stores the text under "text", the reference text under "ref-text" and, when a reference
		// is given, its string form under "reference". onCreateView and hasReference read the same
		// keys.
		TextOnImageFragment fragment = new TextOnImageFragment();

		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("ref-text", refText);
		if (reference != null)
			args.putString("reference", reference.toReferenceString());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		// The host activity must implement TextSelectionListener, otherwise a ClassCastException
		// naming the activity is thrown. A context that is not an Activity leaves listener null.
		super.onAttach(context);
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			try
			{
				listener = (TextSelectionListener)activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity + " must implement TextSelectionListener");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The order of the steps below matters: the settings must exist before the project font is
		// written into them, the tabs must exist before refreshUi positions their controls, and
		// the layout height is set before the first render.
		final View view = inflater.inflate(common.R.layout.fragment_text_on_image, container, false);
		rootView = view;

		// Setup references
		final Bundle args = getArguments();
		if (args != null)
		{
			overlayText = args.getString("text");
			referenceText = args.getString("ref-text");

			final String refString = args.getString("reference");
			reference = new scripture.Reference(refString);

			// Find the book collection and book of the reference.
			project = getApp().getBookCollection(reference.getCollectionId());
			// book stays null when the collection is not found; the font tab, the project font and
			// the video export all check for that.
			if (project != null)
				book = project.getBook(reference.getBookId());
		}
		// loadSettingsFromArgs replaces settings with a new object, so it has to run before
		// loadSettingsFromProject; in the other order the project font name would be lost.
		loadSettingsFromArgs();
		// With no cached settings, the first render builds the scaled and effect bitmaps instead
		// of reusing any.
		cachedSettings = null;
		loadSettingsFromProject();
		// Registers the picker launcher only when the system photo picker exists; otherwise
		// pickMediaLauncher stays null and choosePhoto uses the file picker instead.
		registerPhotoPicker();

		initialize();

		// Configure the image view for rendering.
		imageView = view.findViewById(common.R.id.image_view);
		// Lets the view size itself to the bitmap's aspect ratio within the height set by
		// updateLayoutHeight.
		imageView.setAdjustViewBounds(true);
		// Pass touches on the image to the gesture detectors
		imageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// The detectors are assigned a few lines below, but touches arrive on the main
				// thread only after onCreateView has returned, by which time both exist.
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				// Returning true claims the touch stream, so the image view keeps receiving the
				// move and up events of a drag or pinch.
				return true;
			}
		});

		// Hook up gesture detectors.
		gestureDetector = new GestureDetectorCompat(imageView.getContext(), new GestureListener());
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());

		// Setup controls
		setupTabs();
		refreshUi();

		// Generate initial rendering.
		needsLayout = true;
		updateLayoutHeight();

		renderPreview();

		return view;
	}

	private void updateLayoutHeight()
	{
		// The space left for the image is the screen height minus the toolbar, the status bar and
		// 220dp for the controls. If that is at least the screen width, a square image fits and
		// the height is left to WRAP_CONTENT; otherwise the height is fixed. For example, 2340 -
		// 150 - 60 - 660 = 1470, which is at least 1080, so WRAP_CONTENT.
		final int screenWidthPx = getScreenWidth();
		// Compute maximum allowed rendering area
		final int availableHeightPx = getScreenHeight() - getBaseActivity().getToolbarHeight() - getBaseActivity().getStatusBarHeight() - dpToPx(220);
		// Compute maximum allowed height
		final int usableHeightPx = availableHeightPx >= screenWidthPx ? LinearLayout.LayoutParams.WRAP_CONTENT : availableHeightPx;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, usableHeightPx);
		imageView.setLayoutParams(layoutParams);
	}

	private int getAccentColor()
	{
		return getSliderProgressColor();
	}

	private int getInactiveTint()
	{
		return Color.parseColor("#909090");
	}

	private int getSelectedTint()
	{
		return getAccentColor();
	}


	/** Chooses a random background if none is set and returns the background path. */
	private String pickRandomBackground()
	{
		// Only when no background is set, it picks a uniformly random entry from the "background"
		// image set as an asset. An empty set leaves the background unset, and the current path is
		// returned either way.
		if (!getSettings().hasBackground())
		{
			ImageList images = getBackgroundImages();
			if (!images.isEmpty())
			{
				int index = new Random().nextInt(images.size());
				getSettings().setBackground(ImageSource.ASSETS, images.get(index).getFilename());
			}
		}
		return getSettings().getBackgroundPath();
	}

	private ImageList getBackgroundImages()
	{
		return getApp().getConfig().getImageSets().getImages("background");
	}

	private void setupTabs()
	{
		final TabLayout tabLayout = rootView.findViewById(common.R.id.tab_layout);
		final CustomViewPager viewPager = rootView.findViewById(common.R.id.view_pager);
		// With swiping disabled, pages change only through the tabs, so horizontal drags on
		// sliders and pickers stay inside the page.
		viewPager.setSwipeable(false);

		// Without a tab layout no pages are built, so every slider and button field stays null;
		// the null checks in updateSliders and updateButtons cover that case.
		if (tabLayout == null) {
			return;
		}

		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
		tabLayout.setSelectedTabIndicatorColor(getAccentColor());
		tabLayout.setBackgroundColor(getColorSetting("ImageTabsBackgroundColor", Color.WHITE));

		// Tabs are added in display order, and setupWithViewPager makes one tab per page, so index
		// i in this list matches tab i below. The font and reference tabs are conditional, so
		// later indices shift.
		final List<adapters.TabPage> tabs = new ArrayList<>();
		tabs.add(createBackgroundTab());
		// Only add font family tab if there are alternative fonts defined
		if (hasMultipleFonts())
		{
			tabs.add(createFontListTab());
		}
		tabs.add(createSizeTab());
		tabs.add(createPositionTab());
		tabs.add(createTextColorTab());
		tabs.add(createTextEffectTab());
		tabs.add(createImageEffectsTab());
		tabs.add(createContrastTab());
		// Only add the reference tab when there is reference text
		if (util.StringUtils.isNotEmpty(referenceText))
			tabs.add(createReferenceTab());
		viewPager.setAdapter(new adapters.TabPagerAdapter(tabs));
		// At most nine pages can exist, so a limit of 10 keeps every page alive and the slider
		// positions set by updateSliders are not lost when pages go off screen.
		viewPager.setOffscreenPageLimit(10);
		tabLayout.setupWithViewPager(viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++)
		{
			final TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null)
			{
				adapters.TabPage customTab = tabs.get(i);
				tab.setIcon(customTab.getIcon());
				Drawable icon = tab.getIcon();
				if (icon != null)
				{
					// The pager starts on page 0, so only the first icon gets the selected tint;
					// after that the listener below recolours icons as tabs change.
					int tint = (i == 0) ? getSelectedTint() : getInactiveTint();
					icon.setColorFilter(makeTintFilter(tint));
				}
			}
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(final TabLayout.Tab tab)
			{
				final Drawable icon = tab.getIcon();
				if (icon != null)
				{
					icon.setColorFilter(makeTintFilter(getSelectedTint()));
				}
			}

			@Override
			public void onTabUnselected(final TabLayout.Tab tab)
			{
				final Drawable icon = tab.getIcon();
				if (icon != null)
				{
					icon.setColorFilter(makeTintFilter(getInactiveTint()));
				}
			}

			@Override
			public void onTabReselected(final TabLayout.Tab tab)
			{
				// No action needed
			}
		});
	}

	/**
	 * Re-tints each toggle from the current settings, with the accent colour when active and grey
	 * otherwise. The null checks are needed because the buttons exist only once their tab has been
	 * built.
	 */
	private void updateButtons()
	{
		final TextOnImageSettings settings = getSettings();
		if (alignLeftButton != null)
		{
			setButtonIcon(alignLeftButton, common.R.drawable.ic_align_left, settings.getAlignment() == TextAlignment.LEFT);
		}
		if (alignCenterButton != null)
		{
			setButtonIcon(alignCenterButton, common.R.drawable.ic_align_center, settings.getAlignment() == TextAlignment.CENTER);
		}
		if (alignRightButton != null)
		{
			setButtonIcon(alignRightButton, common.R.drawable.ic_align_right, settings.getAlignment() == TextAlignment.RIGHT);
		}
		if (boldButton != null)
		{
			setButtonIcon(boldButton, common.R.drawable.ic_bold, settings.isBold());
		}
		if (italicButton != null)
		{
			setButtonIcon(italicButton, common.R.drawable.ic_italic, settings.isItalic());
		}
		if (noEffectButton != null)
		{
			setButtonIcon(noEffectButton, common.R.drawable.ic_effect_none, settings.getTextEffect() == TextEffect.NONE);
		}
		if (shadowButton != null)
		{
			setButtonIcon(shadowButton, common.R.drawable.ic_effect_shadow, settings.getTextEffect() == TextEffect.SHADOW);
		}
		if (glowButton != null)
		{
			setButtonIcon(glowButton, common.R.drawable.ic_effect_glow, settings.getTextEffect() == TextEffect.GLOW);
		}
		if (underlineButton != null)
		{
			setButtonIcon(underlineButton, common.R.drawable.ic_bold, settings.isUnderline());
		}
		if (strikethroughButton != null)
		{
			setButtonIcon(strikethroughButton, common.R.drawable.ic_italic, settings.isStrikethrough());
		}
	}

	// Slider configuration
	private int getTextColor()
	{
		// The colour getters below read stylesheet colours by key and fall back to the given
		// default when the key is absent or unparseable.
		return getColorSetting("TextColor", Color.BLACK);
	}

	private int getBorderColor()
	{
		return getColorSetting("TextColor", Color.DKGRAY);
	}

	private int getSliderBarColor()
	{
		return getColorSetting("SliderBarColor", Color.LTGRAY);
	}

	private int getSliderProgressColor()
	{
		return getColorSetting("SliderProgressColor", Color.GRAY);
	}

	private int getCurrentTextColor()
	{
		// Parses the text colour stored in the settings, with white as the fallback; the hue and
		// shade pickers derive their HSV state from it.
		return helpers.ImageUtils.parseColor(getSettings().getTextColor(), Color.WHITE);
	}

	private adapters.TabPage createBackgroundTab()
	{
		// Builds the background page with no top padding and a four-column grid of the
		// "background" images.
		final LinearLayout page = createVerticalLayout(0);
		final adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(common.R.drawable.ic_image);

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			final RecyclerView backgroundList = new RecyclerView(activity);
			backgroundList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			));
			backgroundList.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
			backgroundList.setHasFixedSize(true);
			backgroundList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			ImageList backgrounds = getBackgroundImages();
			backgroundAdapter = new adapters.BackgroundAdapter(getActivity(), getApp(), backgrounds);
			backgroundAdapter.setHighlightColor(getAccentColor());
			backgroundAdapter.setOnItemClickListener(new adapters.BackgroundAdapter.OnItemClickListener()
			{
				@Override
				public void onItemClick(View view, int position)
				{
					// renderPreview returns early while renderPending is set. Clearing it here
					// lets the new background render even when an earlier render, such as a Glide
					// transform, has not finished; renderBitmap then drops that late result
					// because the flag has already been reset.
					renderPending = false;
					// Position 0 starts the photo chooser and reads no item from the adapter;
					// other positions select an asset background.
					if (position == 0)
					{
						choosePhoto();
					}
					else
					{
						ImageItem background = backgroundAdapter.getItem(position);
						getSettings().setBackground(ImageSource.ASSETS, background.getFilename());
						// Dropping the source and rendered bitmaps makes renderPreview load the
						// new file and allocate renderedBitmap at the new image's size.
						clearBitmaps();
						renderPreview();
					}
				}
			});
			backgroundList.setAdapter(backgroundAdapter);
			page.addView(backgroundList);
		}
		return tabItem;
	}

	private adapters.TabPage createSizeTab()
	{
		final LinearLayout page = createTabLayout();
		final adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(core.R.drawable.ic_text_size);

		addStyleRow(page);
		sizeSlider = addSlider(page, core.R.drawable.ic_text_size);
		// Spacing slider only from SDK 21
		if (isLineSpacingSupported())
			spacingSlider = addSlider(page, common.R.drawable.ic_line_spacing);

		return tabItem;
	}

	private adapters.TabPage createPositionTab()
	{
		final LinearLayout page = createTabLayout();
		final adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(common.R.drawable.ic_align_center);

		addAlignmentRow(page);
		// The offset slider covers -20..100 percent, the same range onSliderMoved uses.
		offsetSlider = addSlider(page, core.R.drawable.ic_text_offset);
		widthSlider = addSlider(page, common.R.drawable.ic_text_width);

		return tabItem;
	}

	private adapters.TabPage createTextColorTab()
	{
		// A horizontal page with the shade field on the left (weight 0.90) and the hue bar and
		// opacity slider on the right (weight 1.1).
		final LinearLayout page = createTabLayout();
		page.setOrientation(LinearLayout.HORIZONTAL);
		adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(common.R.drawable.ic_palette);

		final LinearLayout colorLayout = new LinearLayout(getActivity());
		colorLayout.setLayoutParams(new LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.MATCH_PARENT,
			0.90f));
		colorLayout.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
		colorLayout.setOrientation(LinearLayout.VERTICAL);
		page.addView(colorLayout);
		// updateShadePicker skips views with zero size, so redrawing on layout changes is what
		// first paints the picker once it has real dimensions.
		colorLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateShadePicker();
			}
		});

		shadeView = new ImageView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		shadeView.setLayoutParams(params);
		shadeView.setScaleType(ImageView.ScaleType.FIT_XY);
		colorLayout.addView(shadeView);

		// Add interaction capability to the shade picker
		shadeView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// Down and move both pick a colour, so dragging updates it continuously.
						// Other actions return false and are not consumed.
						int color = pickColorAt((int)event.getX(), (int)event.getY());
						// pickColorAt also stores the picked saturation, which getHsvFromColor
						// falls back on when the colour is black.
						getSettings().setTextColor(color);
						updateShadePicker();
						renderPreview();
						return true;
					default:
						return false;
				}
			}
		});

		final LinearLayout sliderLayout = new LinearLayout(getActivity());
		sliderLayout.setLayoutParams(new LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			1.1f));
		sliderLayout.setPadding(0, dpToPx(8), dpToPx(10), 0);
		sliderLayout.setOrientation(LinearLayout.VERTICAL);
		page.addView(sliderLayout);
		// As with the shade field, the hue bar is drawn only after layout gives it a width.
		sliderLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				updateHueBar();
			}
		});

		hueView = new ImageView(getActivity());
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		hueView.setLayoutParams(params);
		hueView.setScaleType(ImageView.ScaleType.FIT_XY);
		sliderLayout.addView(hueView);

		// Add interaction capability to the hue picker
		hueView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// The shade field depends on the hue, so it is refilled along with the hue
						// bar.
						hue = hueAtX((int) event.getX());
						applyHueColor(hue);
						updateHueBar();
						updateShadePicker();
						renderPreview();
						return true;
					default:
						return false;
				}
			}
		});

		// Uses smaller left and top padding than addSlider, so the slider sits under the hue bar.
		opacitySlider = createSliderRow(sliderLayout, common.R.drawable.ic_opacity, dpToPx(4), dpToPx(12));

		return tabItem;
	}

	/** Set the text color from the hue and the current saturation and value. */
	private void applyHueColor(int hue)
	{
		// Keeps the saturation and value of the current colour and changes only the hue. A pure
		// black colour has value 0, so HSVToColor still gives black whatever the hue.
		final float[] hsv = getHsvFromColor();
		hsv[0] = hue;
		int color = Color.HSVToColor(hsv);
		getSettings().setTextColor(color);
	}

	private int hueAtX(int x)
	{
		// Maps x inside the padded bar onto 0..360 and clamps it. With a width of 1000 and padding
		// of 48, the usable width is 904, so x = 500 gives 452 * 360 / 904 = 180.
		final int availableWidthPx = hueView.getWidth() - (getPadding() * 2);
		return Math.max(0, Math.min((x - getPadding()) * 360 / availableWidthPx, 360));
	}

	private float[] getHsvFromColor()
	{
		final float[] hsv = new float[3];
		Color.colorToHSV(getCurrentTextColor(), hsv);
		// colorToHSV reports saturation 0 for black, so the saturation from the last shade pick is
		// used instead, which keeps the shade thumb where the user left it.
		if (hsv[2] == 0)
		{
			// get saturation from saved position.
			hsv[1] = saturation;
		}
		return hsv;
	}

	private adapters.TabPage createTextEffectTab()
	{
		final LinearLayout page = createTabLayout();
		adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(common.R.drawable.ic_effect_shadow);

		addEffectRow(page);
		effectSizeSlider = addSlider(page, common.R.drawable.ic_effect_size);
		return tabItem;
	}

	private void refreshUi()
	{
		TextOnImageSettings settings = getSettings();
		// Refresh button icons
		updateButtons();
		// Refresh slider positions
		updateSliders(settings);
		// Both pickers draw only when their views have a size, so during onCreateView these calls
		// may do nothing and the layout listeners paint them later.
		updateHueBar();
		updateShadePicker();
		// refresh font list selection state
		if (fontListAdapter != null)
			fontListAdapter.setSelectedFont(settings.getFontName());
	}

	/**
	 * Each range here matches the one used in onSliderMoved, so a value read back from the
	 * settings puts the slider where the user left it.
	 */
	private void updateSliders(TextOnImageSettings settings)
	{
		// Text size controls.
		if (sizeSlider != null)
			setSliderProgress(sizeSlider, settings.getTextSize(), getMinTextSize(), getMaxTextSize());
		if (spacingSlider != null)
			setSliderProgress(spacingSlider, settings.getLineSpacing(), 0.0f, 0.2f);
		if (offsetSlider != null)
			setSliderProgress(offsetSlider, settings.getTextOffset(), -20, 100);
		updateWidthSlider();
		if (opacitySlider != null)
			setSliderProgress(opacitySlider, settings.getTextOpacity(), 50f, 100f);

		// Image color effects controls.
		if (hueSlider != null)
			setSliderProgress(hueSlider, settings.getHue(), -100, 100);
		if (saturationSlider != null)
			setSliderProgress(saturationSlider, settings.getSaturation(), -80, 80);
		if (brightnessSlider != null)
			setSliderProgress(brightnessSlider, settings.getBrightness(), -100, 100);
		if (contrastSlider != null)
			setSliderProgress(contrastSlider, settings.getContrast(), 0, 10);
		if (effectSizeSlider != null)
			setSliderProgress(effectSizeSlider, settings.getEffectSize(), 0.0f, 0.2f);
		if (referenceSizeSlider != null)
			setSliderProgress(referenceSizeSlider, settings.getReferenceSize(), 40f, 100f);
	}

	private adapters.TabPage createReferenceTab()
	{
		final LinearLayout page = createTabLayout();
		adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(common.R.drawable.ic_reference);

		addUnderlineRow(page);
		referenceSizeSlider = addSlider(page, core.R.drawable.ic_text_size);

		return tabItem;
	}

	private adapters.TabPage createFontListTab()
	{
		// Font names come from the project's font set for the book; with no project the adapter
		// gets null.
		final ViewGroup page = createTabLayout();
		final adapters.TabPage tabItem = new adapters.TabPage(page);
		tabItem.setIcon(core.R.drawable.ic_font);

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			final RecyclerView fontList = new RecyclerView(activity);
			fontList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			));
			fontList.setHasFixedSize(true);
			fontList.setLayoutManager(new LinearLayoutManager(activity));
			styles.FontSet fonts = project != null ? project.getFonts(book) : null;
			List<String> fontNames = fonts != null ? fonts.getFontNames() : null;
			fontListAdapter = new widgets.FontListAdapter(fontList, getActivity(), getApp(), fontNames);
			fontListAdapter.setTextColor(getTextColor());
			fontListAdapter.setHighlightColor(getAccentColor());
			fontListAdapter.setOnFontSelectedListener(new widgets.FontListAdapter.OnFontSelectedListener()
			{
				@Override
				public void onFontSelected(View view, String fontName)
				{
					// Reloads the typeface into font before rendering, since drawText takes the
					// font object, not the name.
					getSettings().setFontName(fontName);
					loadFont();
					renderPreview();
				}
			});
			fontList.setAdapter(fontListAdapter);
			page.addView(fontList);
		}
		return tabItem;
	}

	private void setupSliderListener(final widgets.SliderView slider)
	{
		slider.setOnSeekBarChangeListener(new widgets.SliderView.OnChangeListener()
		{
			@Override
			public void onProgressChanged(widgets.SliderView slider, int progress)
			{
				// Every slider goes through this one path: the settings change first and then a
				// render is requested.
				onSliderMoved(slider, progress);
				renderPreview();
			}
		});
	}

	/**
	 * Finds the slider by identity and converts the progress with that slider's range; an unknown
	 * view changes nothing.
	 */
	private void onSliderMoved(View view, int progress)
	{
		float value;
		TextOnImageSettings settings = getSettings();
		if (view == sizeSlider)
		{
			value = valueFromPercent(progress, getMinTextSize(), getMaxTextSize());
			settings.setTextSize(SizeUnit.PERCENT, value);
		}
		else if (view == spacingSlider)
		{
			value = valueFromPercent(progress, 0.0f, 0.2f);
			settings.setLineSpacing(value);
		}
		else if (view == offsetSlider)
		{
			// The offset is truncated to a whole percent before it is stored.
			int offset = intValueFromPercent(progress, -20f, 100f);
			settings.setTextOffset(SizeUnit.PERCENT, offset);
		}
		else if (view == widthSlider)
		{
			value = valueFromPercent(progress, 20, 100);
			// The width goes through applyTextWidth so it is capped and the aligned edge stays in
			// place.
			applyTextWidth(value);
		}
		else if (view == opacitySlider)
		{
			value = valueFromPercent(progress, 50, 100);
			// The int casts here truncate; for example, opacity progress 33 gives 50 + 16.5 =
			// 66.5, stored as 66.
			settings.setTextOpacity((int)value);
		}
		else if (view == hueSlider)
		{
			value = valueFromPercent(progress, -100, 100);
			settings.setHue((int)value);
		}
		else if (view == saturationSlider)
		{
			value = valueFromPercent(progress, -80, 80);
			settings.setSaturation((int)value);
		}
		else if (view == brightnessSlider)
		{
			value = valueFromPercent(progress, -100, 100);
			settings.setBrightness((int)value);
		}
		else if (view == contrastSlider)
		{
			value = valueFromPercent(progress, 0, 10);
			settings.setContrast((int)value);
		}
		else if (view == effectSizeSlider)
		{
			value = valueFromPercent(progress, 0.0f, 0.2f);
			settings.setEffectSize(value);
		}
		else if (view == referenceSizeSlider)
		{
			value = valueFromPercent(progress, 40f, 100f);
			settings.setReferenceSize((int)value);
		}
	}

	private adapters.TabPage createImageEffectsTab()
	{
		final LinearLayout page = createTabLayout();
		adapters.TabPage item = new adapters.TabPage(page);
		item.setIcon(common.R.drawable.ic_hue);

		hueSlider = addSlider(page, common.R.drawable.ic_hue);
		saturationSlider = addSlider(page, common.R.drawable.ic_saturation);
		brightnessSlider = addSlider(page, common.R.drawable.ic_brightness);

		return item;
	}

	private adapters.TabPage createContrastTab()
	{
		final LinearLayout page = createTabLayout();
		adapters.TabPage item = new adapters.TabPage(page);
		item.setIcon(common.R.drawable.ic_contrast);

		contrastSlider = addSlider(page, common.R.drawable.ic_contrast);

		return item;
	}

	// Layout helpers

	private ImageButton createToggleButton(int iconId)
	{
		final ImageButton button = new ImageButton(getActivity());
		button.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		button.setImageResource(iconId);
		return button;
	}

	/**
	 * Tints a fresh copy of the resource drawable each time, using the accent colour when active
	 * and grey otherwise.
	 */
	private void setButtonIcon(ImageButton button, int iconId, boolean active)
	{
		Drawable icon = helpers.ImageUtils.tintDrawable(
			ResourcesCompat.getDrawable(getResources(), iconId, null),
			active ? getAccentColor() : Color.GRAY);
		button.setImageDrawable(icon);
	}

	private ColorFilter makeTintFilter(int tintColor)
	{
		// SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
		return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_IN);
	}

	private void addStyleRow(LinearLayout page)
	{
		final LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		// Each assignment inside addView stores the button in its field while adding it to the
		// row; the listeners below rely on those fields.
		row.addView(boldButton = createToggleButton(common.R.drawable.ic_bold));
		row.addView(italicButton = createToggleButton(common.R.drawable.ic_italic));
		boldButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Each toggle flips its flag, re-tints all buttons and re-renders.
				getSettings().setBold(!getSettings().isBold());
				updateButtons();
				renderPreview();
			}
		});
		italicButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setItalic(!getSettings().isItalic());
				updateButtons();
				renderPreview();
			}
		});
		page.addView(row);
	}

	private void addUnderlineRow(LinearLayout page)
	{
		final LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.addView(underlineButton = createToggleButton(common.R.drawable.ic_bold));
		row.addView(strikethroughButton = createToggleButton(common.R.drawable.ic_italic));
		underlineButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setUnderline(!getSettings().isUnderline());
				updateButtons();
				renderPreview();
			}
		});
		strikethroughButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setStrikethrough(!getSettings().isStrikethrough());
				updateButtons();
				renderPreview();
			}
		});
		page.addView(row);
	}

	private void addEffectRow(LinearLayout page)
	{
		final LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.addView(noEffectButton = createToggleButton(common.R.drawable.ic_effect_none));
		row.addView(shadowButton = createToggleButton(common.R.drawable.ic_effect_shadow));
		row.addView(glowButton = createToggleButton(common.R.drawable.ic_effect_glow));
		noEffectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setTextEffect(TextEffect.NONE);
				updateButtons();
				renderPreview();
			}
		});
		shadowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setTextEffect(TextEffect.SHADOW);
				updateButtons();
				renderPreview();
			}
		});
		glowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setTextEffect(TextEffect.GLOW);
				updateButtons();
				renderPreview();
			}
		});
		page.addView(row);
	}

	private void addAlignmentRow(LinearLayout page)
	{
		final LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		// The row is forced left-to-right so the left, centre and right buttons keep that physical
		// order in right-to-left locales; the direction API exists from JELLY_BEAN_MR1 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		row.addView(alignLeftButton = createToggleButton(common.R.drawable.ic_align_left));
		row.addView(alignCenterButton = createToggleButton(common.R.drawable.ic_align_center));
		row.addView(alignRightButton = createToggleButton(common.R.drawable.ic_align_right));
		alignLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setAlignment(TextAlignment.LEFT);
				updateButtons();
				renderPreview();
			}
		});
		alignCenterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setAlignment(TextAlignment.CENTER);
				updateButtons();
				renderPreview();
			}
		});
		alignRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getSettings().setAlignment(TextAlignment.RIGHT);
				updateButtons();
				renderPreview();
			}
		});
		page.addView(row);
	}

	private widgets.SliderView addSlider(ViewGroup page, int iconId)
	{
		// Standard slider row with 18dp left and 6dp top padding.
		return createSliderRow(page, iconId, dpToPx(18), dpToPx(6));
	}

	/**
	 * The icon gets a fixed 36dp width and the slider takes the rest of the row through weight 1.
	 * The listener is attached here, so every slider created this way reports its moves to
	 * onSliderMoved.
	 */
	private widgets.SliderView createSliderRow(ViewGroup page, int iconId, int paddingLeft, int paddingTop)
	{
		final LinearLayout row = new LinearLayout(getActivity());
		row.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setPadding(paddingLeft, paddingTop, dpToPx(18), 0);
		row.setOrientation(LinearLayout.HORIZONTAL);
		final ImageView icon = new ImageView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			dpToPx(36),
			LinearLayout.LayoutParams.MATCH_PARENT);
		icon.setLayoutParams(layoutParams);
		icon.setPadding(dpToPx(6), 0, dpToPx(6), 0);
		icon.setImageResource(iconId);
		icon.setColorFilter(getBorderColor());
		row.addView(icon);
		widgets.SliderView slider = new widgets.SliderView(getActivity());
		layoutParams = new LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		layoutParams.setMargins(0, 0, 0, 0);
		slider.setLayoutParams(layoutParams);
		slider.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
		slider.setBarColor(getSliderBarColor());
		slider.setProgressColor(getSliderProgressColor());
		setupSliderListener(slider);
		row.addView(slider);
		page.addView(row);
		return slider;
	}

	private LinearLayout createTabLayout()
	{
		// Tab pages get 10dp of top padding; the background page uses 0.
		return createVerticalLayout(10);
	}

	private LinearLayout createVerticalLayout(int topPadding)
	{
		LinearLayout page = new LinearLayout(getActivity());
		page.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		page.setPadding(0, dpToPx(topPadding), 0, 0);
		page.setOrientation(LinearLayout.VERTICAL);
		return page;
	}

	// Model helpers
	private String getWatermarkFilename()
	{
		// The first item of the watermark image set is used
		ImageList watermarks = getConfig().getImageSets().getImages("watermark");
		// Returns null when no watermark set exists or it is empty; drawWatermark then draws
		// nothing.
		if ((watermarks == null) || watermarks.isEmpty()) return null;
		ImageItem item = watermarks.get(0);
		return item.getFilename();
	}

	private int getColorSetting(String key, int defaultColor)
	{
		// Resolves the key in the stylesheet for the active colour theme and parses it with the
		// given fallback.
		String colorValue = getApp().getStylesheet().getColors().getColor(key, getApp().getStylesheet().getColorTheme());
		return helpers.ImageUtils.parseColor(colorValue, defaultColor);
	}

	private boolean isPhotoPickerAvailable()
	{
		return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
	}

	private TextOnImageSettings getSettings()
	{
		return settings;
	}

	private void loadSettingsFromArgs()
	{
		// Starts a fresh settings object and applies bold, italic and colour from the
		// "ui.text-on-image" style in the configuration; the fragment arguments are not read here.
		settings = new TextOnImageSettings();

		String style = getConfig().getStylePropertyValue("ui.text-on-image", "font-weight");
		if (util.StringUtils.isNotEmpty(style) && style.equals("bold"))
			settings.setBold(true);

		style = getConfig().getStylePropertyValue("ui.text-on-image", "font-style");
		if (util.StringUtils.isNotEmpty(style) && style.equals("italic"))
			settings.setItalic(true);

		String color = getConfig().getStyleColorValue("ui.text-on-image", "color");
		if (util.StringUtils.isNotEmpty(color))
		{
			int colorValue = helpers.ImageUtils.parseColor(color, Color.WHITE);
			settings.setTextColor(colorValue);
		}
	}

	/** Load the font named in the settings. */
	private void loadFont()
	{
		String fontName = getSettings().getFontName();
		// Replaces font with the font manager's entry for the name stored in the settings.
		font = getFontManager().getFont(getContext(), getApp(), fontName);
	}

	/** Loads font information from the book collection definition */
	private void loadSettingsFromProject()
	{
		TextOnImageSettings settings = getSettings();
		String fontName = null;

		// Use the font of the book, else the default font
		if (book != null && project != null)
			fontName = project.getFontName(book);

		if (util.StringUtils.isEmpty(fontName))
			fontName = getApp().getConfig().getFonts().getDefaultFont().getName();
		settings.setFontName(fontName);

		loadFont(); // get font typeface for use in drawing text
	}

	/** Whether more than one font is defined. */
	private boolean hasMultipleFonts()
	{
		// More than one configured font is what adds the font tab in setupTabs.
		return getApp().getConfig().getFonts().count() > 1;
	}

	private boolean isLineSpacingSupported()
	{
		// The spacing slider is created only on LOLLIPOP and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Retrieve hue gradient bitmap. */
	private void updateHueBar()
	{
		// Skipped while the view has no width, since a zero-width bitmap cannot be created.
		if (hueView.getWidth() > 0)
		{
			final Bitmap gradientBitmap = drawHueBar(hueView.getWidth());
			hueView.setImageBitmap(gradientBitmap);
		}
	}

	/** Redraw hue gradient bitmap. */
	private Bitmap drawHueBar(int width)
	{
		// The bar is 36dp high, and the gradient is stretched into a rectangle inset by the
		// padding horizontally and by 6dp vertically.
		int height = dpToPx(36);

		// On first invocation create a hue gradient bitmap.
		if (hueGradientBitmap == null)
			hueGradientBitmap = createHueGradient();
		final int lineThickness = dpToPx(6);
		final int padding = getPadding();

		// Render the hue gradient bar.
		// Re-use the bitmap so that we don't get out of memory.
		if (hueBarBitmap == null)
			hueBarBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(hueBarBitmap);
		// The reused bitmap is cleared to transparent so the previous thumb does not remain.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		final Rect dest = new Rect(padding, lineThickness, width - padding, height - lineThickness);
		canvas.drawBitmap(hueGradientBitmap, null, dest, null);

		// Draw the hue thumb.
		int hueThumbX = (int) (hue / 360f * (width - padding * 2) + padding);
		final Paint paint = new Paint();
		final float[] hsv = new float[]{hue, 1, 1};
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.HSVToColor(hsv));
		final RectF hueThumbRect = new RectF(hueThumbX - dpToPx(6), dpToPx(3), hueThumbX + dpToPx(6), height - dpToPx(3));
		canvas.drawRoundRect(hueThumbRect, dpToPx(3), dpToPx(3), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getBorderColor());
		paint.setStrokeWidth(helpers.ImageUtils.dpToPixels(getContext(), 2.5f));
		canvas.drawRoundRect(hueThumbRect, dpToPx(3), dpToPx(3), paint);

		return hueBarBitmap;
	}

	/** Create hue gradient bitmap. */
	private Bitmap createHueGradient()
	{
		// A 361-by-1 strip with one fully saturated, full-value pixel for each whole degree from 0
		// to 360; drawHueBar stretches it to the bar size.
		Bitmap gradient = Bitmap.createBitmap(361, 1, Bitmap.Config.ARGB_8888);
		int x = 0;
		int[] line = new int[361];
		float[] hsv = new float[] {0, 1, 1};
		for (int i = 0; i <= 360; i++)
		{
			hsv[0] = i;
			line[x++] = Color.HSVToColor(hsv);
		}
		gradient.setPixels(line, 0, 361, 0 , 0,
			361, 1);
		return gradient;
	}

	/** Retrieve shade gradient bitmap. */
	private void updateShadePicker()
	{
		// Both dimensions must be positive before a bitmap of that size is made.
		if (shadeView.getWidth() > 0 && shadeView.getHeight() > 0)
		{
			final Bitmap gradientBitmap = drawShadePicker(shadeView.getWidth(), shadeView.getHeight());
			shadeView.setImageBitmap(gradientBitmap);
		}
	}

	/** Redraw shade picker bitmap. */
	private Bitmap drawShadePicker(int width, int height)
	{
		// On first invocation create the shade field bitmap.
		if (shadeSourceBitmap == null)
			shadeSourceBitmap = Bitmap.createBitmap(101, 101, Bitmap.Config.ARGB_8888);

		// The HSV of the current text colour places the thumb below, with saturation across and
		// value down.
		final float[] hsv = getHsvFromColor();
		final int padding = dpToPx(8);
		// Fill the shade field for the current hue.
		fillShadeGradient();
		// Get a new bitmap if the view size changed.
		if ((shadeBitmap != null) && ((shadeBitmap.getWidth() != width) || (shadeBitmap.getHeight() != height)))
		{
			shadeBitmap.recycle();
			shadeBitmap = null;
		}
		if (shadeBitmap == null)
			shadeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(shadeBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		final Rect dest = new Rect(padding, padding, width - padding, height - padding);
		canvas.drawBitmap(shadeSourceBitmap, null, dest, null);

		// Draw the shade thumb.
		int thumbY = (int) (padding + (1 - hsv[2]) * (height - padding * 2));
		int thumbX = (int) (padding + (hsv[1] * (width - padding * 2)));
		final int thumbSize = dpToPx(6);
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getCurrentTextColor());
		canvas.drawCircle(thumbX, thumbY, thumbSize, paint);
		paint.setStyle(Paint.Style.STROKE);
		// Light, weakly saturated colours get a black outline and all others a white one, so the
		// thumb stays visible against the field.
		paint.setColor(hsv[1] < 0.4 && hsv[2] > 0.6 ? Color.BLACK : Color.WHITE);
		paint.setStrokeWidth(dpToPx(3));
		canvas.drawCircle(thumbX, thumbY, thumbSize, paint);

		return shadeBitmap;
	}

	/** Fill the shade field bitmap with saturation across and value down for the current hue. */
	private void fillShadeGradient()
	{
		int color;
		// Rows run from value 100 down to 0 and columns from saturation 0 to 100, so pixel index =
		// row * 101 + s and the top row has full value, matching how drawShadePicker places its
		// thumb.
		int[] line = new int[101 * 101];
		final float[] shadeHsv = new float[3];
		int x = 0;
		for (int y = 100; y >= 0; y--)
			for (int s = 0; s <= 100; s++)
			{
				shadeHsv[0] = hue;
				shadeHsv[1] = (float)s / 100;
				shadeHsv[2] = (float)y / 100;
				color = Color.HSVToColor(shadeHsv);
				line[x] = color;
				x++;
			}
		shadeSourceBitmap.setPixels(line, 0, 101, 0, 0,
			101, 101);
	}

	/** Pick a color in the shade picker. */
	private int pickColorAt(int x, int y)
	{
		// Get padding from top and left
		final int padding = dpToPx(8);
		// Get position on image in range 0-1
		float imageX = (x - padding) / (shadeView.getWidth() - ((float)padding * 2));
		saturation = Math.min(1, Math.max(0, imageX)); // HSV saturation range 0-1
		float imageY = (y - padding) / (shadeView.getHeight() - ((float)padding * 2));
		imageY = Math.max(0, Math.min(1, 1 - imageY)); // HSV value range 0-1
		final float[] hsv = new float[] {hue, saturation, imageY};

		return Color.HSVToColor(hsv);
	}

	public void exportVideo(int mode)
	{
		// The mode picks the permission code. Both hasPermission and checkPermission must succeed;
		// otherwise nothing more happens here. exportMode is stored first so onAudioReady can
		// continue in the same mode later.
		int permissionCode = 209;
		if (mode == SHARE)
			permissionCode = 206;
		core.PermissionHelper permissionHelper = getPermissions();
		boolean allGranted = permissionHelper.hasPermission(permissionCode);
		exportMode = mode;
		if (allGranted)
			allGranted = permissionHelper.checkPermission(permissionCode);
		if (allGranted)
		{
			// The progress dialog is shown before the audio check; the listener's paths either go
			// on to build the track or dismiss the dialog again.
			showExportDialog(mode);

			// Find the chapter's audio and check whether it has to be downloaded.
			final scripture.ChapterAudio clip = book != null ? book.getChapter(reference.getChapterNumber()).getAudio() : null;
			// clip is null when the book is not known, and ExportListener receives the outcome of
			// the audio check.
			checkAudio(clip, new ExportListener(this, clip, mode));
		}
	}

	private void showExportDialog(int mode)
	{
		// The title depends on the mode; the dialog has an indeterminate progress bar and only a
		// cancel button.
		final String dialogTitle = mode == SHARE ? localize("Share_Video") : localize("Text_On_Image_Save_Video");
		final String prompt = localize("Video_Creating_Video");
		final dialogs.DialogSpec dialog = new dialogs.DialogSpec(dialogTitle, prompt);
		dialog.setProgressStyle(ProgressStyle.INDETERMINATE);
		dialog.setButtons(EnumSet.of(model.DialogButton.CANCEL));
		dialog.setListener(new dialogs.DialogListener()
		{
			@Override
			public void onButtonClicked(dialogs.MessageDialog dialog, model.DialogButton button)
			{
				if (button == model.DialogButton.CANCEL)
					dismissAndClose();
			}
		});
		showProgressDialog(dialog);
	}

	private void dismissAndClose()
	{
		dismissProgressDialog();
		// Back out from the composition activity.
		getHostActivity().getNavigation().goBack();
	}

	/** Combines the audio into a track, then builds the video from it. */
	private void saveAudioTrack(scripture.ChapterAudio audio, String audioPath, final int mode)
	{
		// The track is written to a fixed "output.m4a" in the temporary folder, so each export
		// overwrites the last one.
		final String trackPath = helpers.FileUtils.combine(getTempFolder(), "output.m4a");
		helpers.MediaTask.Listener trackListener = new helpers.MediaTask.Listener()
		{
			@Override
			public void onProgress(String message, int percent)
			{
			}

			@Override
			public void onSuccess(String outputPath)
			{
				// The fragment may have been closed while the track was built, for example by
				// cancelling; in that case the video is not built.
				if (!isAdded())
					return;
				buildVideo(trackPath, mode);
			}

			@Override
			public void onFailure(String message)
			{
				dismissProgressDialog();
			}
		};
		// A content URI is turned into a file name through the media files helper, after clearing
		// its cache, because the track builder is given a file path.
		if (audioPath.startsWith("content://"))
		{
			Uri uri = Uri.parse(audioPath);
			getMediaFiles().clearCache();
			audioPath = getMediaFiles().getFilename(uri);
		}
		getMediaProcessor().createAudioTrack(reference, audio, audioPath, trackPath, trackListener, false);
	}

	/** Saves the rendered image and builds a video of it with the given audio. */
	private void buildVideo(String audioPath, final int mode)
	{
		// The frame is written to a fixed "image.jpg" in the temporary folder and used as the
		// video's still image.
		final String imagePath = helpers.FileUtils.combine(getTempFolder(), "image.jpg");
		// saveJpeg writes the rendered bitmap as a JPEG at quality 90. The video is built only
		// if that write succeeds.
		if (saveJpeg(imagePath))
		{
			// Builds the export path with an mp4 extension and creates its folder before the video
			// is written.
			final String videoPath = getExportPath(reference, "mp4");
			util.FileHelper.createDirectory(util.FileHelper.getDirectory(videoPath));
			helpers.MediaTask.Listener videoListener = new helpers.MediaTask.Listener()
			{
				@Override
				public void onProgress(String message, int percent)
				{
					Log.d("Video", message + " " + percent);
				}

				@Override
				public void onSuccess(String outputPath)
				{
					if (!isAdded())
						return;
					dismissProgressDialog();
					Uri uri;
					// On the media-store path the video is copied into the media store and the
					// exported file is deleted once copied. Otherwise it is scanned so it shows up in
					// the gallery.
					if (core.SystemUtils.useMediaStore())
					{
						// The video is copied into the media store under the app's folder, and the
						// exported file is deleted only when that copy returns a URI.
						String filename = getExportFilename(reference) + ".mp4";
						String folder = helpers.FileUtils.combine(getMediaFiles().getMediaFolder(filename), getApp().getFolderName());
						uri = getMediaFiles().copyToMediaStore(videoPath, folder, filename);
						if (uri != null)
							util.FileHelper.deleteFile(videoPath);
					}
					else
					{
						scanFile(videoPath);
						uri = getMediaFiles().getUriForFile(new File(videoPath));
					}
					// Share mode records the share and opens the share sheet with the reference
					// title; save mode reports the video path, its URI and the temporary image
					// path to the host screen.
					if (mode == SHARE)
					{
						widgets.ShareHelper sharing = new widgets.ShareHelper(getActivity(), getShareOptions());
						recordShare("image-video", reference);
						String title = getReferenceTitle();
						sharing.shareVideo(localize("Share_Video"), uri, title);
					}
					else
					{
						getTextOnImageHost().onVideoSaved(videoPath, uri, imagePath);
					}
				}

				@Override
				public void onFailure(String message)
				{
					dismissProgressDialog();
				}
			};
			getMediaProcessor().createVideo(imagePath, audioPath, videoPath, videoListener);
		}
	}

	@Override
	protected void onAudioReady(media.AudioClip clip, boolean play, requests.AudioDownloadRequest request)
	{
		// Looks for the clip's audio file in its configured location. If one is found the export
		// continues in exportMode with the chapter audio of the reference; otherwise the clip is
		// downloaded.
		model.AudioLocation location = getAudioLocation(clip.getBook());
		String audioPath = getMediaProcessor().findAudioFile(clip.getFilename(), location, clip.getBook().getId());
		if (util.StringUtils.isNotEmpty(audioPath))
		{
			showExportDialog(exportMode);
			saveAudioTrack(book.getChapter(reference.getChapterNumber()).getAudio(), audioPath, exportMode);
		}
		else
		{
			downloadAudio(clip, true, request);
		}
	}

	/**
	 * Bridges the results of the audio check to the export. Available audio goes straight to
	 * saveAudioTrack, missing audio starts the download path, and an error closes the dialog and
	 * tells the user.
	 */
	private class ExportListener implements widgets.AudioCheckListener
	{
		final scripture.ChapterAudio chapterAudio;
		final int mode;
		final TextOnImageFragment fragment;

		ExportListener(TextOnImageFragment fragment, scripture.ChapterAudio chapterAudio, int mode)
		{
			this.fragment = fragment;
			this.chapterAudio = chapterAudio;
			this.mode = mode;
		}

		@Override
		public void onAudioNotFound(final audio.AudioRequest request)
		{
			onDownloadRequired(request);
		}

		@Override
		public void onAudioAvailable(final audio.AudioRequest request)
		{
			String audioPath = request.getAudioFile().getFilename();
			fragment.saveAudioTrack(chapterAudio, audioPath, mode);
		}

		@Override
		public void onAudioError(final audio.AudioRequest request)
		{
			fragment.dismissProgressDialog();

			// Tell the user the audio is not available.
			fragment.showAudioUnavailable(request.getAudioFile().getTitle());
		}

		@Override
		public void onDownloadRequired(final audio.AudioRequest request)
		{
			// The progress dialog is closed before prepareAudio, which may show a confirmation
			// dialog or a message instead. ExportCallback reopens it when the download completes.
			fragment.dismissProgressDialog();
			request.setDownloadListener(new ExportCallback(this, request));
			fragment.prepareAudio(request);
		}

		/**
		 * Completion callback for the download. It reads mode from the enclosing ExportListener,
		 * reopens the export dialog and continues exactly as if the audio had been available from
		 * the start.
		 */
		public class ExportCallback implements widgets.AudioDownloadListener
		{
			final ExportListener listener;
			final audio.AudioRequest request;

			ExportCallback(ExportListener listener, audio.AudioRequest request)
			{
				this.listener = listener;
				this.request = request;
			}

			/** Audio downloaded: continue with the export. */
			@Override
			public void onDownloadComplete()
			{
				listener.fragment.showExportDialog(mode);
				listener.onAudioAvailable(request);
			}
		}
	}

	private void prepareAudio(audio.AudioRequest request)
	{
		// Does nothing when the fragment is inactive. With no network it only shows a message; the
		// progress dialog was already closed by onDownloadRequired.
		if (!isActive())
			return;
		if (core.SystemUtils.isNetworkAvailable(requireContext()))
		{
			if (isDownloadAllowed())
			{
				// Downloads are preauthorized.
				requestAudioClip(request);
			}
			else
			{
				// Ask the user if it is OK to download this content.
				confirmAudioDownload(request);
			}
		}
		else
			showMessage(localize("Audio_Download_Connect"));
	}


	private void requestAudioClip(audio.AudioRequest request)
	{
		final scripture.AudioSource source = getAudioSource();
		// Looks up the book's chapter audio for the current audio source; when none is found no
		// request is made. The request is cast to AudioDownloadRequest, so it must be one.
		final scripture.ChapterAudio clip = findAudio(book, source);
		if (clip != null)
		{
			final media.AudioClip audioClip = new media.AudioClip(project, book, clip.getFilename(), clip.getSourceId());
			requestAudio(audioClip, true, (requests.AudioDownloadRequest) request);
		}
	}

	private void confirmAudioDownload(final audio.AudioRequest request)
	{
		final String title = localize("Audio_Download_Title");
		final String message = localize("Audio_Download_Confirm");
		final EnumSet<model.DialogButton> buttons = EnumSet.of(model.DialogButton.YES, model.DialogButton.NO);
		final dialogs.DialogListener listener = new dialogs.DialogListener()
		{
			@Override
			public void onButtonClicked(dialogs.MessageDialog dialog, model.DialogButton button)
			{
				// YES starts the download; any other button closes the progress dialog.
				if (button == model.DialogButton.YES)
				{
					requestAudioClip(request);
				}
				else
					dismissProgressDialog();
			}
		};

		final dialogs.DialogSpec dlg = new dialogs.DialogSpec(title, message);
		dlg.setButtons(buttons);
		dlg.setListener(listener);
		showMessageDialog(dlg);
	}

	/** Recycles and clears the intermediate bitmaps. */
	private void clearBitmaps()
	{
		// Source and rendered bitmaps are recycled, but scaledBitmap, which came from Glide's
		// request, is only dereferenced. The watermark bitmap is kept across backgrounds.
		if (sourceBitmap != null)
		{
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		scaledBitmap = null;
		recycleEffectBitmap();
		if (renderedBitmap != null)
		{
			renderedBitmap.recycle();
			renderedBitmap = null;
		}
	}

	/** Recycles the effect bitmap. */
	private void recycleEffectBitmap()
	{
		if (effectBitmap != null)
		{
			effectBitmap.recycle();
			effectBitmap = null;
		}
	}

	/** Repaint the preview view with filters and adjustments applied. Render
	 * the project text into the image bitmap. */
	private void renderPreview()
	{
		// Calls made while a render is outstanding are ignored, not queued; the next call after
		// the render finishes reads whatever the settings are then.
		if (renderPending)
			return;
		renderPending = true;

		final TextOnImageSettings settings = getSettings();
		// Load the background image.
		if (sourceBitmap == null)
		{
			// Assets and storage backgrounds both get their path from pickRandomBackground, which
			// returns the set path when there is one; any other source leaves sourceBitmap null.
			switch (settings.getBackgroundSource())
			{
			case ASSETS:
				sourceBitmap = helpers.ImageUtils.loadAssetBitmap(getAssetManager(), pickRandomBackground());
				break;
			case STORAGE:
				sourceBitmap = BitmapFactory.decodeFile(pickRandomBackground());
				break;
			default:
				break;
			}
			if (sourceBitmap == null) // Decode failed
			{
				// When nothing could be loaded, a 1080-by-1080 black bitmap is used so the rest of
				// the render always has a source.
				sourceBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(sourceBitmap);
				canvas.drawColor(Color.BLACK); // Use a black canvas when no image is found
			}
			// A new source invalidates the cached settings, so the contrast transform and colour
			// effects are redone for it.
			cachedSettings = null; // force creation of scaled bitmap.
		}

		if (sourceBitmap != null)
		{
			// Let Glide transform the background when the setting changed, else render
			// with the last transformed or the original background.
			if ((settings.getContrast() > 0) && ((cachedSettings == null) || (settings.getContrast() != cachedSettings.getContrast())))
			{
				int width = sourceBitmap.getWidth() * settings.getContrast() / 100;
				Glide.with(getHostActivity()).
					asBitmap().
					load(sourceBitmap).
					transform(new transforms.ImageTransformation(width)).
					listener(new RequestListener<Bitmap>()
					{
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
						{
							// Fall back to the untransformed background.
							renderBitmap(sourceBitmap);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
						{
							// The transformed bitmap is kept, so later renders at the same
							// contrast skip Glide and reuse it.
							scaledBitmap = resource;
							renderBitmap(scaledBitmap);
							return false;
						}
					}).
					submit();
			}
			else
				renderBitmap(settings.getContrast() > 0 ? scaledBitmap : sourceBitmap);
		}
	}

	private void renderBitmap(Bitmap background)
	{
		// Drops a result that arrives after renderPending was cleared elsewhere, for example by a
		// background change.
		if (!renderPending)
			return;
		final TextOnImageSettings settings = getSettings();
		// Decide which image to render from.
		Bitmap backgroundBitmap;
		// The effect bitmap is rebuilt only when contrast, hue, saturation or brightness differ
		// from the last render, or when there is no cached state.
		if (getSettings().hasImageEffects())
		{
			// Reapply the color effects when their settings changed
			if ((cachedSettings == null) || (settings.getContrast() != cachedSettings.getContrast())
				|| (settings.getHue() != cachedSettings.getHue())
				|| (settings.getSaturation() != cachedSettings.getSaturation())
				|| (settings.getBrightness() != cachedSettings.getBrightness()))
			{
				recycleEffectBitmap();
				effectBitmap = helpers.ImageUtils.applyColorEffects(
					background,
					settings.getSaturation(),
					settings.getHue(),
					settings.getBrightness());
			}
			backgroundBitmap = effectBitmap;
		}
		else
			backgroundBitmap = sourceBitmap;

		// Allocate the bitmap used to hold the final image.
		if (renderedBitmap == null)
		{
			// Use the background's config; fall back to a half-size RGB_565
			// bitmap when memory runs out.
			Bitmap.Config config = backgroundBitmap.getConfig();
			if (config == null)
				config = Bitmap.Config.ARGB_8888;

			try
			{
				renderedBitmap = Bitmap.createBitmap(
					sourceBitmap.getWidth(),
					sourceBitmap.getHeight(),
					config);
			}
			catch (OutOfMemoryError e)
			{
				renderedBitmap = Bitmap.createBitmap(
					sourceBitmap.getWidth() / 2,
					sourceBitmap.getHeight() / 2,
					Bitmap.Config.RGB_565);
			}
		}

		final Canvas canvas = new Canvas(renderedBitmap);
		// Scale if needed
		if (backgroundBitmap.getWidth() == renderedBitmap.getWidth())
		{
			canvas.drawBitmap(backgroundBitmap, 0f , 0f, null);
		}
		else
		{
			final Rect rect = new Rect();
			rect.set(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());
			canvas.drawBitmap(backgroundBitmap, null, rect, null);
		}

		final int imageHeight = renderedBitmap.getHeight();

		// Paint the watermark onto the canvas before the text.
		drawWatermark(canvas);

		// Render and draw the text
		if (util.StringUtils.isNotEmpty(overlayText))
		{
			// First shrinks the size in 0.5 steps until the text is at most 80 percent of the
			// height and keeps that as the fitted size, then grows it in 2-point steps until it
			// reaches 90 percent and uses that as the slider maximum. For example, shrinking from
			// 10 to 9.5 and growing to 11.5 puts the slider at 100 * 6.5 / 8.5 = 76.
			if (needsLayout)
			{
				// Shrink the text until it takes at most 80% of the image height.
				float heightPercent = (100f * measureTextHeight()) / imageHeight;
				while (heightPercent > 80f)
				{
					settings.setTextSize(SizeUnit.PERCENT, settings.getTextSize() - 0.5f);
					heightPercent = (100f * measureTextHeight()) / imageHeight;
				}
				float fittedSize = settings.getTextSize();
				// Find the size at which the text takes 90% of the height; it becomes the slider's maximum
				while (heightPercent < 90f)
				{
					settings.setTextSize(SizeUnit.PERCENT, settings.getTextSize() + 2f);
					heightPercent = (100f * measureTextHeight()) / imageHeight;
				}
				maxTextSize = settings.getTextSize();
				settings.setTextSize(SizeUnit.PERCENT, fittedSize);

				setSliderProgress(sizeSlider, settings.getTextSize(), getMinTextSize(), getMaxTextSize());
				// Start at the top
				settings.setTextTop(SizeUnit.PERCENT, 0);
				settings.setVerticalPlacement(TextPlacement.CENTER);
			}

			// Ensure the settings reference the working image size
			getSettings().setImageWidth(renderedBitmap.getWidth());
			getSettings().setImageHeight(renderedBitmap.getHeight());
			textHeight = getTextRenderer().drawText(canvas, getSettings(), font, overlayText, referenceText);
		}
		// needsLayout is cleared even without text, so fitting happens only once per fragment.
		needsLayout = false;
		renderPending = false;
		if (cachedSettings == null)
			cachedSettings = new TextOnImageSettings();
		// The copy becomes the baseline that later renders compare against to decide which bitmaps
		// to rebuild.
		cachedSettings.copyFrom(settings);

		// Render the new bitmap to the UI
		Activity host = getActivity();
		if (host != null)
		{
			// The bitmap is posted to the UI thread because this method can be reached from a
			// Glide listener as well as from UI events.
			host.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					imageView.setImageBitmap(renderedBitmap);
					imageView.requestLayout();
				}
			});
		}
	}

	/** Measure the text height for the current image size, text and font. */
	private int measureTextHeight()
	{
		// Ensure the settings reference the working image size
		getSettings().setImageWidth(renderedBitmap.getWidth());
		getSettings().setImageHeight(renderedBitmap.getHeight());
		return getTextRenderer().measureTextHeight(getSettings(), font, overlayText, referenceText);
	}

	private void drawWatermark(Canvas canvas)
	{
		String watermarkFilename = getWatermarkFilename();
		if (util.StringUtils.isEmpty(watermarkFilename))
			return;

		// Lazy load the watermark when needed
		if (watermarkBitmap == null)
			watermarkBitmap = helpers.ImageUtils.loadAssetBitmap(getAssetManager(), watermarkFilename);

		// Get the watermark size from project configuration
		model.PropertyList configuration = getProperties();
		// The margin, the width as a percent of the frame and the corner position come from the
		// project properties.
		int margin = configuration.getInt("text-on-image-watermark-margin");
		int percentWidth = configuration.getInt("text-on-image-watermark-width");
		styles.WatermarkPosition position = styles.WatermarkPosition.fromString(configuration.getString("text-on-image-watermark-position"));

		// The width is a share of the frame and the height keeps the watermark's aspect ratio: a
		// 1080-pixel frame at 20 percent gives 216, and a 400-by-100 watermark then becomes 54
		// high.
		int watermarkWidth = renderedBitmap.getWidth() * percentWidth / 100;
		int watermarkHeight = (int) ((((double)watermarkBitmap.getHeight() / (double)watermarkBitmap.getWidth()) * watermarkWidth));
		util.Position watermarkPos = styles.WatermarkPosition.calculate(position,
			renderedBitmap.getWidth(),
			renderedBitmap.getHeight(),
			watermarkWidth,
			watermarkHeight,
			margin);
		Rect watermarkRect = new Rect();
		watermarkRect.set(watermarkPos.getX(), watermarkPos.getY(), watermarkPos.getX() + watermarkWidth, watermarkPos.getY() + watermarkHeight);
		canvas.drawBitmap(watermarkBitmap, null, watermarkRect, null);
	}

	@Override
	public int getRequestCode()
	{
		return 75;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * A double tap asks the host to edit the text, subject to the feature check in
		 * editTextOnImage.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			editTextOnImage();
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY)
		{
			// Don't move text when scaling
			if (!scaling && renderedBitmap != null)
			{
				final TextOnImageSettings settings = getSettings();
				final float bitmapPixelsPerViewPixel = ((float)renderedBitmap.getWidth() / imageView.getWidth());
				// The left edge is kept at least 3 percent from the left and at least 3 percent
				// plus the text width from the right.
				final int xPixels = Math.max(percentToPixelsX(settings.getTextLeft()) - (int)(distanceX * bitmapPixelsPerViewPixel), percentToPixelsX(3));
				settings.setTextLeft(Math.min(pixelsToPercentX(xPixels), 100 - settings.getTextWidth() - 3));
				// Centred text is dragged from where it is drawn.
				if (settings.getVerticalPlacement() == TextPlacement.CENTER)
					settings.setTextTop(SizeUnit.PERCENT, pixelsToPercentY((renderedBitmap.getHeight() - textHeight) / 2));
				// The top is clamped between 3 percent and the height minus the text height minus
				// 3 percent, floored at 0. When the text is too tall for both bounds, the outer
				// Math.min picks the lower bound.
				final int yPixels = Math.min(
					Math.max(
						percentToPixelsY(settings.getTextTop()) - (int)(distanceY * bitmapPixelsPerViewPixel),
						percentToPixelsY(3)),
					Math.max(0, renderedBitmap.getHeight() - textHeight - percentToPixelsY(3)));
				settings.setTextTop(SizeUnit.PERCENT, pixelsToPercentY(yPixels));
				// Once dragged, the text uses its explicit top instead of being centred.
				settings.setVerticalPlacement(TextPlacement.NONE);
				renderPreview();
			}
			return true;
		}
	}

	private void editTextOnImage()
	{
		// Editing is offered only with a known collection that has the
		// "bc-allow-text-on-image-edit-text" feature enabled.
		if ((project != null) && project.getFeatures().isEnabled("bc-allow-text-on-image-edit-text"))
			listener.onTextEditRequested(project, book, overlayText, referenceText);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector scale)
		{
			final float currentWidth = getSettings().getTextWidth();
			// The new width is the scale factor times the current width; for example, 1.1 x 50 =
			// 55. applyTextWidth then caps it.
			final float newWidth = (scale.getScaleFactor() * currentWidth);
			applyTextWidth(newWidth);
			updateWidthSlider();
			renderPreview();

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// While scaling is set, onScroll ignores movement, so a pinch resizes the text without
			// also dragging it.
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			scaling = false;
		}
	}

	/**
	 * Whether the arguments hold a reference.
	 *
	 * @return true if a non-empty reference was passed
	 */
	public boolean hasReference()
	{
		final Bundle args = getArguments();
		// True only when the arguments exist and hold a non-empty "reference" string.
		return (args != null) && util.StringUtils.isNotEmpty(args.getString("reference"));
	}

	/** An image file has been chosen as background.
	 *  An empty path re-renders the current background.
	 *  */
	public void onImageChosen(String path)
	{
		// An empty path keeps the current background setting but still clears and reloads the
		// bitmaps.
		if (util.StringUtils.isNotEmpty(path))
			getSettings().setBackground(ImageSource.STORAGE, path);
		clearBitmaps();
		renderPreview();
	}

	/** Handles Text On Image specific actions. */
	public void onToolbarAction(int actionId)
	{
		// Action IDs 200 to 203 map to share image, share video, save image and save video; other
		// IDs are ignored.
		switch (actionId)
		{
			case 200:
				shareImage();
				break;
			case 201:
				shareVideo();
				break;
			case 202:
				saveImage();
				break;
			case 203:
				saveVideo();
				break;
			default:
				break;
		}
	}

	public void exportImage(int mode)
	{
		// The mode picks the permission code, and both checks must pass before anything is
		// written.
		int permissionCode = 204;
		if (mode == SHARE)
			permissionCode = 205;
		core.PermissionHelper permissionHelper = getPermissions();
		boolean allGranted = permissionHelper.hasPermission(permissionCode);
		if (allGranted)
			allGranted = permissionHelper.checkPermission(permissionCode);
		if (allGranted)
		{
			String filename = getExportPath(reference, "jpg");
			Uri imageURI = null;
			// On the media-store path only the file name is used, and the bitmap is written
			// through the content resolver.
			if (core.SystemUtils.useMediaStore())
			{
				// Save through the media store
				filename = getExportFilename(reference) + ".jpg";
				imageURI = saveToMediaStore(filename);
			}
			else
			{
				// Create the directory structure if necessary
				util.FileHelper.createDirectory(util.FileHelper.getDirectory(filename));

				// Write the image to the file
				if (saveJpeg(filename))
				{
					imageURI = getMediaFiles().getUriForFile(new File(filename));
					scanFile(filename);
				}
			}

			// Share or save the image
			if (imageURI != null)
			{
				if (mode == SHARE)
				{
					final widgets.ShareHelper sharing = new widgets.ShareHelper(getActivity(), getShareOptions());
					recordShare("image", reference);
					sharing.shareImage(localize("Share_Image"), imageURI, getReferenceTitle());
				}
				else
				{
					// The host gets the URI only on the media-store path and null otherwise.
					getTextOnImageHost().onImageSaved(filename, core.SystemUtils.useMediaStore() ? imageURI : null);
				}
			}
		}
	}

	/** Save the rendered image through the media store and return its URI. */
	private Uri saveToMediaStore(String filename)
	{
		// Writes renderedBitmap as a JPEG at quality 90 into the app's folder under the media
		// folder for that file name.
		String mediaFolder = getMediaFiles().getMediaFolder(filename);
		String folder = helpers.FileUtils.combine(mediaFolder, getApp().getFolderName());
		return helpers.ImageUtils.saveToMediaStore(getResolver(),
			renderedBitmap,
			filename,
			90,
			folder);
	}

	private boolean saveJpeg(String filename)
	{
		// Writes the current rendered frame at quality 90 and reports whether that succeeded; the
		// image export and the video build both depend on it.
		return helpers.ImageUtils.saveJpeg(renderedBitmap, filename, 90);
	}

	private void scanFile(String imagePathName)
	{
		helpers.FileUtils.scanFile(getHostActivity(), imagePathName);
	}

	private void registerPhotoPicker()
	{
		// The lambda routes the picked URI, or null, to onMediaPicked.
		if (isPhotoPickerAvailable())
			pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
				uri -> onMediaPicked(uri));
	}

	private void onMediaPicked(Uri uri)
	{
		if (uri != null)
		{
			// The picked URI is turned into a file name and handed to the host through
			// listener.onImageSaved; a null URI means nothing was picked.
			String filename = getMediaFiles().getFilename(uri);
			Log.d("AB-PhotoPicker", "Selected URI: " + uri);
			Log.d("AB-PhotoPicker", "Selected Filename: " + filename);
			listener.onImageSaved(filename);
		} else {
			Log.d("AB-PhotoPicker", "No media selected");
		}
	}

	private void choosePhoto()
	{
		// Falls back to the file picker when the system photo picker is missing, which is also
		// when pickMediaLauncher was never registered.
		if (isPhotoPickerAvailable())
			launchPhotoPicker();
		else
			launchFilePicker();
	}

	private void launchFilePicker()
	{
		// Opens the picker only when requestPermission returns true. The intent asks for images,
		// limited to JPEG and PNG through the extra MIME types.
		if (getPermissions().requestPermission(210))
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
			Activity activity = getActivity();
			// Started from the activity, so the result with request code 2000 is delivered to the
			// activity, not to this fragment.
			if (activity != null)
				activity.startActivityForResult(intent, 2000);
		}
	}

	private void launchPhotoPicker()
	{
		// Called only when the photo picker is available, which is when registerPhotoPicker
		// assigned the launcher; the request limits the picker to images.
		pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
			.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
			.build());
	}
}
