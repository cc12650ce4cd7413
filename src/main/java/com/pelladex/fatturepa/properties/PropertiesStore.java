/*
 * Keeps named connection settings in memory and in one XML properties file under the user's home
 * directory. Loading is lazy: the constructor and reload only set the dirty flag, and the next
 * read through getProperties clears the map and refills it from disk. Each connection's fields are
 * stored as flat keys, a field prefix followed by the connection name, and the title key lists all
 * names joined by commas so loading knows which suffixes to read. add and delete change only the
 * map; saveProperties writes the whole map back.
 */
package com.pelladex.fatturepa.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesStore {

	private final static PropertiesStore IMPL = new PropertiesStore();

	/**
	 * Ends with a separator, so getPropFile builds the file path by plain concatenation.
	 */
	public static final String PROPERTY_FILE_PATH = System.getProperty("user.home")+File.separator+".vela"+File.separator+"velaPA"+File.separator;
	public static final String PROPERTY_FILE_NAME = "props.xml";
	
	private static final String PROP_TITLE = "title";
	private static final String PROP_OUTPUT_DIR = "outputDir";			// Directory di destinazione
	private static final String PROP_TEMPLATE_FILE = "templateFile";	// Template fatture
	private static final String PROP_SYS_NAME = "sysName";				// Nome del sistema su cui connettersi
	private static final String PROP_PASSWORD = "password";				// Password
	private static final String PROP_LIBRARY = "library";				// Libreria
	private static final String PROP_USER = "user";						// Utente per la connessione
	private static final String PROP_XLS = "xls";						// Flag si esegue la versione XLS
	private static final String PROP_XML = "xml";						// Flag si esegue la versione XML

	/**
	 * True means the map must be reread; loadProperties resets it in finally, so after a failed
	 * read the partly filled map is used until reload is called.
	 */
	private boolean dirty = false;
	private final Map<String, GeneralProps> properties = new HashMap<String, GeneralProps>();
	
	private PropertiesStore() {

		dirty = true;
		
	}
	
	public static PropertiesStore get() {
		return IMPL;
	}
	
	public void reload() {
		dirty = true;
	}

	private Map<String, GeneralProps> getProperties() {
		
		if (dirty) loadProperties();
		
		return properties;
		
	}

	private void loadProperties() {
		
		try {
			
			// Svuota
			properties.clear();
			
			// Verifica esistenza:
			File propF = getPropFile();
			// With no file the map stays empty, so the first run starts with no connections.
			if (!propF.exists()) return;
			
			// Apre il file proprietà:
			Properties pr = new Properties();
			pr.loadFromXML(new FileInputStream(propF));
			
			// Ottiene le proprietà possedute:
			String[] names = loadPropsNames(pr);
			if (names == null) return;
			if (names.length == 0) return;
		
			// Inserisce le proprietà scritte:
			for (String name : names) {
				
				// The map is keyed by connection name, so a name repeated in the title yields one
				// entry.
				properties.put(name, buildPropertiy(name, pr));
				
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			dirty = false;
		}
		
	}

	private File getPropFile() {
		
		File dir = new File(PROPERTY_FILE_PATH);
		// Creates the directory tree so that saving can write the file even on the first run.
		if (!dir.exists()) dir.mkdirs();
		
		return new File(PROPERTY_FILE_PATH+PROPERTY_FILE_NAME);
		
	}

	public void saveProperties() {
		
		try {

			Properties pr = new Properties();
			
			// Scrive il titolo:
			
			String names[] = getPropertiesName();
			// For connections A and B the title is "A,B", in the HashMap's key order; a name
			// containing a comma would be read back as two names.
			pr.setProperty(PROP_TITLE, composeTitle(names));
			
			// Scrive le proprietà:
			
			for (String name : names) {
				
				// names comes from the same map, so each lookup here finds its entry.
				storeProperty(getProperty(name), pr);
				
			}
			
			// Scrive file, leggibile dal solo proprietario perché contiene le password:
			
			File propF = getPropFile();
			// Makes sure the file exists so its read permissions are set before any content is
			// written; an existing file is left as is.
			propF.createNewFile();
			propF.setReadable(false, false);
			propF.setReadable(true, true);
			try (FileOutputStream fos = new FileOutputStream(propF)) {
				pr.storeToXML(fos, "Proprietà connessione con PA");
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}

	private void storeProperty(GeneralProps gp, Properties pr) {
		
		// Example: the library of connection PROD is stored under the key "libraryPROD".
		pr.setProperty(PROP_LIBRARY+gp.getConnectionName(), gp.getLibrary());
		pr.setProperty(PROP_USER+gp.getConnectionName(), gp.getUser());
		pr.setProperty(PROP_PASSWORD+gp.getConnectionName(), gp.getPassword());
		pr.setProperty(PROP_SYS_NAME+gp.getConnectionName(), gp.getSystemName());
		pr.setProperty(PROP_XML+gp.getConnectionName(), Boolean.toString(gp.isXml()));
		pr.setProperty(PROP_XLS+gp.getConnectionName(), Boolean.toString(gp.isXls()));
		
		// A null template or output path throws inside its try, so that key is left out and
		// buildPropertiy leaves the field unset on reload.
		try {
			pr.setProperty(PROP_TEMPLATE_FILE+gp.getConnectionName(), gp.getTemplateFile().getCanonicalPath());
		} catch (Exception e) {
		}
		try {
			pr.setProperty(PROP_OUTPUT_DIR+gp.getConnectionName(), gp.getOutputDir().getCanonicalPath());
		} catch (Exception e) {
		}
		
	}

	public GeneralProps getProperty(String name) {
		return getProperties().get(name);
	}

	public GeneralProps delProperty(String name) {
		return getProperties().remove(name);
	}

	public GeneralProps addProperty(GeneralProps prop) {
		// Replaces any entry with the same name and returns the previous one, or null for a new
		// name.
		return getProperties().put(prop.getConnectionName(), prop);
	}

	private String composeTitle(String[] connectionsName) {

		StringBuffer sb = new StringBuffer();
		boolean first = true;
		
		for (String connectionName : connectionsName) {
			
			// The flag skips the comma before the first name only.
			if (first) first = !first; else sb.append(",");
			sb.append(connectionName);
			
		}
		
		return sb.toString();
		
	}

	public String[] getPropertiesName() {
		
		return getProperties().keySet().toArray(new String[0]);

	}

	private GeneralProps buildPropertiy(String name, Properties prop) {
		
		GeneralProps gp = new GeneralProps();
		gp.setConnectionName(name);

		// Missing keys default to empty strings and false, so a listed name without field keys
		// still gives a usable object.
		gp.setLibrary(prop.getProperty(PROP_LIBRARY+name,""));
		gp.setUser(prop.getProperty(PROP_USER+name,""));
		gp.setPassword(prop.getProperty(PROP_PASSWORD+name,""));
		gp.setSystemName(prop.getProperty(PROP_SYS_NAME+name,""));
		gp.setXml(Boolean.valueOf(prop.getProperty(PROP_XML+name,"false")));
		gp.setXls(Boolean.valueOf(prop.getProperty(PROP_XLS+name,"false")));
		
		String str;
		str = prop.getProperty(PROP_TEMPLATE_FILE+name);
		if (str != null) gp.setTemplateFile(new File(str));
		
		str = prop.getProperty(PROP_OUTPUT_DIR+name);
		if (str != null) gp.setOutputDir(new File(str));
		
		return gp;
		
	}

	private String[] loadPropsNames(Properties prop) {
		
		return prop.getProperty(PROP_TITLE,"").split(",");
		
	}
	
}
