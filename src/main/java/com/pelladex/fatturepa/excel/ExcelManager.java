package com.pelladex.fatturepa.excel;

import com.pelladex.fatturepa.helpers.FileHelper;
import com.pelladex.fatturepa.properties.GeneralProps;
import com.pelladex.fatturepa.system.SystemData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Classe per la scrittura dei files di excel: ogni fattura PA letta dal data provider
 * viene riportata in un file di excel costruito a partire dal template.
 */
public class ExcelManager {

    /** Formato data lato host */
    private final DateFormat DATE_HOST = new SimpleDateFormat("yyyy-MM-dd");

    /** Formato data lato client */
    private final DateFormat DATE_CLIENT = new SimpleDateFormat("dd/MM/yyyy");
    
    /** Proprieta' generali */
    private final GeneralProps properties;
    
    /** Dati di sistema */
    private SystemData systemData = null;
    
    /**
     * Costruttore
     * @param properties proprieta' generali
     */
    ExcelManager(GeneralProps properties) {
        // Both date formats are instance fields and SimpleDateFormat is not thread-safe, so one
        // instance must not run createFiles concurrently.
        this.properties = properties;
    }
    
    /**
     * Crea i files di excel nella cartella di output
     * @param systemData superclasse per l'accesso ai dati di data provider
     * @return lista dei files creati
     */
    public List<File> createFiles(SystemData systemData) {
        // Kept so that buildStatus can look up the VAT data for each invoice.
        this.systemData = systemData;
        ResultSet rs = systemData.getData();

        /* Inizializzazione */
        String prevVat = "§";
        String prevNbr = "§";
        boolean diversi = false;
        List<File> files = new ArrayList<>();
        File current = null;
        FatturaPASts status = null; // null al giro 0

        try {
            while(rs.next()) {
                /* Nuova fattura al cambio di partita IVA o numero */
                diversi = !rs.getString("FATVAT").equals(prevVat) || !rs.getString("FATNUM").equals(prevNbr);
                if (diversi) {
                    // Saves the finished invoice before its state is replaced. On the first row
                    // status is still null, so writeWb does nothing.
                    writeWb(status, current);
                    // The assignments inside the call must run before buildStatus, which uses
                    // prevVat and prevNbr as the lookup key. Keys are compared and looked up
                    // untrimmed; only the file name trims them.
                    current = buildOutFile(prevVat = rs.getString("FATVAT"), prevNbr = rs.getString("FATNUM"));
                    status = buildStatus(prevVat, prevNbr);
                    files.add(current);
                }            
                // Per il contenuto (top, middle, deep)
                String tag   = rs.getString("FATTAG").trim();
                String value = rs.getString("FATDAT").trim();
                String tipo = rs.getString("FATTIP").trim();
                
                populateSheet(status, tag, value, tipo); 
            }
            // Saves the last invoice, which no key change will close. With an empty result set
            // nothing is written and the returned list is empty.
            writeWb(status, current);
            return files;
        } catch (SQLException | IOException | URISyntaxException e) {
            e.printStackTrace();
            // Deletion covers every file in the list, including invoices already written.
            removeFiles(files);
            throw new RuntimeException("Attenzione rilevato errore in fase di creazione dei files di excel, rilanciare il processo");
        } catch (RuntimeException e) {
            // A RuntimeException thrown while populating removes the files too, keeping its message.
            removeFiles(files);
            throw e;
        }
    }
    
