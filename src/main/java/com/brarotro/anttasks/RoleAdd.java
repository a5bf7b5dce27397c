package com.brarotro.anttasks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Extremely specific Ant task that works with a Roles file to insert roles into
 * deployment descriptor etc...
 */
public class RoleAdd extends Task
{
    private String rolesFile;
    private String folder;
    /**
     * Each entry is one trimmed line of the roles file: a role name, optionally followed by
     * principal names, split by the separators in getStringTokenizer.
     */
    private ArrayList roles = new ArrayList();	// each elem (String) is role name with optional space & space separated princ names

    /**
     * Execute the Task
     */
    public void execute() throws BuildException
    {
        BufferedReader in = null;
        try
        {
            // Read our Roles file
            File roleList = new File(getRolesFile());
            in = new BufferedReader(new InputStreamReader(new FileInputStream(roleList)));

            String line;
            while((line=in.readLine()) != null)
            {
                line = line.trim();
                if(line.length() == 0) continue;

                // Disregard comment lines
                int comment = line.indexOf('#');
                // A '#' at index 0 drops the whole line. Otherwise the text before it is
                // kept, untrimmed, which is harmless because the tokenizer splits on spaces.
                if(comment == -1)
                {
                    roles.add(line);
                } else if (comment >= 1)
                {
                	// keep the part before the comment
                	roles.add(line.substring(0,comment));
                }
            }
            log(roles.size() + " role(s) configured in role file " + roleList.getName());
            in.close(); in = null;
            // An empty role list fails the build before any descriptor is rewritten.
            if(roles.size() == 0) throw new BuildException("No roles configured in role file "+roleList.getPath());

            // Fixup the folder
            File folder = new File(getFolder());
            fixupFolder(folder);
        }
        catch(Exception ex)
        {
            throw new BuildException(ex);
        }
        finally
        {
            try
            {
                if(in!=null)
                {
                    in.close();
                }
            }
            catch(Exception ey){throw new BuildException(ey);}
        }
    }

    /**
     * Recurse through a folder, and find all files we need to fixup
     * @param folder
     * @throws IOException
     */
    void fixupFolder(File folder) throws IOException
    {
        if(folder == null) throw new IOException("Folder not found");
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // done.
        if(files == null) return;
        for(int loop=0; loop<files.length; loop++)
        {
            if(files[loop].isDirectory())
            {
                fixupFolder(files[loop]);
            }
            else
            {
                // ejb-jar.xml and web.xml get the security-role rewrite. The weblogic descriptors
                // get the role-assignment rewrite.
                if(files[loop].getName().equals("ejb-jar.xml") ||
                		files[loop].getName().equals("web.xml"))
                {
                    doEjbJar(files[loop]);
                }
                if(files[loop].getName().equals("weblogic-ejb-jar.xml") ||
                		files[loop].getName().equals("weblogic.xml"))
                {
                    doWebLogicEjbJar(files[loop]);
                }
            }
        }
    }

    /**
     * Do changes to the ejb-jar.xml file
     * @param file
     * @throws IOException
     */
    void doEjbJar(File file) throws IOException
    {
        BufferedReader in=null;
        BufferedWriter out=null;
        try
        {
            int changes = 0;	// number of changes to file
            // Output goes to a .tmp file beside the original and is then swapped in by renaming.
            // The .bak copy is deleted after the swap, so no backup remains.
            File dest = new File(file.getPath()+".tmp");
            log("Fixing Up: " + file.getPath());
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            out = new BufferedWriter(new FileWriter(dest));
            String line;
            boolean roleDone = false, roleRefDone = false;
            while((line=in.readLine()) != null)
            {
                // This is line matching, not XML parsing: the opening tag must be on its own line,
                // and the element must take exactly three lines (open, role-name, close), so two
                // more lines are skipped.
                if(line.indexOf("<security-role>") >= 0)
                {
                    // Skip the rest of the existing element
                    in.readLine();
                    in.readLine();

                    // If not done already, insert our roles
                    if(roleDone == false)
                    {
                        for(int roleLoop = 0; roleLoop < roles.size(); roleLoop++)
						{
						    // get just the role name
							String role = getStringTokenizer((String)roles.get(roleLoop)).nextToken();
                            out.write("<security-role>\n");
                            out.write("    <role-name>"+role+"</role-name>\n");
                            out.write("</security-role>\n");
                            changes++;
                        }
                        roleDone = true;
                    }
                }
                else if(line.indexOf("<security-role-ref>") >= 0)
                {
                    // Skip the rest of the existing element
                    in.readLine();
                    in.readLine();
                    in.readLine();

                    // If not done already, insert our roles
                    if(roleRefDone == false)
                    {
                        for(int roleLoop = 0; roleLoop < roles.size(); roleLoop++)
                        {
						    // get just the role name
							String role = getStringTokenizer((String)roles.get(roleLoop)).nextToken();
                            out.write("<security-role-ref>\n");
                            out.write("    <role-name>"+role+"</role-name>\n");
                            out.write("    <role-link>"+role+"</role-link>\n");
                            out.write("</security-role-ref>\n");
                            changes++;
                        }
                        roleRefDone = true;
                    }
                }
                else if(line.indexOf("<entity>") >= 0 || line.indexOf("<session>") >= 0 ||
                		line.indexOf("<servlet>") >= 0)
                {
                    // Reset for each bean or servlet, as each has its own security-role-refs
                    roleRefDone = false;
                    out.write(line); out.write("\n");
                }
                else
                {
                    out.write(line); out.write("\n");
                }
            }
            in.close(); in=null;
            out.close(); out=null;
            File backup = new File(file.getPath()+".bak");
            if(backup.exists()) backup.delete();
            // Here a failed backup is only printed, whereas doWebLogicEjbJar throws on it. A failed
            // replace throws, so the backup, then the only copy of the original, is not deleted.
            if(file.renameTo(backup) == false) System.out.println("Unable to backup original");
            if(dest.renameTo(file) == false) throw new IOException("Unable to replace original");
            backup.delete();
            // exception if no changes were made
            if (changes == 0)
            {
                throw new IllegalStateException("Made no changes to file " + file.getPath() + " - missing security elements");
            }
            log(changes + " Changes made");
        }
        finally
        {
            if(in!=null) in.close();
            if(out!=null) out.close();
        }
    }

