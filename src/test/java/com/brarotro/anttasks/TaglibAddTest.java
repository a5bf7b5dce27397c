/*
 * Runs the TaglibAdd task on a temporary folder of tag library files and a web.xml, and checks
 * which taglib entries get added and where. Whitespace is removed and text before the web-app root
 * is cut off before comparing, so only the element content matters.
 */
package com.brarotro.anttasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaglibAddTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void addTaglibs(File tlddir, File webXml) {
		TaglibAdd task = new TaglibAdd();
		task.setProject(new Project());
		task.setTlddir(tlddir);
		task.setWebxmlfile(webXml.getPath());
		task.execute();
	}

	@Test
	public void addsOnlyTheTldFilesNotYetRegistered() throws Exception {
		File tlddir = tmp.newFolder("tld");
		// No entry is expected for the .bak file, which shows that only names ending in .tld
		// count.
		for (String name : new String[] { "foo.tld", "bar.tld", "old.tld.bak" }) {
			new File(tlddir, name).createNewFile();
		}
		File webXml = tmp.newFile("web.xml");
		Files.writeString(webXml.toPath(), "<web-app><display-name>w</display-name><taglib>"
				+ "<taglib-uri>bar.tld</taglib-uri><taglib-location>WEB-INF/bar.tld</taglib-location>"
				+ "</taglib></web-app>");

		addTaglibs(tlddir, webXml);

		String xml = Files.readString(webXml.toPath()).replaceAll("\\s", "");
		// The new foo entry is expected after display-name and ahead of the existing bar entry,
		// and bar is not added a second time.
		assertEquals("<web-app><display-name>w</display-name>"
				+ "<taglib><taglib-uri>foo.tld</taglib-uri><taglib-location>WEB-INF/foo.tld</taglib-location></taglib>"
				+ "<taglib><taglib-uri>bar.tld</taglib-uri><taglib-location>WEB-INF/bar.tld</taglib-location></taglib>"
				+ "</web-app>", xml.substring(xml.indexOf("<web-app>")));
	}

	@Test
	public void namesDifferingOnlyInCaseAreBothRegisteredByOneUri() throws Exception {
		File tlddir = tmp.newFolder("tld");
		new File(tlddir, "foo.tld").createNewFile();
		// On a file system that ignores case, this creates no second file; either way the expected
		// web.xml is unchanged.
		new File(tlddir, "FOO.tld").createNewFile();
		File webXml = tmp.newFile("web.xml");
		String taglib = "<taglib><taglib-uri>foo.tld</taglib-uri><taglib-location>WEB-INF/foo.tld</taglib-location></taglib>";
		Files.writeString(webXml.toPath(), "<web-app>" + taglib + "</web-app>");

		addTaglibs(tlddir, webXml);

		String xml = Files.readString(webXml.toPath()).replaceAll("\\s", "");
		assertEquals("<web-app>" + taglib + "</web-app>", xml.substring(xml.indexOf("<web-app>")));
	}

	@Test(expected = BuildException.class)
	public void tlddirThatIsNotAFolderFailsTheBuild() throws Exception {
		addTaglibs(tmp.newFile("foo.tld"), tmp.newFile("web.xml"));
	}
}