    /**
     * Scrivi il contenuto nel rispettivo workbook
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     * @param level livello a livello di comprensione di XML
     */
    private void populateSheet(FatturaPASts iStatus, String tag, String value, String level) {
        
        // The level is set from FATTIP before anything else, since both branches below index the
        // status array by it.
        iStatus.setLevel(level);
        // An empty value marks a section opening. Its status is stored at the current level and
        // copied to all deeper levels. A tag unknown to Status stores null, so the fields under it
        // are skipped below.
        if (value.isEmpty()) { // Siamo in un "top node" definisco il range del foglio
            Status s = Status.fromTag(tag);
            iStatus.setStatus(s);
            return ;
        }
        
        // Definiamo il comportamento sulla base di dove siamo (Mappatura comportamenti)
        if (iStatus.getStatus(iStatus.getLevel() - 1) == null)
            return ; // Vai cosi'
        
        switch (iStatus.getStatus(iStatus.getLevel() - 1)) {
            case DATI_GENERALI_DOCUMENTO:
                populateDatiGenerali(iStatus, tag, value);
                break;
            case SCONTO_MAGGIORAZIONE:
                populateScontoMaggiorazione(iStatus, tag, value);
                break;
            case DATI_BOLLO:
                populateDatiBollo(iStatus, tag, value);
                break;
            case DATI_ORDINE_ACQUISTO:
                populateDatiOrdineAcquisto(iStatus, tag, value);
                break;
            case DATI_DDT:
                populateDatiDDT(iStatus, tag, value);
                break;
            case DATI_CONTRATTO:
                populateDatiContratto(iStatus, tag, value);
                break;
            case DATI_PAGAMENTO:
                populateDatiPagamento(iStatus, tag, value);
                break;
            case DETTAGLIO_PAGAMENTO:
                populateDettaglioPagamento(iStatus, tag, value);
                break;
            case DATI_RIEPILOGO:
                populateDatiRiepilogo(iStatus, tag, value);
                break;
            case DETTAGLIO_LINEE:
                populateDettaglioLinee(iStatus, tag, value);
                break;
            case CODICE_ARTICOLO:
                populateCodiceArticolo(iStatus, tag, value);
                break;
            default:
                break;
        }
    }

