/*
 * Runs the export as a one-shot desktop program. It creates the SWT display and a hidden main
 * shell, shows the connection dialog and, only if that dialog returns OK, runs the export. The
 * export gets data from the system manager chosen for the saved settings and passes it to the XML
 * manager, the Excel manager or both, each flag checked on its own, then opens the returned files.
 * An exception from the export is shown in an error box; on every path the widgets are disposed
 * and the JVM exits with status 0.
 */
package com.pelladex.fatturepa;

import com.pelladex.fatturepa.excel.ExcelManager;
import com.pelladex.fatturepa.excel.ExcelsFactory;
import com.pelladex.fatturepa.helpers.FileHelper;
import com.pelladex.fatturepa.properties.GeneralProps;
import com.pelladex.fatturepa.properties.PropertiesUI;
import com.pelladex.fatturepa.system.SystemManager;
import com.pelladex.fatturepa.system.SystemsFactory;
import com.pelladex.fatturepa.xml.XmlsFactory;
import com.pelladex.fatturepa.xml.XmlsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class FatturePAMain {

	public final static String VERSION = "1.0.2";

	private Shell shell = null;
	private Display display = null;
	

	public static void main(String[] args) {
		
		// The constructor runs the whole program and ends in System.exit, so this call never
		// returns.
		new FatturePAMain();
		
	}

	public FatturePAMain() {
		super();
		start();
	}
	
	private void start() {
		
		// Must come first: the dialog needs this shell as its parent, and the shell needs the
		// display.
		buildVideo();
		
		PropertiesUI pui = new PropertiesUI(shell);
		
		if (pui.open() == SWT.OK) {
			
			try {
				execute(pui.getGeneralProps());
			} catch (Exception e) {
				
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mb.setText("Errore");
				// Some exceptions carry no message, so toString is shown instead of an empty box.
				mb.setMessage(e.getMessage()!=null?e.getMessage():e.toString());
				mb.open();
				
				e.printStackTrace();
				
			}
			
		}
		
		shell.dispose();
		display.dispose();
		
		System.exit(0);
		
	}

	private void execute(GeneralProps generalProps) throws Exception {
	
		SystemManager sMgr = SystemsFactory.get().getManager(generalProps);
		
		List<File> oFiles = new ArrayList<File>();
		
		if (generalProps.isXml()) {
			
			XmlsManager eMgr = XmlsFactory.get().getManager(generalProps);
			// getData is called once per enabled format, so with both flags set it runs twice.
			oFiles.addAll(eMgr.createFiles(sMgr.getData()));
			
		}
		
		if (generalProps.isXls()) {
			
			ExcelManager eMgr = ExcelsFactory.get().getManager(generalProps);
			oFiles.addAll(eMgr.createFiles(sMgr.getData()));
			
		}
		
		MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		mb.setText("Fine elaborazione");
		mb.setMessage("Elaborazione avvenuta correttamente");
		mb.open();

		try {
			FileHelper.get().openFiles(oFiles);
		} catch (IOException e) {
			
		}
		
	}

	private void buildVideo() {
		
		Display.setAppName("Vela Fatture PA export "+VERSION);
		
		display = new Display();
		shell = new Shell(display, SWT.SHELL_TRIM);
		
	}
	
}
