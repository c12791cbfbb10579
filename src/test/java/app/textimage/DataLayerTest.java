/*
 * JUnit checks of the data-layer classes: reference parsing, copying of text-on-image settings,
 * watermark placement arithmetic and lookups in the shipped config.json.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

import model.AppConfig;
import model.TextOnImageSettings;
import scripture.Reference;
import styles.Stylesheet;
import styles.WatermarkPosition;
import util.Position;

/** The rules of the data layer: references, settings, watermark placement and config.json lookups. */
public class DataLayerTest
{
	@Test
	public void referenceRoundTrip()
	{
		Reference reference = new Reference("C01.JHN.3.16-17");
		assertEquals("C01", reference.getCollectionId());
		assertEquals("JHN", reference.getBookId());
		assertEquals(3, reference.getChapterNumber());
		assertEquals("C01.JHN.3.16-17", reference.toReferenceString());
		// Both null and the empty string must give a reference with no collection and no book.
		for (String empty : new String[] { null, "" })
		{
			assertNull(new Reference(empty).getCollectionId());
			assertNull(new Reference(empty).getBookId());
		}
	}

	@Test
	public void settingsCopyAndImageEffects()
	{
		TextOnImageSettings settings = new TextOnImageSettings();
		assertFalse(settings.hasImageEffects());
		assertFalse(settings.hasBackground());
		settings.setContrast(3);
		settings.setTextColor(0xFF112233);
		settings.setBold(true);
		TextOnImageSettings copy = new TextOnImageSettings();
		copy.copyFrom(settings);
		assertTrue(copy.hasImageEffects());
		assertTrue(copy.isBold());
		assertEquals(settings.getTextColor(), copy.getTextColor());
		// With contrast back at 0, the hue of -5 must still count as an image effect, and the
		// source keeping contrast 3 shows that copyFrom left the two objects independent.
		copy.setContrast(0);
		copy.setHue(-5);
		assertTrue(copy.hasImageEffects());
		assertEquals(3, settings.getContrast());
	}

	@Test
	public void watermarkPositions()
	{
		// For a 100 × 200 image, a 20 × 20 mark and margin 10: right x = 100 − 20 − 10 = 70,
		// bottom y = 200 − 20 − 10 = 170, centre x = (100 − 20) / 2 = 40 and y = (200 − 20) / 2 =
		// 90.
		int[][] expected = { { 10, 10 }, { 70, 10 }, { 10, 170 }, { 70, 170 }, { 40, 90 } };
		String[] names = { "top-left", "top-right", "bottom-left", "bottom-right", "center" };
		for (int i = 0; i < names.length; i++)
		{
			Position position = WatermarkPosition.calculate(WatermarkPosition.fromString(names[i]), 100, 200, 20, 20, 10);
			assertEquals(names[i], expected[i][0], position.getX());
			assertEquals(names[i], expected[i][1], position.getY());
		}
		// An unknown name falls back to bottom-right.
		assertEquals(WatermarkPosition.BOTTOM_RIGHT, WatermarkPosition.fromString("nowhere"));
	}

	@Test
	public void configLookups() throws Exception
	{
		// The path is relative to the working directory, so the test has to run from the module
		// root.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
		AppConfig config = new AppConfig(json);
		Stylesheet stylesheet = new Stylesheet(json);
		assertEquals("#1E88E5", stylesheet.getColors().getColor("SliderProgressColor", stylesheet.getColorTheme()));
		assertNull(stylesheet.getColors().getColor("Missing", stylesheet.getColorTheme()));
		// The counts and names below are tied to the shipped config.json; changing that file means
		// changing these expectations.
		assertEquals(4, config.getImageSets().getImages("background").size());
		assertTrue(config.getImageSets().getImages("missing").isEmpty());
		assertEquals("DejaVu Sans", config.getFonts().getDefaultFont().getName());
		assertEquals("#FFFFFF", config.getStyleColorValue("ui.text-on-image", "color"));
		assertEquals("normal", config.getStylePropertyValue("ui.text-on-image", "font-weight"));
		assertNull(config.getStylePropertyValue("ui.text-on-image", "missing"));
		assertNull(config.getBookCollection(null));
		assertEquals("DejaVu Serif", config.getBookCollection("C01").getFontName(config.getBookCollection("C01").getBook("JHN")));
	}
}
