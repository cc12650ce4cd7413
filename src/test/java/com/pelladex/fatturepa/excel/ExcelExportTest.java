/*
 * Tests the spreadsheet export against the sample system and the template in stubs/. The first
 * test reads the real extraction and checks chosen cells of each workbook. The second runs the XML
 * export and then the spreadsheet export on two separate getData results, so each export gets its
 * own result. The rest build FATTUREPA rows with SampleSystem.rows to check contract blocks and
 * the messages of failing input.
 */
package com.pelladex.fatturepa.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelladex.fatturepa.system.SampleSystem.props;

import com.pelladex.fatturepa.properties.GeneralProps;
import com.pelladex.fatturepa.system.SampleSystem;
import com.pelladex.fatturepa.system.SystemData;
import com.pelladex.fatturepa.system.SystemManager;
import com.pelladex.fatturepa.system.SystemsFactory;
import com.pelladex.fatturepa.xml.XmlsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under -Dstubs: the sample system and the stand-in template in stubs/. */
class ExcelExportTest {

	/**
	 * A new directory is made for each test, so out.list() sees only the files that test wrote.
	 */
	@TempDir
	File out;

	@Test
	void fillsOneWorkbookPerInvoiceFromTheTemplate() throws Exception {
		GeneralProps gp = props("FATLIB", out);
		SystemManager sMgr = SystemsFactory.get().getManager(gp);
		// createFiles returns the workbooks in invoice order, one for each FATVAT and FATNUM pair.
		List<File> files = ExcelsFactory.get().getManager(gp).createFiles(sMgr.getData());

		// Each name is the VAT code, "_" and the invoice number, with the ".xls" extension.
		assertEquals(List.of(new File(out, "IT02345678901_0000042.xls"), new File(out, "IT09876543210_0000043.xls")), files);
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(files.get(0)))) {
			// Row and cell numbers are zero-based, as POI counts them.
			assertEquals("Fattura", cell(wb, "Dati generali", 6, 4));
			assertEquals("30/11/2026", cell(wb, "Dati generali", 8, 4));
			assertEquals("1220,00", cell(wb, "Dati generali", 10, 4));
			assertEquals("Sostituzione valvole", cell(wb, "Linea 2", 8, 4));
			// The same cell reads differently for the two invoices (compare the second workbook),
			// so the value follows each invoice's own rows.
			assertEquals("Scissione dei pagamenti", cell(wb, "Linea 1", 20, 4));
			// CondizioniPagamento is an "X" row.
			assertEquals("Pagamento completo", cell(wb, "Dati pagamento", 6, 4));
			assertEquals("Bonifico", cell(wb, "Dati pagamento", 12, 4));
			// The due date sits in column 8, not column 4 like the other values.
			assertEquals("31/12/2026", cell(wb, "Dati pagamento", 14, 8));
		}
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(files.get(1)))) {
			assertEquals("IVA ad esigibilità immediata", cell(wb, "Linea 1", 20, 4));
			assertEquals("RIBA", cell(wb, "Dati pagamento", 12, 4));
		}
	}

	@Test
	void bothExportsRunInOnePassOverTheSameData() throws Exception {
		GeneralProps gp = props("FATLIB", out);
		SystemManager sMgr = SystemsFactory.get().getManager(gp);
		SystemData first = sMgr.getData();
		Statement firstStatement = first.getData().getStatement();
		XmlsFactory.get().getManager(gp).createFiles(first);
		// The XML pass has consumed the first result, so the spreadsheet pass calls getData again
		// for a fresh one.
		ExcelsFactory.get().getManager(gp).createFiles(sMgr.getData());
		// After the XML pass, the statement of the result it was given is closed.
		assertTrue(firstStatement.isClosed());
		String[] names = out.list();
		Arrays.sort(names);
		// Sorting makes the listing predictable. Both kinds of file share one directory, and their
		// names don't clash.
		assertEquals(List.of("IT0234567890100_00042.xml", "IT02345678901_0000042.xls", "IT0987654321000_00043.xml", "IT09876543210_0000043.xls"), List.of(names));
	}

	@Test
	void unknownCodesAndTooManyLinesFailWithTheirMessage() throws Exception {
		// Row order sets FATPRG, so NumeroLinea comes first and opens the line that the unknown
		// Natura code then hits.
		assertEquals("Tipologia di IVA N9 non prevista", fails(
				new String[] { "IT1", "0000001", "NumeroLinea", "1", "E" },
				new String[] { "IT1", "0000001", "Natura", "N9", "E" }));
		assertEquals("Nel documento sono state trovate troppe righe di corpo (al massimo vi possono essere 30 righe)", fails(
				new String[] { "IT1", "0000001", "NumeroLinea", "31", "E" },
				new String[] { "IT1", "0000001", "Descrizione", "Riga 31", "E" }));
	}

	@Test
	void eachContractKeepsItsLineReferences() throws Exception {
		// The second "R" row for DatiContratto opens a new contract, so CTR-2 and CIG-2 belong to
		// it and not to the first.
		SystemData sd = SampleSystem.rows(
				new String[] { "IT1", "0000001", "DatiGenerali", "", "/" },
				new String[] { "IT1", "0000001", "DatiContratto", "", "R" },
				new String[] { "IT1", "0000001", "RiferimentoNumeroLinea", "1", "E" },
				new String[] { "IT1", "0000001", "RiferimentoNumeroLinea", "2", "E" },
				new String[] { "IT1", "0000001", "RiferimentoNumeroLinea", "3", "E" },
				new String[] { "IT1", "0000001", "DatiContratto", "", "R" },
				new String[] { "IT1", "0000001", "IdDocumento", "CTR-2", "E" },
				new String[] { "IT1", "0000001", "CodiceCIG", "CIG-2", "E" });
		List<File> files = ExcelsFactory.get().getManager(props("FATLIB", out)).createFiles(sd);
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(files.get(0)))) {
			// The first contract's third reference reads "3", and the second contract's fields
			// land lower, at rows 87 and 89.
			assertEquals("3", cell(wb, "Dati contratti", 81, 4));
			assertEquals("CTR-2", cell(wb, "Dati contratti", 87, 4));
			assertEquals("CIG-2", cell(wb, "Dati contratti", 89, 4));
		}
	}

	/** The failing invoice comes after a good one, whose file must not stay behind. */
	private String fails(String[]... line) throws Exception {
		// Rows 1 to 3 open the body, a DatiBeniServizi block and one DettaglioLinee repeat, so the
		// caller's "E" rows fall into a body line of invoice IT1.
		String[][] rows = new String[4 + line.length][];
		rows[0] = new String[] { "IT0", "0000001", "FatturaElettronicaBody", "", "" };
		rows[1] = new String[] { "IT1", "0000001", "FatturaElettronicaBody", "", "" };
		rows[2] = new String[] { "IT1", "0000001", "DatiBeniServizi", "", "/" };
		rows[3] = new String[] { "IT1", "0000001", "DettaglioLinee", "", "R" };
		System.arraycopy(line, 0, rows, 4, line.length);
		SystemData sd = SampleSystem.rows(rows);
		ExcelManager eMgr = ExcelsFactory.get().getManager(props("FATLIB", out));
		String message = assertThrows(RuntimeException.class, () -> eMgr.createFiles(sd)).getMessage();
		// The directory must be empty after the failure, so the file of invoice IT0, written
		// first, must be gone.
		assertEquals(0, out.list().length);
		return message;
	}

	private static String cell(HSSFWorkbook wb, String sheet, int row, int cell) throws IOException {
		return wb.getSheet(sheet).getRow(row).getCell(cell).getStringCellValue();
	}

}