    /**
     * Riempie il foglio di excel relativo ai dati di dettaglio delle fatture
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDettaglioLinee(FatturaPASts iStatus, String tag, String value) {
        // NumeroLinea selects the "Linea N" sheet for all following fields of the line and
        // restarts the discount count. It writes no cell itself.
        if (tag.equals("NumeroLinea")) {
            iStatus.setLineNbr(Integer.parseInt(value));
            return ; // Ottenuto nuovo numero linea
        }
        
        // Lines are capped at 30, each with its own "Linea N" sheet.
        if (iStatus.getLineNbr() > 30)
            throw new RuntimeException("Nel documento sono state trovate troppe righe di corpo (al massimo vi possono essere 30 righe)");
                      
        HSSFSheet sheet = iStatus.workbook.getSheet("Linea " + iStatus.getLineNbr());
        HSSFCell cell   = null;
        switch (tag) {
            case "AliquotaIVA":
                // Row and cell indexes are 0-based in POI: row 16, cell 8 is the spreadsheet's row
                // 17, column I.
                cell = sheet.getRow(16).getCell(8);
                cell.setCellValue(fixNumber(value)); // Percentuale per il documento
                // Info su esigibilità IVA
                if (iStatus.getVatData() != null && !iStatus.getVatData().isEmpty()) {
                    cell = sheet.getRow(20).getCell(4);
                    if ("I".equals(iStatus.getVatData()))
                        cell.setCellValue("IVA ad esigibilità immediata");
                    else if ("D".equals(iStatus.getVatData()))
                        cell.setCellValue("IVA ad esigibilità differita");
                    else if ("S".equals(iStatus.getVatData()))
                        cell.setCellValue("Scissione dei pagamenti");
                }
                break;
            case "Natura":
                cell = sheet.getRow(18).getCell(8);
                // Only N1 to N5 are accepted. Any other code throws a RuntimeException that
                // createFiles passes on after removing its files.
                switch (value) {
                    case "N1":
                        cell.setCellValue("Escluse ex art. 15");
                        break;
                    case "N2":
                        cell.setCellValue("Non soggette");
                        break;
                    case "N3":
                        cell.setCellValue("Non imponibili");
                        break;
                    case "N4":
                        cell.setCellValue("Esenti");
                        break;
                    case "N5":
                        cell.setCellValue("Regime del margine");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Tipologia di IVA {0} non prevista", value));
                }
                break;
            case "Descrizione":
                cell = sheet.getRow(8).getCell(4);
                cell.setCellValue(value);
                break;
            case "TipoCessionePrestazione":
                cell = sheet.getRow(6).getCell(8);
                switch (value) {
                    case "SC":
                        cell.setCellValue("Sconto");
                        break;
                    case "PR":
                        cell.setCellValue("Premio");
                        break;
                    case "AC":
                        cell.setCellValue("Spesa accessoria");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Tipologia di riga di dettaglio {0} non prevista", value));
                }
                break;
            case "Quantita":
                cell = sheet.getRow(12).getCell(4);
                cell.setCellValue(fixNumber(value));
                break;
            case "PrezzoUnitario":
                cell = sheet.getRow(10).getCell(4);
                cell.setCellValue(fixNumber(value));
                break;
            case "UnitaMisura":
                cell = sheet.getRow(12).getCell(8);
                cell.setCellValue(value);
                break;
        }
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di acquisto/ordine
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiOrdineAcquisto(FatturaPASts iStatus, String tag, String value) {
        if (iStatus.getOrdNbr() > 5)
            throw new RuntimeException("Raggiunto il numero massimo di ordini gestibili (5)");
        
        // Each order has a 10-row block: order 1 at row 71, order 5 at row 111. CIG and CUP sit
        // two rows lower. The check above runs on every field, so a sixth order fails on its first
        // field.
        int row = 71 + ((iStatus.getOrdNbr() - 1) * 10);
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati ordini di acquisto");
        HSSFCell cell   = null;
        switch (tag) {
            case "IdDocumento":
                cell = sheet.getRow(row).getCell(4);
                // Only the first 20 characters are kept; the rest is dropped without notice.
                if (value.length() > 20)
                    value = value.substring(0, 20); // 20 massimo sulle 35
                cell.setCellValue(value);
                break;
            case "Data":
                cell = sheet.getRow(row).getCell(8);
                cell.setCellValue(fixDate(value));
                break;
            case "CodiceCIG":
                cell = sheet.getRow(row + 2).getCell(4);
                cell.setCellValue(value);
                break;
            case "CodiceCUP":
                cell = sheet.getRow(row + 2).getCell(8);
                cell.setCellValue(value);
                break;
        }
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di DDT
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiDDT(FatturaPASts iStatus, String tag, String value) {
        if (iStatus.getDdtNbr() > 5)
            throw new RuntimeException("Raggiunto il numero massimo di DDT gestibili (5)");
        
        // Each DDT has a 14-row block: DDT 1 at row 8, DDT 5 at row 64.
        int row = 8 + ((iStatus.getDdtNbr() - 1) * 14); // 8 per le intestazioni
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati documenti di trasporto");
        HSSFCell cell   = null;
        switch (tag) {
            case "NumeroDDT":
                cell = sheet.getRow(row).getCell(4);
                cell.setCellValue(value);
                break;
            case "DataDDT":
                cell = sheet.getRow(row).getCell(8);
                cell.setCellValue(fixDate(value));
                break;
            case "RiferimentoNumeroLinea":
                // Entro la sezione di riferimento andremo a vedere quanti collegamenti si sono generati
                iStatus.incrDetailNbr();
                cell = sheet.getRow(row + 2 + ((iStatus.getDetailNbr() - 1) * 2)).getCell(4);
                cell.setCellValue(value); // Riferimento alla linea di appartenenza
                break;
        }
    }
    
     /**
     * Riempie il foglio di excel relativo ai dati di contratto
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiContratto(FatturaPASts iStatus, String tag, String value) {
        if (iStatus.getAgreementNbr() > 5)
            throw new RuntimeException("Raggiunto il numero massimo di contratti gestibili (5)");
        
        // Calibrazione: each contract has a 16-row block, so its five line references fit before
        // the next contract's block.
        int row = 71 + ((iStatus.getAgreementNbr() - 1) * 16); // 71 è il primo valore di contratto
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati contratti");
        HSSFCell cell   = null;
        switch (tag) {
            case "IdDocumento":
                cell = sheet.getRow(row).getCell(4);
                if (value.length() > 20)
                    value = value.substring(0, 20); // 20 massimo sulle 35
                cell.setCellValue(value);
                break;
            case "CodiceCIG":
                cell = sheet.getRow(row + 2).getCell(4);
                cell.setCellValue(value);
                break;
            case "CodiceCUP":
                cell = sheet.getRow(row + 2).getCell(8);
                cell.setCellValue(value);
                break;
            case "RiferimentoNumeroLinea":
                // Entro la sezione di riferimento andremo a vedere quanti collegamenti si sono generati
                iStatus.incrDetailNbr();
                // Line references start six rows into the block: for contract 1, the first is at
                // row 77 and the second at 79.
                cell = sheet.getRow(row + 6 + ((iStatus.getDetailNbr() - 1) * 2)).getCell(4);
                cell.setCellValue(value); // Riferimento alla linea di appartenenza
                break;
        }
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di bollo
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiBollo(FatturaPASts iStatus, String tag, String value) {
        // Recupero excel puntuale
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati generali");
        HSSFCell cell   = null;
        switch (tag) {
            case "BolloVirtuale":
                cell = sheet.getRow(35).getCell(4);
                cell.setCellValue(value);
                break;
            case "ImportoBollo":
                cell = sheet.getRow(35).getCell(8);
                cell.setCellValue(fixNumber(value));
                break;
        }        
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di pagamento
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiPagamento(FatturaPASts iStatus, String tag, String value) {
        // Recupero excel puntuale
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati pagamento");
        HSSFCell cell   = null;
        switch(tag) {
            case "CondizioniPagamento":
                cell = sheet.getRow(6).getCell(4);
                // Only TP01 to TP03 are accepted; anything else throws.
                switch (value) {
                    case "TP01":
                        cell.setCellValue("Pagamento a rate");
                        break;
                    case "TP02":
                        cell.setCellValue("Pagamento completo");
                        break;
                    case "TP03":
                        cell.setCellValue("Anticipo");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Condizione di pagamento {0} non prevista", value));
                }
        }
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di dettaglio di pagamento
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDettaglioPagamento(FatturaPASts iStatus, String tag, String value) {
        if (iStatus.getPaymentNbr() > 5)
            throw new RuntimeException("Raggiunto il numero massimo di scadenze di pagamento gestibili (5)");
        
        // Each payment due date has a 30-row block: the first at row 12, the fifth at row 132. The
        // due date is at +2, the amount at +4 and the IBAN at +16.
        int row = 12 + ((iStatus.getPaymentNbr() - 1) * 30); // 12 iniziale
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati pagamento");
        HSSFCell cell   = null;
        switch (tag) {
            case "ModalitaPagamento":
                cell = sheet.getRow(row).getCell(4);
                // Only codes MP01 to MP17 are accepted; any other code throws.
                switch (value) {
                    case "MP01":
                        cell.setCellValue("Contanti");
                        break;
                    case "MP02":
                        cell.setCellValue("Assegno");
                        break;
                    case "MP03":
                        cell.setCellValue("Assegno circolare");
                        break;
                    case "MP04":
                        cell.setCellValue("Contanti presso Tesoreria");
                        break;
                    case "MP05":
                        cell.setCellValue("Bonifico");
                        break;
                    case "MP06":
                        cell.setCellValue("Vaglia cambiario");
                        break;
                    case "MP07":
                        cell.setCellValue("Bollettino bancario");
                        break;
                    case "MP08":
                        cell.setCellValue("Carta di credito");
                        break;
                    case "MP09":
                        cell.setCellValue("RID");
                        break;
                    case "MP10":
                        cell.setCellValue("RID utenze");
                        break;
                    case "MP11":
                        cell.setCellValue("RID veloce");
                        break;
                    case "MP12":
                        cell.setCellValue("RIBA");
                        break;
                    case "MP13":
                        cell.setCellValue("MAV");
                        break;
                    case "MP14":
                        cell.setCellValue("Quietanza erario");
                        break;
                    case "MP15":
                        cell.setCellValue("Giroconto su conti di contabilità speciale");
                        break;
                    case "MP16":
                        cell.setCellValue("Domiciliazione bancaria");
                        break;
                    case "MP17":
                        cell.setCellValue("Domiciliazione postale");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Tipologia di pagamento {0} non prevista", value));
                }
                break;
            case "DataScadenzaPagamento":
                cell = sheet.getRow(row + 2).getCell(8);
                cell.setCellValue(fixDate(value));
                break;
            case "ImportoPagamento":
                cell = sheet.getRow(row + 4).getCell(4);
                cell.setCellValue(fixNumber(value));
                break;
            case "IBAN":
                cell = sheet.getRow(row + 16).getCell(4);
                cell.setCellValue(value);
                break;
        }
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di riepilogo IVA del documento
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiRiepilogo(FatturaPASts iStatus, String tag, String value) {
        // Informazioni già scritte nei dettaglio linee, nulla di fatto
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati di sconto/maggiorazione
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateScontoMaggiorazione(FatturaPASts iStatus, String tag, String value) {
        // Recupero excel puntuale
        HSSFSheet sheet = null;
        int row = 0;
        // Checking two levels up tells a document-level discount from a line-level one.
        // Document-level ones always go to row 117, so a second one overwrites the first.
        // Line-level ones step by 6 rows: the first at 46, the third at 58. There is no upper
        // bound on discountNbr here.
        if (iStatus.getStatus(iStatus.getLevel() - 2) == Status.DATI_GENERALI_DOCUMENTO) {
            sheet = iStatus.workbook.getSheet("Dati generali");
            row = 117;            
        }
        else {
            sheet = iStatus.workbook.getSheet("Linea " + iStatus.getLineNbr());
            // discountNbr is reset by NumeroLinea, so a line's discounts land in the right block
            // only if NumeroLinea arrives before them.
            row = 46 + ((iStatus.getDiscountNbr() - 1) * 6); // Breakdown su righe successive se a livello di linea
        }
        
        HSSFCell cell = null;
        switch(tag) {
            case "Tipo":
                cell = sheet.getRow(row).getCell(4);
                switch (value) {
                    case "SC":
                        cell.setCellValue("Sconto");
                        break;
                    case "MG":
                        cell.setCellValue("Maggiorazione");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Tipo sconto/maggiorazione {0} non valido", value));
                }
                break;
            case "Percentuale":
                cell = sheet.getRow(row + 2).getCell(4);
                cell.setCellValue(fixNumber(value));
                break;
            case "Importo":
                cell = sheet.getRow(row + 2).getCell(8);
                cell.setCellValue(fixNumber(value));                
                break;
        }                
    }
    
    /**
     * Riempie il foglio di excel relativo al codice articolo della linea
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateCodiceArticolo(FatturaPASts iStatus, String tag, String value) {
        // Recupero excel puntuale
        HSSFSheet sheet = iStatus.workbook.getSheet("Linea " + iStatus.getLineNbr());
        HSSFCell cell   = null;
        // The row is fixed, so a second article code on the same line overwrites the first.
        int row         = 26;
        switch(tag) {
            case "CodiceTipo":
                cell = sheet.getRow(row).getCell(4);
                cell.setCellValue(value);
                break;
            case "CodiceValore":
                cell = sheet.getRow(row).getCell(8);
                cell.setCellValue(value);
                break;            
        }
    }
    
    /** 
     * Pulizie N/A
     */
    void close() {
    }

