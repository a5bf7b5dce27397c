/*
 * Runs the RoleAdd task over a temporary dd folder. WEB-INF holds web.xml and weblogic.xml, and
 * META-INF holds ejb-jar.xml and weblogic-ejb-jar.xml, each seeded with one role named old. The
 * task reads role names from a roles file, and the first test expects the old role to be replaced
 * in every one of those descriptors. The second test expects a roles file with no role to fail the
 * build while web.xml stays as it was.
 */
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

	/**
	 * This is the role reference each session in ejb-jar.xml starts with; the expected output
	 * repeats it once per role, with old replaced by the role name.
	 */
	private static final String REF = "<security-role-ref>\n    <role-name>old</role-name>\n"
			+ "    <role-link>old</role-link>\n</security-role-ref>\n";

	/**
	 * These are set by addRoles before the task runs, so the assertions, including the catch block
	 * of the failing case, can read the files even when execute throws.
	 */
	private File webXml, weblogicXml, ejbJarXml, weblogicEjbJarXml;

	private void addRoles(String roles) throws Exception {
		File folder = tmp.newFolder("dd", "WEB-INF");
		webXml = new File(folder, "web.xml");
		Files.writeString(webXml.toPath(), WEB_XML);
		weblogicXml = new File(folder, "weblogic.xml");
		Files.writeString(weblogicXml.toPath(), "<weblogic-web-app>\n<security-role-assignment>\n"
				+ "    <role-name>old</role-name>\n    <principal-name>x</principal-name>\n"
				+ "</security-role-assignment>\n</weblogic-web-app>\n");
		File metaInf = tmp.newFolder("dd", "META-INF");
		ejbJarXml = new File(metaInf, "ejb-jar.xml");
		Files.writeString(ejbJarXml.toPath(), "<ejb-jar>\n<session>\n" + REF + "</session>\n<session>\n" + REF
				+ "</session>\n</ejb-jar>\n");
		weblogicEjbJarXml = new File(metaInf, "weblogic-ejb-jar.xml");
		Files.writeString(weblogicEjbJarXml.toPath(), "<weblogic-ejb-jar>\n<security-role-assignment>"
				+ "<role-name>old</role-name><principal-name>x</principal-name></security-role-assignment>\n"
				+ "<run-as-role-assignment/>\n</weblogic-ejb-jar>\n");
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
		// Each line is a role name, optionally followed by a colon and comma-separated principals;
		// a hash starts a comment even directly after a name, so the last line yields the role a.
		addRoles("# roles\nadmin\nmanager: u1, u2 # managers\na# one letter\n");

		assertEquals("<web-app>\n"
				+ "<security-role>\n    <role-name>admin</role-name>\n</security-role>\n"
				+ "<security-role>\n    <role-name>manager</role-name>\n</security-role>\n"
				+ "<security-role>\n    <role-name>a</role-name>\n</security-role>\n"
				+ "</web-app>\n", Files.readString(webXml.toPath()));
		// A role listed without principals, such as admin and a, is expected to get its own name
		// as its only principal.
		String assignments = "<security-role-assignment>\n    <role-name>admin</role-name>\n"
				+ "    <principal-name>admin</principal-name>\n</security-role-assignment>\n"
				+ "<security-role-assignment>\n    <role-name>manager</role-name>\n"
				+ "    <principal-name>u1</principal-name>\n    <principal-name>u2</principal-name>\n"
				+ "</security-role-assignment>\n"
				+ "<security-role-assignment>\n    <role-name>a</role-name>\n"
				+ "    <principal-name>a</principal-name>\n</security-role-assignment>\n";
		assertEquals("<weblogic-web-app>\n" + assignments + "</weblogic-web-app>\n",
				Files.readString(weblogicXml.toPath()));
		// Elements other than role assignments, here run-as-role-assignment, are expected to stay
		// after the new assignments.
		assertEquals("<weblogic-ejb-jar>\n" + assignments + "<run-as-role-assignment/>\n</weblogic-ejb-jar>\n",
				Files.readString(weblogicEjbJarXml.toPath()));
		String refs = "";
		for (String role : new String[] { "admin", "manager", "a" }) {
			refs += REF.replace("old", role);
		}
		assertEquals("<ejb-jar>\n<session>\n" + refs + "</session>\n<session>\n" + refs + "</session>\n</ejb-jar>\n",
				Files.readString(ejbJarXml.toPath()));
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
