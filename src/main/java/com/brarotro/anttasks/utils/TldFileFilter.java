package com.brarotro.anttasks.utils;

import java.io.File;
import java.io.FilenameFilter;

public class TldFileFilter implements FilenameFilter {

	public TldFileFilter() {

	}

	@Override
	public boolean accept(File dir, String name) {
		// Matches ".tld" anywhere in the name, case-sensitively, so "x.tld.bak" passes.
		if (name.lastIndexOf(".tld") > -1) {
			return true;
		}
		return false;
	}
}