    /**
     * Fix del numerico
     * @param value valore in ingresso
     * @return valore risistemato col decimale italico
     */
    private String fixNumber(String value) {
        // Replaces every dot, not just the decimal one: "1234.50" becomes "1234,50". The result is
        // written as text, not as a numeric cell.
        return value.replace(".", ",");
    }
    
    /**
     * Riempie il foglio di excel relativo ai dati generali della fattura PA
     * @param iStatus stato di processamento di una singola fattura PA
     * @param tag dato in lettura
     * @param value valore in lettura
     */
    private void populateDatiGenerali(FatturaPASts iStatus, String tag, String value) {
        // Recupero excel puntuale
        HSSFSheet sheet = iStatus.workbook.getSheet("Dati generali");
        HSSFCell cell   = null;
        switch(tag) {
            case "Data":
                cell = sheet.getRow(8).getCell(4);
                cell.setCellValue(fixDate(value));
                break;
            case "Numero":
                cell = sheet.getRow(8).getCell(8);
                cell.setCellValue(value);
                break;
            case "TipoDocumento":
                cell = sheet.getRow(6).getCell(4);
                switch (value) {
                    case "TD01":
                        cell.setCellValue("Fattura");
                        break;
                    case "TD04":
                        cell.setCellValue("Nota di credito");
                        break;
                    case "TD05":
                        cell.setCellValue("Nota di debito");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Tipo documento {0} non valido", value));
                }
                break;
            case "Divisa":
                cell = sheet.getRow(6).getCell(8);
                switch (value) {
                    case "EUR":
                        cell.setCellValue("Euro");
                        break;
                    default:
                        throw new RuntimeException(MessageFormat.format("Codice valuta {0} non supportato", value));
                }
                break;
            case "ImportoTotaleDocumento":
                cell = sheet.getRow(10).getCell(4);
                cell.setCellValue(fixNumber(value));
                break;
            case "Causale":
                cell = sheet.getRow(12).getCell(4);
                cell.setCellValue(value);
                break;
        }
    }
    
