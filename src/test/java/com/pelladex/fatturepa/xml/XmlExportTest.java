/*
 * Tests the XML export against the sample system and the stylesheet in stubs/. The first test
 * reads the real extraction, checks the file names and HTML renderings, and checks fields of the
 * first document. The other tests build FATTUREPA rows with SampleSystem.rows to check how
 * documents are split, or set a library that doesn't exist so the extraction fails.
 */
package com.pelladex.fatturepa.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelladex.fatturepa.system.SampleSystem.props;

import com.pelladex.fatturepa.properties.GeneralProps;
import com.pelladex.fatturepa.system.SampleSystem;
import com.pelladex.fatturepa.system.SystemData;
import com.pelladex.fatturepa.system.SystemManager;
import com.pelladex.fatturepa.system.SystemsFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Runs under -Dstubs: the sample system in stubs/ and the stand-in stylesheet. */
class XmlExportTest {

	@TempDir
	File out;

	@Test
	void exportsOneRenderedInvoicePerDocument() throws Exception {
		GeneralProps gp = props("FATLIB", out);
		SystemManager sMgr = SystemsFactory.get().getManager(gp);
		// createFiles returns the rendered HTML files, while the XML documents are written to out.
		List<File> html = XmlsFactory.get().getManager(gp).createFiles(sMgr.getData());

		String[] names = out.list();
		Arrays.sort(names);
		// Only the XML documents are listed, so the HTML files aren't kept in out.
		assertEquals(List.of("IT0234567890100_00042.xml", "IT0987654321000_00043.xml"), List.of(names));
		assertEquals(2, html.size());
		for (File f : html) {
			assertTrue(f.getName().endsWith(".html"));
			assertTrue(Files.readString(f.toPath()).contains("Pelladex Srl"));
		}

		XPath xp = XPathFactory.newInstance().newXPath();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out, names[0]));
		// The versione attribute differs between the two invoices: FPA12 here, FPR12 for the
		// second.
		assertEquals("FPA12", doc.getDocumentElement().getAttribute("versione"));
		// "/" then "R" then "E"; "X" under the block; "T" under the last "E"; "R" after "X".
		assertEquals("01234567890", xp.evaluate("/*/FatturaElettronicaHeader/DatiTrasmissione/IdTrasmittente/IdCodice", doc));
		assertEquals("FPA12", xp.evaluate("/*/FatturaElettronicaHeader/DatiTrasmissione/FormatoTrasmissione", doc));
		assertEquals("Pelladex Srl", xp.evaluate("/*/FatturaElettronicaHeader/CedentePrestatore/DatiAnagrafici/Anagrafica/Denominazione", doc));
		assertEquals("MP05", xp.evaluate("/*/FatturaElettronicaBody/DatiPagamento/DettaglioPagamento/ModalitaPagamento", doc));
		// The sample invoice has two body lines, each its own DettaglioLinee element.
		assertEquals("2", xp.evaluate("count(/*/FatturaElettronicaBody/DatiBeniServizi/DettaglioLinee)", doc));

		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out, names[1]));
		assertEquals("FPR12", doc.getDocumentElement().getAttribute("versione"));
	}

	@Test
	void eitherKeyChangeStartsANewDocument() throws Exception {
		// The first two rows differ only in FATNUM, the last two only in FATVAT. Each change
		// starts a new document, giving three.
		SystemData sd = SampleSystem.rows(
				new String[] { "IT1", "0000001", "FatturaElettronicaHeader", "", "" },
				new String[] { "IT1", "0000002", "FatturaElettronicaHeader", "", "" },
				new String[] { "IT2", "0000002", "FatturaElettronicaHeader", "", "" });
		XmlsFactory.get().getManager(props("FATLIB", out)).createFiles(sd);
		String[] names = out.list();
		Arrays.sort(names);
		// For example, VAT IT1 with number 0000001 gives IT100_00001.xml.
		assertEquals(List.of("IT100_00001.xml", "IT100_00002.xml", "IT200_00002.xml"), List.of(names));
	}

	@Test
	void aWrongLibraryFailsTheExtraction() {
		SystemManager sMgr = SystemsFactory.get().getManager(props("NOLIB", out));
		// Connecting with a library that doesn't exist makes getData throw an SQLException whose
		// message names the library.
		SQLException e = assertThrows(SQLException.class, sMgr::getData);
		assertTrue(e.getMessage().contains("NOLIB"), e.getMessage());
	}

}
