/*
 * Drives the real PropertiesUI dialog on the store's file. Each step first saves a connection
 * through PropertiesStore, then queues a runnable with asyncExec that reads and edits the dialog's
 * controls and presses its buttons. open() runs the dialog's event loop, which runs the runnable.
 * Afterward the test checks the returned code, the dialog's GeneralProps and the reloaded store.
 */
package com.pelladex.fatturepa.properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelladex.fatturepa.system.SampleSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real settings dialog from its own event loop; needs a display (Xvfb here). */
class PropertiesUITest {

	@TempDir
	File out;

	/**
	 * The runnable adds values here while the dialog is open, and the test reads them after open()
	 * returns.
	 */
	private final List<String> seen = new ArrayList<>();

	@Test
	void preselectsSavesAndDeletesConnections() throws IOException {
		PropertiesStoreTest.PROPS.delete();
		PropertiesStore store = PropertiesStore.get();
		store.reload();
		GeneralProps gp = SampleSystem.props("FATLIB", out);
		gp.setConnectionName("PROD");
		gp.setXml(true);
		store.addProperty(gp);
		store.saveProperties();
		store.reload();

		Display display = Display.getDefault();
		Shell main = new Shell(display);

		// The stored connection is preselected; a lower-case user is upper-cased; Elabora saves.
		PropertiesUI pui = new PropertiesUI(main);
		// The runnable must be queued before open(), because only the dialog's event loop runs it.
		display.asyncExec(() -> {
			Shell dialog = main.getShells()[0];
			List<Text> texts = controls(dialog, Text.class);
			// The dialog is main's only child shell. Text fields follow layout order: system name
			// is index 0, user 1, output dir 4.
			seen.add(controls(dialog, Combo.class).get(0).getText());
			seen.add(texts.get(0).getText());
			seen.add(texts.get(4).getText());
			texts.get(1).setText("qpgmr2");
			press(dialog, "Elabora");
		});
		// Pressing "Elabora" closes the dialog with SWT.OK and saves the edited connection.
		assertEquals(SWT.OK, pui.open());
		assertEquals(List.of("PROD", "sample", out.getCanonicalPath()), seen);
		// The lower-case "qpgmr2" typed in comes back upper-cased, both in the dialog and in the
		// saved file.
		assertEquals("QPGMR2", pui.getGeneralProps().getUser());
		store.reload();
		assertEquals("QPGMR2", store.getProperty("PROD").getUser());
		assertEquals(out.getCanonicalFile(), store.getProperty("PROD").getOutputDir());

		// Elimina connessione takes the name out of the list; Elabora on another connection then
		// drops the deleted one from the file.
		pui = new PropertiesUI(main);
		display.asyncExec(() -> {
			Shell dialog = main.getShells()[0];
			// Deleting the only stored connection leaves the combo empty, so the fourth value in
			// seen is "".
			press(dialog, "Elimina connessione");
			Combo combo = controls(dialog, Combo.class).get(0);
			seen.add(String.join(",", combo.getItems()));
			// "TEST" is typed as a new name, and all five fields are filled.
			combo.setText("TEST");
			List<Text> texts = controls(dialog, Text.class);
			texts.get(0).setText("other");
			texts.get(1).setText("user");
			texts.get(2).setText("pwd");
			texts.get(3).setText("lib");
			texts.get(4).setText(out.getPath());
			press(dialog, "Elabora");
		});
		assertEquals(SWT.OK, pui.open());
		// Index 3 is the combo's list after the deletion, joined with commas.
		assertEquals("", seen.get(3));
		store.reload();
		// The deleted PROD connection is gone from the file once "Elabora" saves TEST.
		assertArrayEquals(new String[] { "TEST" }, store.getPropertiesName());
		// The library "lib" typed in is saved upper-cased.
		assertEquals("LIB", store.getProperty("TEST").getLibrary());
		main.dispose();
	}

	/**
	 * The first button whose text matches gets a Selection event as if clicked. If none matches,
	 * nothing happens.
	 */
	private static void press(Composite parent, String text) {
		for (Button b : controls(parent, Button.class)) {
			if (b.getText().equals(text)) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	/**
	 * Walks the children depth-first in their own order. Combo is itself a Composite in SWT, so
	 * the walk doesn't go into it.
	 */
	private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite && !(c instanceof Combo)) found.addAll(controls((Composite) c, type));
		}
		return found;
	}

}