    /**
     * Conversione del formato data
     * @param d da convertire
     * @return stringa con la data formattata nel formato italiano
     */
    private String fixDate(String d) {
        try {
            // Parses yyyy-MM-dd and writes dd/MM/yyyy. SimpleDateFormat is lenient by default, so
            // out-of-range parts roll over instead of failing, and text after the date is ignored.
            return DATE_CLIENT.format(DATE_HOST.parse(d));
        } catch (ParseException pe) {
            throw new RuntimeException(MessageFormat.format("Formato data {0} non valido", d));
        }
    }
    
    /**
     * Costruisce il riferimento per l'output
     * @param vat partita IVA del cliente
     * @param nbr numero fattura
     * @return file di output
     */
    private File buildOutFile(String vat, String nbr) throws URISyntaxException {
        // The file name is VAT_number.xls, so two invoices with the same trimmed pair share one
        // file.
        String name = vat.trim() + "_" + nbr.trim() + ".xls";
        return FileHelper.get().buildFile(properties.getOutputDir(), name);
    }
    
    /**
     * Costruisce lo status per la fattura
     * @param key1 eventuale primo elemento Key 
     * @param key2 eventuale secondo elemento key
     * @return Lo strumento per il salvataggio di lavoro (per la fattura)
     * @throws FileNotFoundException Impossibile recuperare il foglio di excel (template)
     * @throws IOException Impossibile recuperare. Errore non documentato
     */
    private FatturaPASts buildStatus(String key1, String key2) throws FileNotFoundException, IOException {
       // Each invoice gets a fresh workbook read from the template file, so no cell values carry
       // over between invoices.
       return new FatturaPASts(new HSSFWorkbook(new FileInputStream(properties.getTemplateFile())), systemData.getVatData(new SystemData.VATKey(key1, key2)));
    }
    
