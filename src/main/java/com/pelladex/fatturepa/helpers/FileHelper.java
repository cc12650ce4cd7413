/*
 * Singleton of UI-thread file utilities: buildFile asks through a modal box before reusing an
 * existing file name, and openFiles hands each file to its associated desktop program, pausing
 * between launches.
 */
package com.pelladex.fatturepa.helpers;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class FileHelper {
	
	private final static FileHelper IMPL = new FileHelper();
	
	private FileHelper() {
		
	}
	
	public static FileHelper get() {
		return IMPL;
	}

	public File buildFile(File path, String name) {
		
		File f = new File(path, name);
		if (f.exists()) {

			// Richiede conferma
			
			MessageBox mb = new MessageBox(Display.getCurrent().getShells()[0], SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			mb.setText("Attenzione!");
			mb.setMessage(MessageFormat.format("Il file {0} è già esistente\nsi desidera sostituirlo?", name));
			
			if (mb.open() == SWT.CANCEL) f = null;
		
		}
		
		return f;
		
	}

	public void openFiles(List<File> files) throws IOException {
		
		Iterator<File> i = files.iterator();
		
		while (i.hasNext()) {
			
			try {
				// Waits 2 s before and 1 s after each launch, so three files block the caller
				// about 9 s; null entries are skipped but still wait.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			
			File f = i.next();
			
			if (f != null) Program.launch(f.getCanonicalPath());
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
		}
		
	}
	
}
