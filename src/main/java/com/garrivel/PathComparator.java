package com.garrivel;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the file browser's entries by name, ignoring case.
 */
public class PathComparator implements Comparator<File> {

	@Override
	public int compare(File first, File second) {
		return first.getName().compareToIgnoreCase(second.getName());
	}
}
