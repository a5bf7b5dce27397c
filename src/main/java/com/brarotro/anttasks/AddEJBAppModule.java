/*
 * An Ant task that appends a module element, wrapping an ejb element whose text is the ejb
 * attribute, as the last child of the root of the XML file named by appFile, then writes the file
 * back in place. execute reads the file through getXmlDoc, builds the new elements, and passes the
 * document to saveDoc, which overwrites that same file. Any failure along the way, including a
 * parse that yields no document, ends as a BuildException. Running it twice adds the entry twice,
 * since existing modules are not checked.
 */
package com.brarotro.anttasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AddEJBAppModule extends Task {
   
	private String ejb;
	private File appFile;
   
	/**
	 * @return Returns the appFile.
	 */
	public File getAppFile() {
		return appFile;
	}
	/**
	 * @param appFile The appFile to set.
	 */
	public void setAppFile(File appFile) {
		this.appFile = appFile;
	}
	/**
	 * @param ejb The EJB module to add.
	 */
	public void setEjb(String ejb) {
		this.ejb = ejb;
	}
    /**
     * @return Returns the EJB module to add.
     */
    public String getEjb() {
    	return ejb;
    }

	/**
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void execute() throws BuildException {
		try {
			Document doc = getXmlDoc(getAppFile());
        	Element root = null;
        	// getXmlDoc returns null when parsing fails, so this turns that case into a build
        	// failure before root is used.
        	if(doc == null) throw new BuildException("DOC is NULL!");
        	else root = doc.getDocumentElement();
        	
            Element ejbElm = doc.createElement("ejb");
            ejbElm.appendChild(doc.createTextNode(getEjb()));
        	
        	Element moduleElm = doc.createElement("module");
        	moduleElm.appendChild(ejbElm);
        	
        	// appendChild puts the new module after every existing child of the root.
        	root.appendChild(moduleElm);
        	
        	saveDoc(doc, getAppFile());
			
		} catch(Exception ex) {
			throw new BuildException(ex);
		}
	}
	
    /**
     * Save a Document to the file specified
     * @param doc
     * @param file
     * @throws IOException
     */
    public synchronized void saveDoc(Document doc, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            String encoding = "US-ASCII";
            StringWriter strout = new StringWriter();
            // The document is serialized with indenting into memory first, then encoded with the
            // same charset the OutputFormat declares and written in one call.
            XMLSerializer serial = new XMLSerializer(strout,new OutputFormat(doc,encoding,true));
            serial.serialize(doc);
            byte[] xmlBytes = strout.toString().getBytes(encoding);
            out.write(xmlBytes);    	
        } finally {
            out.close();
        }
    }
    
	/**
	 * Return a DOM document read from the file specified.
	 */
	private Document getXmlDoc(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		DOMParser parser = new DOMParser();
		Document doc = null;
		try {
		    // Deferred expansion is turned off so the full DOM is built at once; the other
		    // features turn off validation and the loading of the external DTD and external
		    // entities.
		    parser.setFeature( "http://apache.org/xml/features/dom/defer-node-expansion", false);
		    parser.setFeature( "http://xml.org/sax/features/validation", false);
		    parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    parser.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(in));
			doc = parser.getDocument();
		} catch(Exception ex) {
			// Parse errors are only logged, so the method returns null. A file that cannot be
			// opened throws earlier, from FileInputStream.
			log("Error creating doc: " + ex);
		} finally {
			in.close();
		}
		return doc;
	}
	
}
