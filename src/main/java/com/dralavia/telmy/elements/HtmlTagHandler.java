/*
 * Html.TagHandler that writes list markers into the parsed text. Each ul item gets a new line, a
 * tab indent per nesting level and marker text; each ol item gets a new line and a running number.
 * All state lives on the instance, so one handler follows the tag order of one document.
 */
package com.dralavia.telmy.elements;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Parses HTML unordered and ordered list tags
 */
public class HtmlTagHandler implements Html.TagHandler
{
	public static String TAG = "HtmlTagHandler";

	boolean opened = false;
	boolean first = true;
	int index = 1;
	int sUL = 0;
	String parent = null;

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader)
	{
		if (tag.equals("ul"))        { parent = "ul"; if(opening) {sUL++;} else {sUL--;} }
		else if (tag.equals("ol"))   { parent = "ol"; if(opening) {index = 1;} }
		
		if (tag.equals("li"))
		{
			if (parent.equals("ul"))
			{
				if (opening)
				{
					// indent nested lists with one tab per extra level
					String temp = "";
					if(sUL > 1) {
						// Builds sUL-1 zeros, then turns each into a tab. At depth 3 the format is
						// %02d, which gives "00" and so two tabs.
						temp = String.format("%0" + (sUL-1) + "d", 0);
						temp = temp.replace("0", "\t");
					}
					
					output.append("\n" + (opened ? "\n" : "") + temp + "? ");
					opened = true;
				} else
				{
					opened = false;
				}
			} else
			{
				if (first)
				{
					output.append("\n" + index + ". ");
					first = false;
					index++;
				} else
				{
					first = true;
				}
			}
		}
	}
}
