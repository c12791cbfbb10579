package model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/** String properties by name. */
public class PropertyList extends HashMap<String, String>
{
	/** The properties of a JSON object (none for null). */
	public static PropertyList of(JSONObject json)
	{
		PropertyList list = new PropertyList();
		if (json != null)
		{
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				list.put(key, json.optString(key));
			}
		}
		return list;
	}

	public String getString(String key)
	{
		return get(key);
	}

	/** The value as a number, 0 when missing or not a number. */
	public int getInt(String key)
	{
		try
		{
			return Integer.parseInt(get(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** Whether the value is "true". */
	public boolean isEnabled(String key)
	{
		return "true".equals(get(key));
	}
}
