package com.brarotro.anttasks.utils;

import java.io.File;
import java.io.FilenameFilter;

public class TldFileFilter implements FilenameFilter {

	public TldFileFilter() {

	}

	@Override
	public boolean accept(File dir, String name) {
		// Matches names ending in ".tld", case-sensitively, so "x.tld.bak" does not pass.
		if (name.endsWith(".tld")) {
			return true;
		}
		return false;
	}
}
