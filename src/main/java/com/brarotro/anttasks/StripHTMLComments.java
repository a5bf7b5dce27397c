package com.brarotro.anttasks;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Strips HTML comments from the files of the given filesets, keeping only
 * comments that contain certain marker words.
 */
public class StripHTMLComments extends Task {
	protected Vector filesets = new Vector();
	private boolean backup = true;  // Saves backup copy file.NOTSTRIPPED in HTML file folder

	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}

	/**
	 * @throws BuildException
	 */
	public void execute() 
		throws BuildException {
		for (int i = 0; i < filesets.size(); i++) {
			FileSet fs = (FileSet) filesets.elementAt(i);
			DirectoryScanner ds = null;
			
			try
			{
				// A BuildException from one fileset is only logged, and the remaining filesets are
				// still processed.
				ds = fs.getDirectoryScanner(project);

				String[] files = ds.getIncludedFiles();
	              
				stripComments(ds.getBasedir(), files);
			}
			// catch build exception
			catch(BuildException e)
			{
				log(e.getMessage());
			}
		}
	}
	
	private String arrayToString(Object[] arr)
	{
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<arr.length;i++)
		{
			buf.append(arr[i].toString() + ", ");
		}
		
		return buf.toString();
	}
	
	/**
	 * @param dir the fileset's folder, which the names in files are relative to
	 * @param files
	 */
	private void stripComments(File dir, String[] files)
	{
		int numPre = 3, leftToWrite=numPre;
		BufferedOutputStream ostream=null;
		boolean inComment = false;
			String htmlComment = "";  // Accumulates the HTML comment

				for (int ic=0 ; ic<files.length ; ic++ ) 
				{
					System.out.println("files[" + ic + "]=[" + files[ic] + "]");
					// window holds the last four bytes read, window[0] the newest. The '?' fill
					// keeps "<!--" and "-->" from matching before four real bytes have been read.
					byte window[] = { '?', '?', '?', '?' }; 
					byte oneByte[] = { '?' };
					//  Open file to read, file name will be [original].htm.NOTSTRIPPED
						File hFile = new File (dir, files[ic]);
						String tmpPath = hFile.getPath();
						tmpPath += ".NOTSTRIPPED";
						File nsFile = new File (tmpPath);
						// The original is renamed to .NOTSTRIPPED and read from there, and the
						// stripped result is written under the original name.
						nsFile.delete();
						hFile.renameTo(nsFile);
					//  The stripped output is written under the original name
						hFile = new File (dir, files[ic]);
				
					try {
					//  Open file
						leftToWrite = numPre;
						inComment = false;	// a comment left open at the end of the last file ends there
						byte text[] = new byte[(int)nsFile.length()];
						FileInputStream fstream = new FileInputStream (nsFile);
						fstream.read(text);
						fstream.close();
					//  The output file stream
						ostream = new BufferedOutputStream(new FileOutputStream(hFile));
					//  Loop through input file
						for (int i=0; i<text.length; i++) 
						{
							for (int chg=3; chg>0; chg--) window[chg] = window[chg-1];
							window[0] = text[i];
							
							 // Start of HTML comment
								if (window[3]=='<' && window[2]=='!' && window[1]=='-' && window[0]=='-') 
								{
									inComment = true;
									htmlComment = "";
									oneByte[0] = window[3];
									htmlComment = htmlComment + new String(oneByte, StandardCharsets.ISO_8859_1);
									oneByte[0] = window[2];
									htmlComment = htmlComment + new String(oneByte, StandardCharsets.ISO_8859_1);
									oneByte[0] = window[1];
									htmlComment = htmlComment + new String(oneByte, StandardCharsets.ISO_8859_1);
								}
							//  Comment processing
								if (inComment == true) 
								{
									oneByte[0] = window[0];
									htmlComment = htmlComment + new String(oneByte, StandardCharsets.ISO_8859_1);
								//  End of comment, do your thing with comment
									if (
										(   window[2]=='-' && 
											window[1]=='-' &&
											window[0]=='>'   )
										) 
									{
									//  If it contains a marker word, keep it, otherwise skip
										inComment = false;
										leftToWrite = numPre;
										// Marker matching is case-sensitive and can fall anywhere
										// in the comment text.
										if (    htmlComment.indexOf("Copyright") != -1 ||
												htmlComment.indexOf("FOOTER") != -1 || 
												htmlComment.indexOf("HALF") != -1 || 
												htmlComment.indexOf("HEADER") != -1 || 
												htmlComment.indexOf("MEDIA") != -1 || 
												htmlComment.indexOf("NEED") != -1 || 
												htmlComment.indexOf("NEW") != -1 || 
												htmlComment.indexOf("PAGE") != -1) 
										{
											ostream.write(htmlComment.getBytes(StandardCharsets.ISO_8859_1));
										}
										htmlComment = null;
									}
								} else {
									// Output lags three bytes behind reading, because a byte is
									// written only when it reaches window[3]. leftToWrite skips the
									// window bytes at file start or after a comment: the '?' fill,
									// or the comment's "-->", which is already in htmlComment.
									if (i < numPre || leftToWrite > 0) {
										leftToWrite--;
									} else {
										ostream.write(window[3]);
									}
								}
						} // for (int i=0; i<text.length; i++) 
							// Writes the bytes still left in the window after the last read,
							// but those that leftToWrite still skips, and none of a comment left open.
							for (int chg=2; chg>=0; chg--) {
								if (leftToWrite > 0) leftToWrite--;
								else if (inComment == false) ostream.write(window[chg]);
							}
							ostream.flush();
							ostream.close();
								if (isBackup() == false) {
									nsFile.delete();
								}
					} catch (IOException e) {
						// Not a BuildException, which execute only logs: this fails the build.
						throw new UncheckedIOException(e);
					}
				}
			}

	/**
	 * @param backup whether to keep the .NOTSTRIPPED copy
	 */
	public void setBackup(boolean backup)
	{
		this.backup = backup;
	}
	/**
	 * @return boolean
	 */
	public boolean isBackup()
	{
		return backup;
	}
}