    /**
     * Do changes to the weblogic-ejb-jar.xml file
     * @param file
     * @throws IOException
     */
    void doWebLogicEjbJar(File file) throws IOException
    {
        BufferedReader in = null;
        BufferedWriter out = null;
        try
        {
            int changes = 0;	// number of changes to file
            File dest = new File(file.getPath()+".tmp");
            log("Fixing Up: " + file.getPath());
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            out = new BufferedWriter(new FileWriter(dest));
            String line;
            boolean roleAssignDone = false;
            while((line=in.readLine()) != null)
            {
                if(line.indexOf("<security-role-assignment>") >= 0)
                {
                    // Read through the declaration, which may end on its opening line
                    String decl = line;
                    while(decl.indexOf("</security-role-assignment>") < 0)
                    {
                        decl = in.readLine();
                        if(decl == null) throw new IOException("No </security-role-assignment> in " + file.getPath());
                    }

                    // If not done already, insert our roles
                    if(roleAssignDone == false)
                    {
                        for(int roleLoop = 0; roleLoop < roles.size(); roleLoop++)
                        {
				            StringTokenizer st = getStringTokenizer((String)roles.get(roleLoop));
				            String role = st.nextToken(); // role name
				            String uname = null;	// role members

                            out.write("<security-role-assignment>\n"); 
                            out.write("    <role-name>"+role+"</role-name>\n");
				            // A role with no principals uses its own name as the principal. For
				            // example, "admin" gives principal admin, while "admin u1,u2" gives
				            // principals u1 and u2.
				            if (!st.hasMoreTokens())
				            {
                            	out.write("    <principal-name>"+role+"</principal-name>\n");
				            }
                            while(st.hasMoreTokens())
				            {
				                uname = st.nextToken();
                            	out.write("    <principal-name>"+ uname +"</principal-name>\n");
				            }
				            out.write("</security-role-assignment>\n");
                            changes++;
                        }
                        roleAssignDone = true;
                    }
                }
                else
                {
                    out.write(line); out.write("\n");
                }
            }
            in.close(); in=null;
            out.close(); out=null;
            File backup = new File(file.getPath()+".bak");
            if(backup.exists()) backup.delete();
            if(file.renameTo(backup) == false) throw new IOException("Unable to backup original");
            if(dest.renameTo(file) == false) throw new IOException("Unable to replace original");
            backup.delete();
            // exception if no changes were made
            if (changes == 0)
            {
                throw new IllegalStateException("Made no changes to file " + file.getPath() + " - missing security elements");
            }
            log(changes + " Changes made");
        }
        finally
        {
            if(in!=null) in.close();
            if(out!=null) out.close();
        }
    }

	/**
	 * Return a StringTokenizer set up to tokenize on whitespace, comma, semicolon, colon, equals, plus
	 * @param str
	 * @return StringTokenizer
	 */
	private StringTokenizer getStringTokenizer(String str)
	{
		// For example, "manager: u1, u2" tokenizes to manager, u1, u2.
		return new StringTokenizer(str, " \t,;:=+");
	}
    public void setRolesFile(String s)
    {
        this.rolesFile = s;
    }

    public String getRolesFile()
    {
        return this.rolesFile;
    }

    public void setFolder(String s)
    {
        this.folder = s;
    }

    public String getFolder()
    {
        return this.folder;
    }
}
