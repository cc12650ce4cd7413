/*
 * Turns ordered FATTUREPA rows from a SystemData into one electronic-invoice XML file per
 * VAT-number and document-number pair, then renders each file to HTML in the temp directory
 * through an XSL stylesheet. createFiles walks the rows; when the key pair changes it writes the
 * previous document, builds the next output file and a fresh DOM root, and addBody then places
 * each row's element according to its FATTIP code, using the cursor elements kept in
 * InnerDocument. Rows must arrive grouped by key pair, as the ordered query supplies.
 */
package com.pelladex.fatturepa.xml;

import com.pelladex.fatturepa.helpers.FileHelper;
import com.pelladex.fatturepa.properties.GeneralProps;
import com.pelladex.fatturepa.system.SystemData;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlsManager {
	
	private final GeneralProps properties;
	private final Transformer transformer;
	private final Transformer transformerHtml;
	private final DocumentBuilder builder;
	
	/**
	 * The stylesheet comes from the fatturepa.stylesheet system property, else the public URL, and
	 * is parsed here, so an unreachable stylesheet makes construction throw.
	 */
	XmlsManager(GeneralProps properties) throws TransformerConfigurationException, TransformerFactoryConfigurationError, ParserConfigurationException {
		this.properties = properties;
		TransformerFactory tf = TransformerFactory.newInstance();
		this.transformer = tf.newTransformer();
		this.transformerHtml = tf.newTransformer(new StreamSource(System.getProperty("fatturepa.stylesheet", "https://www.fatturapa.gov.it/export/fatturazione/sdi/fatturapa/v1.2/fatturapa_v1.2.xsl")));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		this.builder = dbf.newDocumentBuilder();
	}
	
	public List<File> createFiles(SystemData sd) {
		ResultSet rs = sd.getData();
		// Start values not expected in real keys, so the first row counts as a change.
		String pre1 = "§";
		String pre2 = "§";
		List<File> filesO = new ArrayList<>();
		File actFile = null;
		InnerDocument actDoc = null;
		try {
			while(rs.next()) {
				boolean changed = !rs.getString("FATVAT").equals(pre1) || !rs.getString("FATNUM").equals(pre2);
				if(changed) {
					// On the first change both file and document are null and writeXml returns at
					// once.
					writeXml(actFile, actDoc);
					// A null file means the user declined to replace it: the document is skipped.
					actFile = buildOutFile(pre1 = rs.getString("FATVAT"), pre2 = rs.getString("FATNUM"));
					if(actFile != null)
						filesO.add(actFile);
					// The FormatoTrasmissione value for this key becomes the root version
					// attribute.
					actDoc = this.buildHeader(sd.getDocType(new SystemData.VATKey(pre1, pre2)));
				}
				this.addBody(actDoc, rs.getString("FATTAG").trim(), rs.getString("FATDAT").trim(), rs.getString("FATTIP").trim());
			}
			// Writes the last document, which no later key change would trigger.
			writeXml(actFile, actDoc);
		} catch (SQLException | URISyntaxException | TransformerException | IOException  e) {
			e.printStackTrace();
			// Deletes the XML files created in this run before rethrowing as an unchecked
			// exception.
			removeFiles(filesO);
			throw new RuntimeException("Attenzione rilevato errore in fase di creazione dei files di xml, rilanciare il processo");
		}
		try {
			// If HTML rendering fails, the XML files are returned instead, so callers may receive
			// either kind.
			return buildOFiles(filesO);
		} catch (Exception e) {
			return filesO;
		}
	}
		
	/**
	 * Creates the root p:FatturaElettronica element with its namespace and schema attributes, and
	 * points every cursor at it so the first row's element attaches under the root.
	 */
	private InnerDocument buildHeader(String type) {
		InnerDocument iDoc = new InnerDocument(builder.newDocument());
		Element rootElement = iDoc.doc.createElement("p:FatturaElettronica");
		iDoc.doc.setXmlStandalone(true);
		iDoc.doc.appendChild(rootElement);
		Attr attr = iDoc.doc.createAttribute("versione");
		attr.setValue(type);
		rootElement.setAttributeNode(attr);
		attr = iDoc.doc.createAttribute("xmlns:xsi");
		attr.setValue("http://www.w3.org/2001/XMLSchema-instance");
		rootElement.setAttributeNode(attr);
		attr = iDoc.doc.createAttribute("xmlns:p");
		attr.setValue("http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2");
		rootElement.setAttributeNode(attr);
		attr = iDoc.doc.createAttribute("xmlns:ds");
		attr.setValue("http://www.w3.org/2000/09/xmldsig#");
		rootElement.setAttributeNode(attr);
		attr = iDoc.doc.createAttribute("xsi:schemaLocation");
		attr.setValue("http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2 fatturaordinaria_v1.2.xsd");
		rootElement.setAttributeNode(attr);
		iDoc.preelementE = rootElement;
		iDoc.preelementR = rootElement;
		iDoc.preroot = rootElement;
		iDoc.priroot = rootElement;
		iDoc.preelementR1 = rootElement;
		return iDoc;
	}
	
	/**
	 * FATTIP selects the parent: "" appends under the root and resets every cursor to the new
	 * element; "/" appends under the latest "" element; "R" appends under the latest "/" or "X";
	 * "E" adds a text element under the latest R-cursor; "X" is like "R" with text; "T" adds text
	 * under the latest non-T element. Any other code creates an element that is never attached.
	 * Example: A "", B "/", C "R", D "E" with value 7 gives A/B/C/D=7.
	 */
	public void addBody(InnerDocument iDoc, String tag, String value, String type)  {
	    Element newelement = iDoc.doc.createElement(tag);
	    switch (type) {
		case "/": iDoc.preroot.appendChild(newelement);
				  iDoc.preelementE = newelement;
				  iDoc.preelementR1 = newelement;
				  iDoc.preelementR = newelement;
				  break;
		case "R": iDoc.preelementR1.appendChild(newelement);
				  iDoc.preelementE = newelement;
				  iDoc.preelementR = newelement;
				  break;
		case "E": newelement.appendChild(iDoc.doc.createTextNode(value));
				  iDoc.preelementR.appendChild(newelement);
		  		  iDoc.preelementE = newelement;
		          break;
		case "X": iDoc.preelementR1.appendChild(newelement);
				  iDoc.preelementE = newelement;
				  iDoc.preelementR = newelement;
		  		  newelement.appendChild(iDoc.doc.createTextNode(value));
		          break;
		case "T": newelement.appendChild(iDoc.doc.createTextNode(value));
				  iDoc.preelementE.appendChild(newelement);
		          break; 
		case "": iDoc.priroot.appendChild(newelement);
				 iDoc.preelementE = newelement;
				 iDoc.preelementR = newelement;
		  		 iDoc.preelementR1 = newelement;
		  		 iDoc.preroot = newelement;
		          break;
		}
	}
	
	private void writeXml(File actFile, InnerDocument actDoc) throws TransformerException, IOException {
		// Skips documents whose output file was declined, and the initial empty state.
		if(actDoc == null || actFile == null)
			return;
		DOMSource source = new DOMSource(actDoc.doc);
	    final StreamResult result = new StreamResult(actFile);
		transformer.transform(source, result);
	}
	
	private List<File> buildOFiles(List<File> files) throws TransformerException, IOException {
		List<File> oFiles = new ArrayList<>();
		for(File file : files) {
			// System.nanoTime keeps names distinct within the temp directory during one run.
			File f = new File(System.getProperty("java.io.tmpdir") + File.separator + "FTPA" + System.nanoTime() + ".html");
			StreamResult result = new StreamResult(f);
			transformerHtml.transform(new StreamSource(file), result);
			oFiles.add(f);
		}
		return oFiles;
	}
	
	/**
	 * Moves leading characters of the trimmed number onto the VAT part until five remain: VAT
	 * IT123 and number 0001234 give IT12300_01234.xml.
	 */
	private File buildOutFile(String vat, String nbr) throws URISyntaxException {
		String s1 = vat.trim();
		String s2 = nbr.trim();
		while(s2.length() > 5) {
			s1 += s2.substring(0,1);
			s2 = s2.substring(1);
		}
		String name = new StringBuilder(s1).append("_").append(s2).append(".xml").toString();
		return FileHelper.get().buildFile(properties.getOutputDir(), name);
	}
	
	/**
	 * Deletes each listed XML file, ignoring whether deletion succeeds.
	 */
	private void removeFiles(List<File> files) {
		for(File file : files) {
			file.delete();
		}
	}
	
	void close() {
		
	}
	
	/**
	 * One DOM under construction plus the cursor elements addBody attaches to; priroot stays the
	 * root element for the whole document.
	 */
	private class InnerDocument {
		
		private final Document doc;
		private Element preelementR = null;
		private Element preelementE = null;
		private Element preroot = null;
		private Element priroot = null;
		private Element preelementR1 = null;
		
		InnerDocument(Document doc) {
			this.doc = doc;
		}
			
	}

}
