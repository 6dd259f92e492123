package com.dorvidex.customclass;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html.fromHtml leaves out: each <li> of a <ul> starts
 * a new line with a bullet, each <li> of an <ol> with its number.
 */
public class HTMLTagHandler implements Html.TagHandler {
	private final Deque<int[]> lists = new ArrayDeque<int[]>();	// per open list: {ordered ? 1 : 0, items so far}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
			if (opening) {
				lists.push(new int[]{tag.equalsIgnoreCase("ol") ? 1 : 0, 0});
			}
			else if (!lists.isEmpty()) {
				lists.pop();
				newLine(output);
			}
		}
		else if (tag.equalsIgnoreCase("li") && opening) {
			newLine(output);
			// An <li> outside any list gets a throwaway bullet entry, so it still shows a bullet
			// and nothing is counted.
			int[] list = lists.isEmpty() ? new int[]{0, 0} : lists.peek();
			// One tab for each enclosing list beyond the outermost: an item two lists deep gets
			// one tab, three deep gets two.
			for (int i = 1; i < lists.size(); i++) {
				output.append("\t");
			}
			list[1]++;
			output.append(list[0] == 1 ? list[1] + ". " : "\u2022 ");
		}
	}

	/**
	 * Breaks the line only if the text so far doesn't already end in one, so closing and opening
	 * tags in a row add no blank lines; empty output gets none.
	 */
	private static void newLine(Editable output) {
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
