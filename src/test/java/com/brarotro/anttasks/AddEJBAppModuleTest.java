/*
 * Drives the AddEJBAppModule Ant task against a temporary application.xml and checks the rewritten
 * file. Each addModule call runs a fresh task with its own Project on the same file, so a later
 * call sees the earlier call's output.
 */
package com.brarotro.anttasks;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddEJBAppModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void addModule(File appFile, String ejb) {
		AddEJBAppModule task = new AddEJBAppModule();
		task.setProject(new Project());
		task.setAppFile(appFile);
		task.setEjb(ejb);
		task.execute();
	}

	@Test
	public void appendsEachModuleAfterTheExistingOnes() throws Exception {
		File appFile = tmp.newFile("application.xml");
		Files.writeString(appFile.toPath(), "<?xml version=\"1.0\"?>\n<application>\n"
				+ "  <module><web><web-uri>web.war</web-uri></web></module>\n</application>\n");

		addModule(appFile, "orders.jar");
		addModule(appFile, "billing.jar");

		// Whitespace is removed and only the end of the file is compared, so indentation and any
		// prolog the task writes don't matter; the EJB modules must follow the web module in call
		// order.
		String xml = Files.readString(appFile.toPath()).replaceAll("\\s", "");
		assertTrue(xml, xml.endsWith("<application><module><web><web-uri>web.war</web-uri></web></module>"
				+ "<module><ejb>orders.jar</ejb></module><module><ejb>billing.jar</ejb></module></application>"));
	}

	@Test(expected = BuildException.class)
	public void unparsableFileFailsTheBuild() throws Exception {
		File appFile = tmp.newFile("application.xml");
		// Neither the module nor the application element is closed, so the file can't be parsed.
		Files.writeString(appFile.toPath(), "<application><module>");
		addModule(appFile, "orders.jar");
	}
}
