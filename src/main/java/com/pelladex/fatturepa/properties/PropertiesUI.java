/*
 * Modal SWT dialog for picking or typing a connection, editing its settings and confirming the
 * export. Fields come from PropertiesStore: every change of the combo text calls setData, which
 * fills them from the stored connection or clears them for an unknown name. On confirm, checkData
 * validates and stores the checked File objects in the text widgets' data slots, saveData copies
 * all fields into the stored or a new GeneralProps and writes the store to disk, and open returns
 * SWT.OK; getGeneralProps then gives the chosen settings. Cancel returns SWT.CANCEL.
 */
package com.pelladex.fatturepa.properties;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Gestione del file delle proprietà
 *
 */
public class PropertiesUI extends Dialog {

	/**
	 * Stays 0 unless a button sets it, so closing the dialog from the window frame returns 0,
	 * which the caller does not treat as OK.
	 */
	private int result = 0;

	private Combo cConnectionName = null;
	private Text tSystemName = null;
	private Text tUserName = null;
	private Text tPassword = null;
	private Text tLibrary = null;
	private Text tTemplate = null;
	private Text tOutputDir = null;
	private Button bXls = null;
	private Button bXml = null;

	private PropertiesStore store = null;
	private Shell iShell = null;
	
	/**
	 * Set only by saveData, so it is null until the user confirms with valid data.
	 */
	private GeneralProps generalProps = null;
	private Button bTemplate = null;
	
	public PropertiesUI(Shell parent, int style) {
		super(parent, style);
	}

	public PropertiesUI(Shell parent) {
		super(parent);
	}

	/**
	 * Runs its own event loop and returns only after the dialog shell is disposed by OK, Cancel or
	 * the window frame.
	 */
	public int open() {
		
		buildBusiness();
		
		Shell parent = getParent();
		iShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		iShell.setText(getText());
		
		buildVideo(iShell);
		
		iShell.pack();
		iShell.open();
		
		Display display = parent.getDisplay();
		while (!iShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		
		return result;
		
	}

	private void buildBusiness() {
		
		store = PropertiesStore.get();
		
	}

	private void buildVideo(final Shell shell) {

		shell.setLayout(new GridLayout(3, false));
		
		Label l;
		l = new Label(shell, SWT.NONE);
		l.setText("Nome della connessione");
		
		// DROP_DOWN keeps the combo editable, so a new connection name can be typed as well as
		// picked.
		cConnectionName = new Combo(shell, SWT.BORDER | SWT.DROP_DOWN);
		cConnectionName.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));

		String[] conns = store.getPropertiesName();
		if (conns != null && conns.length > 0) cConnectionName.setItems(conns);
		
		l = new Label(shell, SWT.NONE);
		l.setText("Nome sistema");