    /**
     * Rimuove i files in caso di errore imprevisto (transactional sui files di excel)
     * @param files lista dei files creati
     */
    private void removeFiles(List<File> files) {
        // The result of delete is ignored, so a file that cannot be deleted stays on disk without
        // notice. A null stands for an invoice whose overwrite was declined.
        for (File file : files)
            if (file != null) file.delete();
    }
    
    /**
     * Scrive il workbook della fattura corrente nel file di output
     * @param status stato di processamento della fattura (null al primo giro)
     * @param file file di destinazione
     * @throws FileNotFoundException impossibile aprire il file di destinazione
     * @throws IOException errore in scrittura
     */
    private void writeWb(FatturaPASts status, File file) throws FileNotFoundException, IOException {
        // A null status or file means no invoice is open yet.
        if (status != null && file != null) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                status.getWorkbook().write(fos);
            }
        }
    }
    
    /**
     * Private memento di salvataggio stato
     */
    private class FatturaPASts {
        
        /** Foglio di lavoro */
        private final HSSFWorkbook workbook;
        
        /** Dati relativi all'esigibilita' IVA delle operazioni */
        private final String vatData;
        
        /** Livelli di status */
        private Status[] status = new Status[5];
        
        /** Informazioni già storizzate */
        private int level  = 0;
        /**
         * All counters are per invoice, since createFiles builds a new instance for each one.
         */
        private int lineNbr  = 0;
        private int ordNbr   = 0; // riferimenti con 5 elementi massimi
        private int ddtNbr   = 0; // idem
        private int paymentNbr  = 0; // idem per dettaglio pagamento
        private int vatNbr   = 0; // contatore per riepilogo IVA
        private int agreementNbr   = 0; // idem per contratti
        private int discountNbr  = 0; // contatore per sconti
        private int detailNbr = 0; // idem per dettaglio di riferimento alle linee

        /**
         * Costruttore
         * @param workbook foglio di lavoro di riferimento
         * @param vatData dati relativi all'esigibilita' dell'IVA 
         */
        public FatturaPASts(HSSFWorkbook workbook, String vatData) {
            this.workbook = workbook;
            this.vatData = vatData;
        }
        
        /**
         * Incrementa il numero di elementi di dettaglio entro la sezione corrente
         */
        public void incrDetailNbr() {
            detailNbr++;
            // A sixth reference within the same section throws. The count restarts only when an
            // order, DDT or contract section opens.
            if (detailNbr > 5)
                throw new RuntimeException("Trovato un documento con un numero massimo di righe superiore a quanto consentito (5)");
        }
        
        /**
         * Dice il numero di dettagli 
         * @return valore.
         */
        public int getDetailNbr() {
            return detailNbr;
        }
            
        /**
         * Restituisce il foglio di lavoro
         * @return HSSFWorkbook
         */
        public HSSFWorkbook getWorkbook() {
            return workbook;
        }

        /**
         * Restituisce lo status per l'elemento di livello dato
         * @param lvl livello di riferimento
         * @return stato del sistema
         */
        public Status getStatus(int lvl) {
            return status[lvl];
        }

        /**
         * Definisci lo status per il livello corrente
         * @param status stato del sistema
         */
        public void setStatus(Status status) {
            // Copying the status to every deeper level makes children inherit their section until
            // a deeper opening overwrites it. Levels run from 0 to 4, matching the array size of
            // 5.
            this.status[this.level] = status;
            for (int i = this.level + 1; i < this.status.length; i++)
                this.status[i] = status; // Se ti apri si apre anche il figlio

            // Each counter advances once per section opening, so the first block of each kind has
            // index 1 and the row formulas subtract 1. Order, DDT and contract openings also
            // restart the line-reference count.
            if (status != null) {
                switch (status) {
                    case SCONTO_MAGGIORAZIONE:
                        discountNbr++; // Per gli sconti/maggiorazioni
                        break;
                    case DATI_ORDINE_ACQUISTO:
                        ordNbr++; // Per gli ordini di acquisto
                        detailNbr = 0;
                        break;
                    case DATI_DDT:
                        ddtNbr++; // Gestione del riferimento ai DDT
                        detailNbr = 0;
                        break;
                    case DATI_CONTRATTO:
                        agreementNbr++; // Gestione dei riferimenti ai contratti            
                        detailNbr = 0;
                        break;
                    case DETTAGLIO_PAGAMENTO:
                        paymentNbr++; // Per i pagamenti
                        break;
                    case DATI_RIEPILOGO:
                        vatNbr++; // Per l'incremento della riga di riepilogo IVA
                        break;
                    default:
                        break;
                }
            }

        }
        
        /**
         * Definisci il livello corrente in base al tipo ""/"/"/"R"/"X"/"E"/"T"
         * @param type tipologia di livello
         */
        public void setLevel(String type) {
            // "/" maps to 1, "R" and "X" (placed at the depth of "R") to 2, "E" to 3 and "T" to 4;
            // "" and any other value fall back to 0.
            switch (type) {
                case "/":
                    level = 1; // primo livello
                    break;
                case "R":
                case "X":
                    level = 2; // elemento al livello superiore
                    break;
                case "E":
                    level = 3; // elemento al livello inferiore
                    break;
                case "T":
                    level = 4; // Proprietà
                    break;
                case "":
                default:
                    level = 0;
            }
        }
        
        /**
         * Restituisci il livello corrente
         * @return livello corrente
         */
        public int getLevel() {
            return level;
        }
        
        /**
         * Restituisce il numero di linea
         * @return numero di linea
         */
        public int getLineNbr() {
            return this.lineNbr;
        }
        
        /**
         * Definisce il numero di linea
         * @param lineNbr numero linea di riferimento
         */
        public void setLineNbr(int lineNbr) {
            this.lineNbr = lineNbr;
            // The discount count restarts here for each line, not when a section opens.
            discountNbr = 0; // Gli sconti ripartono per ogni nuova linea
        }
        
        /**
         * Restituisci il numero (incrementale) di riferimenti ad uno sconto
         * @return numero di sconti della linea
         */
        public int getDiscountNbr() {
            return this.discountNbr;
        }

        /**
         * Restituisci il numero di riferimenti a ordine di acquisto
         * @return numero di ordini
         */
        public int getOrdNbr() {
            return this.ordNbr;
        }
        
        /**
         * Restituisci il numero di riferimenti a DDT
         * @return numero di DDT
         */
        public int getDdtNbr() {
            return this.ddtNbr;
        }

        /**
         * Restituisce il numero di riferimenti a contratti
         * @return numero di contratti
         */
        public int getAgreementNbr() {
            return this.agreementNbr;
        }
        
        /**
         * Restituisci il numero di riferimenti a scadenza per il pagamento
         * @return numero di scadenze
         */
        public int getPaymentNbr() {
            return this.paymentNbr;
        }

        /**
         * Restituisci il riferimento alla riga attuale per il dettaglio di riepilogo IVA
         * @return numero di riepiloghi IVA
         */
        public int getVatNbr() {
            return this.vatNbr;
        }
        
        /**
         * Restituisce l'informazione sull'esigibilita' di IVA
         * @return esigibilita' IVA
         */
        public String getVatData() {
            return this.vatData;
        }
    }
    
    /**
     * Lo status al quale ci troviamo
     */
    private enum Status {
        /**
         * Each constant's tag must match the incoming FATTAG text exactly, case included.
         * CESSIONARIO_COMMITTENTE has no case in populateSheet, so its fields are read but never
         * written.
         */
        CESSIONARIO_COMMITTENTE("CessionarioCommittente"),
        DATI_GENERALI_DOCUMENTO("DatiGeneraliDocumento"),
        SCONTO_MAGGIORAZIONE("ScontoMaggiorazione"),
        DATI_BOLLO("DatiBollo"),
        DATI_ORDINE_ACQUISTO("DatiOrdineAcquisto"),
        DATI_DDT("DatiDDT"),
        DATI_CONTRATTO("DatiContratto"),
        DATI_PAGAMENTO("DatiPagamento"),
        DETTAGLIO_PAGAMENTO("DettaglioPagamento"),
        DATI_RIEPILOGO("DatiRiepilogo"),
        DETTAGLIO_LINEE("DettaglioLinee"),
        CODICE_ARTICOLO("CodiceArticolo");
        
        private final String tag;

        Status(String tag) {
            this.tag = tag;
        }
        
        /**
         * Corrispondenza tra tag e status
         * @param tag tipologia di tag
         * @return stato corrispondente
         */
        public static Status fromTag(String tag) {
            
            for (Status s : Status.values())
                if (s.tag.equals(tag))
                    return s;
            
            // Unknown tags give null, and setStatus then clears that level and all deeper ones.
            return null;
        }
    }
}
