/*
 * Runs the StripHTMLComments task through a FileSet that selects every .html file below a
 * temporary web folder, including the one in its sub folder. The tests check which comments are
 * removed and that a file without comments is left unchanged. They also check that, with backup
 * set, the original page is kept beside the stripped one under a .NOTSTRIPPED suffix.
 */
package com.brarotro.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StripHTMLCommentsTest {

	private static final String PAGE = "<html><!-- Copyright 2026 --><body>\n"
			+ "<!-- nav --><div>Hi<!-- x --> there</div>\n</body></html>\n<!-- end -->";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Strips the .html files of a folder that is not the working folder, in which folders are made first. */
	private File strip(boolean backup, String... folders) throws Exception {
		// Folders named in the argument are created before the pages, so a test can block a path
		// the task will need.
		File web = tmp.newFolder("web");
		for (String folder : folders) {
			new File(web, folder).mkdirs();
		}
		Files.writeString(new File(web, "a.html").toPath(), PAGE);
		new File(web, "sub").mkdir();
		Files.writeString(new File(web, "sub/b.html").toPath(), "ab");

		Project project = new Project();
		StripHTMLComments task = new StripHTMLComments();
		task.setProject(project);
		task.setBackup(backup);
		FileSet fs = new FileSet();
		fs.setProject(project);
		fs.setDir(web);
		fs.setIncludes("**/*.html");
		task.addFileset(fs);
		task.perform();
		return web;
	}

	@Test
	public void stripsCommentsButThoseWithMarkerWords() throws Exception {
		File web = strip(false);

		assertEquals("<html><!-- Copyright 2026 --><body>\n<div>Hi there</div>\n</body></html>\n",
				Files.readString(new File(web, "a.html").toPath()));
		assertEquals("ab", Files.readString(new File(web, "sub/b.html").toPath()));
		assertFalse(new File(web, "a.html.NOTSTRIPPED").exists());
	}

	@Test
	public void backupKeepsTheOriginal() throws Exception {
		File web = strip(true);

		assertEquals(PAGE, Files.readString(new File(web, "a.html.NOTSTRIPPED").toPath()));
	}

	@Test(expected = BuildException.class)
	public void fileThatCannotBeReadFailsTheBuild() throws Exception {
		// a.html cannot be moved aside to a.html.NOTSTRIPPED, a folder in the way, nor be read from there
		strip(true, "a.html.NOTSTRIPPED/x");
	}
}
