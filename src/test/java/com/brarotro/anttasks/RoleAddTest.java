package com.brarotro.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoleAddTest {

	private static final String WEB_XML = "<web-app>\n<security-role>\n    <role-name>old</role-name>\n"
			+ "</security-role>\n</web-app>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File webXml, weblogicXml;

	private void addRoles(String roles) throws Exception {
		File folder = tmp.newFolder("dd", "WEB-INF");
		webXml = new File(folder, "web.xml");
		Files.writeString(webXml.toPath(), WEB_XML);
		weblogicXml = new File(folder, "weblogic.xml");
		Files.writeString(weblogicXml.toPath(), "<weblogic-web-app>\n<security-role-assignment>\n"
				+ "    <role-name>old</role-name>\n    <principal-name>x</principal-name>\n"
				+ "</security-role-assignment>\n</weblogic-web-app>\n");
		File rolesFile = tmp.newFile("roles.txt");
		Files.writeString(rolesFile.toPath(), roles);

		RoleAdd task = new RoleAdd();
		task.setProject(new Project());
		task.setRolesFile(rolesFile.getPath());
		task.setFolder(new File(tmp.getRoot(), "dd").getPath());
		task.execute();
	}

	@Test
	public void rewritesTheRolesOfEveryDescriptor() throws Exception {
		addRoles("# roles\nadmin\nmanager: u1, u2 # managers\na# one letter\n");

		assertEquals("<web-app>\n"
				+ "<security-role>\n    <role-name>admin</role-name>\n</security-role>\n"
				+ "<security-role>\n    <role-name>manager</role-name>\n</security-role>\n"
				+ "<security-role>\n    <role-name>a</role-name>\n</security-role>\n"
				+ "</web-app>\n", Files.readString(webXml.toPath()));
		assertEquals("<weblogic-web-app>\n"
				+ "<security-role-assignment>\n    <role-name>admin</role-name>\n"
				+ "    <principal-name>admin</principal-name>\n</security-role-assignment>\n"
				+ "<security-role-assignment>\n    <role-name>manager</role-name>\n"
				+ "    <principal-name>u1</principal-name>\n    <principal-name>u2</principal-name>\n"
				+ "</security-role-assignment>\n"
				+ "<security-role-assignment>\n    <role-name>a</role-name>\n"
				+ "    <principal-name>a</principal-name>\n</security-role-assignment>\n"
				+ "</weblogic-web-app>\n", Files.readString(weblogicXml.toPath()));
	}

	@Test
	public void rolesFileWithoutRolesFailsTheBuildAndLeavesDescriptors() throws Exception {
		try {
			addRoles("# no roles yet\n\n");
			fail("an empty roles file must fail the build");
		} catch (BuildException expected) {
			assertEquals(WEB_XML, Files.readString(webXml.toPath()));
		}
	}
}