		tSystemName = new Text(shell, SWT.BORDER);
		tSystemName.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));

		l = new Label(shell, SWT.NONE);
		l.setText("Nome utente");
		
		tUserName = new Text(shell, SWT.BORDER);
		// User, password and library are each limited to 10 characters.
		tUserName.setTextLimit(10);
		tUserName.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		l = new Label(shell, SWT.NONE);
		l.setText("Password");

		tPassword = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		tPassword.setTextLimit(10);
		tPassword.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		l = new Label(shell, SWT.NONE);
		l.setText("Libreria");

		tLibrary = new Text(shell, SWT.BORDER);
		tLibrary.setTextLimit(10);
		tLibrary.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		l = new Label(shell, SWT.NONE);
		l.setText("Directory output");

		// Read-only, so the path changes only through the directory dialog or setData.
		tOutputDir = new Text(shell, SWT.READ_ONLY | SWT.BORDER);
		tOutputDir.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		final Button bOutputDir = new Button(shell, SWT.PUSH);
		bOutputDir.setText("Cerca");
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 80;
		bOutputDir.setLayoutData(gd);
		
		// Empty label fills the first grid column so the checkbox lines up under the fields.
		l = new Label(shell, SWT.NONE);
		
		bXml = new Button(shell, SWT.CHECK);
		bXml.setText("Generare l'output in formato xml");
		bXml.setToolTipText("Generare anche l'archivio in formato xml");
		bXml.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));

		l = new Label(shell, SWT.NONE);
		
		bXls = new Button(shell, SWT.CHECK);
		bXls.setText("Generare l'output in formato excel");
		bXls.setToolTipText("Generare anche l'archivio in formato xls per il sito FatturePa");
		bXls.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		
		l = new Label(shell, SWT.NONE);
		l.setText("File template");
		
		tTemplate = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 180;
		tTemplate.setLayoutData(gd);
		// Disabled until the Excel checkbox is ticked; setVideoProtected keeps field and button in
		// step with it.
		tTemplate.setEnabled(false);
		
		bTemplate = new Button(shell, SWT.PUSH);
		bTemplate.setText("Cerca");
		bTemplate.setEnabled(false);
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.widthHint = 80;
		bTemplate.setLayoutData(gd);
		
		Composite bottom = new Composite(shell, SWT.NONE);
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		GridLayout gl = new GridLayout(3, true);
		gl.marginWidth = 0;
		bottom.setLayout(gl);
		
		Button bOk = new Button(bottom, SWT.PUSH);
		bOk.setText("Elabora");
		bOk.setToolTipText("Estrae i documenti preparati sul sistema");
		bOk.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		Button bCancel = new Button(bottom, SWT.PUSH);
		bCancel.setText("Annulla");
		bCancel.setToolTipText("Annulla l'elaborazione");
		bCancel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		Button bDelete = new Button(bottom, SWT.PUSH);
		bDelete.setText("Elimina connessione");
		bDelete.setToolTipText("Elimina la connessione selezionata");
		bDelete.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		// Fires on every keystroke as well as on selection, so a name matching a stored connection
		// loads it and any other text clears the fields.
		cConnectionName.addModifyListener(
			new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					
					setData(cConnectionName.getText());
					
				}
				
			}
		);
		
		bTemplate.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
		        fd.setFilterNames(new String[] { "Files di excel" });
		        fd.setFilterExtensions(new String[] { "*.xls" }); //Windows wild cards
		        String file = fd.open();
		        // Cancelling the file dialog clears the path instead of keeping the old one;
		        // checkData later derives the File from this text.
		        if (file == null) {
		        	tTemplate.setText("");
		        } else {
		        	tTemplate.setText(file);
		        }
		      
			}
			
		});
		
		bOutputDir.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				DirectoryDialog dd = new DirectoryDialog(shell);
				String dir = dd.open();
		        if (dir == null) {
		        	tOutputDir.setText("");
		        } else {
		        	tOutputDir.setText(dir);
		        }
				
			}
			
		});
		
		// Only the Excel checkbox affects the template controls; the XML checkbox has no listener.
		bXls.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				
				setVideoProtected();
				
			}
			
		});
		
		bOk.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
			
				// On failure the dialog stays open with focus on the offending field.
				if (checkData()) {
					
					// Runs before dispose because it reads widget values that disposal destroys.
					saveData();
					result = SWT.OK;
					shell.dispose();
					
				}
				
			}
			
		});
		
		bCancel.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
			
				result = SWT.CANCEL;
				shell.dispose();
				
			}
			
		});
		
		bDelete.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
			
				// Clearing the text fires the modify listener and blanks the fields; the
				// connection is then dropped from the list and from the store in memory, and disk
				// is updated only by a later confirm.
				String c = cConnectionName.getText();
				cConnectionName.setText("");
				int i = cConnectionName.indexOf(c);
				if (i >= 0) cConnectionName.remove(i);
				delData(c);
				
				// Selects the first remaining connection, or leaves blank defaults if none is
				// left.
				setData(null);
				
			}
			
		});
		
		// Turns typed and pasted text to upper case in the user, password and library fields.
		VerifyListener upperCaseL = new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				
				e.text = e.text.toUpperCase();
				
			}
			
		};
		
		tUserName.addVerifyListener(upperCaseL);
		tPassword.addVerifyListener(upperCaseL);
		tLibrary.addVerifyListener(upperCaseL);
		
		// Initial fill: the first stored connection if any, otherwise blank defaults.
		setData(null);
		
	}

	private void setVideoProtected() {
		
		bTemplate.setEnabled(bXls.getSelection());
		tTemplate.setEnabled(bXls.getSelection());
		
	}

	/**
	 * With a null name and stored connections it sets the combo to the first name and returns, and
	 * the modify listener calls it again with that name; with none stored, the lookup finds
	 * nothing and the fields are cleared.
	 */
	private void setData(String connectionName) {
		
		if (connectionName == null) {
			
			String[] pn = store.getPropertiesName();
			if (pn != null && pn.length > 0) {
				
				// Il modify listener del combo richiama setData con il nome
				cConnectionName.setText(pn[0]);
				return;
				
			}
			
		}
		
		GeneralProps gp = store.getProperty(connectionName);
		if (gp == null) {
			
			tLibrary.setText("");
			tOutputDir.setText("");
			tOutputDir.setData(null);
			tPassword.setText("");
			tSystemName.setText("");
			tTemplate.setText("");
			tTemplate.setData(null);
			tUserName.setText("");
			bXls.setSelection(false);
			// A new connection defaults to XML on and Excel off.
			bXml.setSelection(true);
			
			setVideoProtected();
			
			return;
			
		}
		
		tLibrary.setText(gp.getLibrary());
		try {
			tOutputDir.setText(gp.getOutputDir().getCanonicalPath());
			// The File is also kept in the widget's data slot, which saveData reads back.
			tOutputDir.setData(gp.getOutputDir());
		} catch (IOException e) {
		}
		tPassword.setText(gp.getPassword());
		tSystemName.setText(gp.getSystemName());
		try {
			if (gp.getTemplateFile() != null) {
				tTemplate.setText(gp.getTemplateFile().getCanonicalPath());
				tTemplate.setData(gp.getTemplateFile());
			} else {
				tTemplate.setText("");
				tTemplate.setData(null);
			}
		} catch (IOException e) {
		}
		tUserName.setText(gp.getUser());
		bXls.setSelection(gp.isXls());
		bXml.setSelection(gp.isXml());
		
		setVideoProtected();
		
	}

	private void delData(String connectionName) {
		
		store.delProperty(connectionName);
		
	}

	private void saveData() {
		
		// An existing connection object is changed in place, so the store sees the new values at
		// once; a new name is added to the store before its fields are set.
		GeneralProps gp = store.getProperty(cConnectionName.getText());
		
		if (gp == null) {
			
			gp = new GeneralProps();
			gp.setConnectionName(cConnectionName.getText());

			store.addProperty(gp);
			
		}
		
		gp.setLibrary(tLibrary.getText());
		// Takes the File that checkData put in the data slot, not the displayed text.
		gp.setOutputDir((File) tOutputDir.getData());
		gp.setPassword(tPassword.getText());
		gp.setSystemName(tSystemName.getText());
		gp.setTemplateFile((File) tTemplate.getData());
		gp.setUser(tUserName.getText());
		gp.setXls(bXls.getSelection());
		gp.setXml(bXml.getSelection());
		
		// Writes every connection, including any deleted earlier in this dialog.
		store.saveProperties();
		
		generalProps = gp;
		
	}
	
	/**
	 * Checks fields in screen order and stops at the first failure; at least one output format is
	 * required, and the template is needed only when Excel output is selected.
	 */
	private boolean checkData() {
		
		if (cConnectionName.getText().isEmpty()) {
		
			errorBox("Inserire il nome della connessione");
			cConnectionName.setFocus();
			return false;
			
		}
		
		if (tSystemName.getText().isEmpty()) {
			
			errorBox("Inserire il nome del sistema o l'indirizzo IP");
			tSystemName.setFocus();
			return false;
			
		}
		
		if (tUserName.getText().isEmpty()) {
			
			errorBox("Inserire l'utente");
			tUserName.setFocus();
			return false;
			
		}
		
		if (tPassword.getText().isEmpty()) {
			
			errorBox("Inserire la password");
			tPassword.setFocus();
			return false;
			
		}
		
		if (tLibrary.getText().isEmpty()) {
			
			errorBox("Inserire la libreria");
			tLibrary.setFocus();
			return false;
			
		}
		
		if (!bXml.getSelection() && !bXls.getSelection()) {
			
			errorBox("Indicare almeno un tipo di emissione");
			bXml.setFocus();
			return false;
			
		}
		
		File f;
		
		if (bXls.getSelection()) {
		
			if (tTemplate.getText().isEmpty()) {
				
				errorBox("Occorre indicare il file di template");
				tTemplate.setFocus();
				return false;
				
			}
			
			f = new File(tTemplate.getText());
			// The template must exist, be a regular file and be readable.
			if (!f.exists() || !f.isFile() || !f.canRead()) {
				
				errorBox("Il file indicato non esiste o non è leggibile");
				tTemplate.setFocus();
				return false;
				
			}
			
			tTemplate.setData(f);
			
		} else {
			
			// Without Excel output the template slot is cleared, so saveData stores a null
			// template.
			tTemplate.setData(null);
			
		}
		
		if (tOutputDir.getText().isEmpty()) {
			
			errorBox("Occorre indicare la directory di destinazione");
			tOutputDir.setFocus();
			return false;
			
		}
		
		f = new File(tOutputDir.getText());
		// The output directory must exist, be a directory and be readable.
		if (!f.exists() || !f.isDirectory() || !f.canRead()) {
			
			errorBox("La directory indicata non esiste o non è leggibile");
			tOutputDir.setFocus();
			return false;
			
		}
		
		tOutputDir.setData(f);
		
		return true;
		
	}

	private void errorBox(String text) {

		// Parented to the dialog shell so the error box is modal over it.
		MessageBox mb = new MessageBox(iShell, SWT.ICON_ERROR | SWT.OK);
		mb.setMessage(text);
		mb.setText("Errore!");
		mb.open();
		
	}

	public GeneralProps getGeneralProps() {
		return generalProps;
	}

}
