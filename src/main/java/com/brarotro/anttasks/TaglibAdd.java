package com.brarotro.anttasks;

import com.brarotro.anttasks.utils.TldFileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TaglibAdd extends Task {
   
   private File tlddir;
   private String webxmlfile;

	//  An array to hold the names of the tld files
	private String[] tldFiles;
   
   private Document doc;

	/**
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute() throws BuildException {
		try {
			if(tlddir.isDirectory() == false) {
				log("Not a directory.");
				throw new BuildException("tlddir value is not a directory.");
			}

			//  Collect the names of the .tld files within the directory
				TldFileFilter tldff = new TldFileFilter();
				// list returns bare names relative to tlddir, not paths.
				tldFiles = tlddir.list(tldff);
				log("Files=" + tldFiles.length);
				
	        ArrayList newTLDs = new ArrayList(tldFiles.length);
	        for(int i=0; i<tldFiles.length; i++) {
	        	newTLDs.add(tldFiles[i]);
			}

	        doc = getXmlDoc(webxmlfile);
        	Element root = null;
        	// A parse failure is only logged here, and the build still fails before saving.
        	if(doc == null) log("DOC is NULL!");
        	else root = doc.getDocumentElement();
        	
	        //get a list of all taglibs, find the uri in the nodes,
	        //if the file in the taglib dir exists as a taglib-uri in the web.xml
	        //then remove from file list. else add new tld value to web-xml
	        List taglibs = new ArrayList();
	        if(root != null) {
		        // Only direct children of the root named taglib are looked at.
		        NodeList nl = root.getChildNodes();
            	for(int i=0; i<nl.getLength(); i++) {
            		Node node = nl.item(i);
            		if(node.getNodeName().equals("taglib")) taglibs.add(node);
            	}
			} else log("ROOT is NULL!.");
	        
	        log("Past get taglibs.");
	        
		     Iterator taglibsIter = taglibs.iterator();
		     log("No. taglibs = " + taglibs.size());
		     while (taglibsIter.hasNext()) {
			     Element taglibElm = (Element) taglibsIter.next();
			     List uris = new ArrayList();
			     List locations = new ArrayList();

			     NodeList nl = taglibElm.getChildNodes();
            	for(int i=0; i<nl.getLength(); i++) {
            		Node node = nl.item(i);
            		if(node.getNodeName().equals("taglib-uri")) {
            			NodeList segments = node.getChildNodes();
            			for(int j=0; j<segments.getLength(); j++) {
							log("SubNodeLib " + segments.item(j).getNodeName() + " = " + segments.item(j).getNodeValue());
							uris.add(segments.item(j).getNodeValue());
						}
            		}
            		if(node.getNodeName().equals("taglib-location")) {
            			NodeList segments = node.getChildNodes();
            			for(int j=0; j<segments.getLength(); j++) {
							log("SubNodeLoc " + segments.item(j).getNodeName() + " = " + segments.item(j).getNodeValue());
							locations.add(segments.item(j).getNodeValue());
						}
            		}
            	}

            	//if file name exists in the element the remove from list
            	for(int i=0; i<newTLDs.size(); i++) {
					String file = (String) newTLDs.get(i);
					for(int j=0; j<uris.size(); j++) {
						// A tld is taken as already registered only if its bare file name equals a
						// taglib-uri, ignoring case. For example, foo.tld matches FOO.tld but not
						// /WEB-INF/foo.tld.
						if(file.equalsIgnoreCase((String)uris.get(j))) {
							// Step back so that the next name, now at i, is checked too
							newTLDs.remove(i--);
							log("Removed: " + file);
							break;
						}
					}
				}
		    }
	        
	        //now add the taglib entries
			for(Iterator iter = newTLDs.iterator(); iter.hasNext(); ) {
				String name = (String)iter.next();
				addTld(doc, name);
				log("Added " + name);
			}

			if(doc == null) throw new BuildException("Could not save: DOC is NULL");
        	saveDoc(doc, webxmlfile);

		} catch(Exception ex) {
			throw new BuildException(ex);
		}
	}

	public void setTlddir(File tlddir) {
		this.tlddir = tlddir;
	}

	public File getTlddir() {
		return tlddir;
	}

	public void setWebxmlfile(String webxmlfile) {
		this.webxmlfile = webxmlfile;
	}

	public String getWebxmlfile() {
		return webxmlfile;
	}

    /**
     * Add a taglib entry for the given tld file to the document.
     * @param doc
     * @param tldFileName
     */
    private void addTld(Document doc, String tldFileName) {
    	
    	// The uri is the bare file name and the location is "WEB-INF/" plus that name, for example
    	// foo.tld becomes WEB-INF/foo.tld, whatever tlddir is.
    	Element uriElm = doc.createElement("taglib-uri");
    	uriElm.appendChild(doc.createTextNode(tldFileName));
    	Element locElm = doc.createElement("taglib-location");
    	locElm.appendChild(doc.createTextNode("WEB-INF/"+tldFileName));
    	
    	Element newTag = doc.createElement("taglib");
    	newTag.appendChild(uriElm);
    	newTag.appendChild(locElm);
    	
    	//first find the first existing taglib element to place it in front of
    	Element root = doc.getDocumentElement();
    	NodeList nl = root.getChildNodes();
    	Node aNode = null;
    	for(int i=0; i<nl.getLength(); i++) {
    		aNode = nl.item(i);
    		if(aNode.getNodeName().equals("taglib")) break;
    		else aNode = null;
    	}
    	// With no taglib present, the entry is appended at the end of the root.
    	if(aNode == null) root.appendChild(newTag);//add to end if no taglibs
    	else root.insertBefore(newTag, aNode);
    	
    }

    /**
     * @param webxmlpath
     * @return Document
     */
    private Document getXmlDoc(String webxmlpath) throws FileNotFoundException {
        FileInputStream inStr = new FileInputStream(webxmlpath);
        Document doc = getXmlDoc(inStr);
        try {
            // A failure to close the stream becomes a BuildException, even after a successful
            // parse.
            inStr.close();
        } catch(Exception ex) {
            throw new BuildException(ex);
        }
    	return doc;
    }
    
    /**
     * @param is
     * @return the parsed document, or null if parsing failed
     */
    private Document getXmlDoc(InputStream is) {
        DOMParser parser = new DOMParser();
        Document doc = null;
        try {
            parser.setFeature( "http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature( "http://xml.org/sax/features/validation", false);
            parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature( "http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(is));
            doc = parser.getDocument();
        } catch(Exception ex) {
            log("Error creating doc: " + ex);
        }
        return doc;
    }
    
    /**
     * @param doc
     * @param webxmlPath
     * @throws IOException
     */
    public synchronized void saveDoc(Document doc, String webxmlPath) throws IOException {
    	log("Saving to " + webxmlPath);
        FileOutputStream out = new FileOutputStream(webxmlPath);
        try {
            saveDoc(doc, out);
        } finally {
            out.close();
        }
    }
    
    /**
     * The whole document is serialized to a string before anything is written. The stream is not
     * closed here; the caller closes it.
     */
    public synchronized void saveDoc(Document doc, OutputStream out) throws IOException {
        String encoding = "US-ASCII";
        StringWriter strout = new StringWriter();
        XMLSerializer serial = new XMLSerializer(strout,new OutputFormat(doc,encoding,true));
        serial.serialize(doc);
        byte[] xmlBytes = strout.toString().getBytes(encoding);
        out.write(xmlBytes);
    }
}
