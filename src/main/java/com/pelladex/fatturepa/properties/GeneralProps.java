/*
 * Holds the settings of one named connection in plain getters and setters, with no checks or
 * derived values. The tests build one through SampleSystem.props and pass it to SystemsFactory,
 * XmlsFactory and ExcelsFactory, and PropertiesStore saves and reloads it. Every field starts as
 * null or false until a setter or the store fills it.
 */
package com.pelladex.fatturepa.properties;

import java.io.File;

/**
 * One named connection: the system to read from, the credentials, the library, the output kinds
 * and their files.
 */
public class GeneralProps {

	private String connectionName = null;
	private String systemName = null;
	private String user = null;
	private String password = null;
	private String library = null;
	/**
	 * Each flag chooses one output kind and starts false; SampleSystem.props sets neither, so a
	 * test that wants one sets it itself.
	 */
	private boolean xml = false;
	private boolean xls = false;
	/**
	 * Both files stay null when the store reads a connection without them, as PropertiesStoreTest
	 * expects.
	 */
	private File templateFile = null;
	private File outputDir = null;

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public boolean isXml() {
		return xml;
	}

	public void setXml(boolean xml) {
		this.xml = xml;
	}

	public boolean isXls() {
		return xls;
	}

	public void setXls(boolean xls) {
		this.xls = xls;
	}

	public File getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(File templateFile) {
		this.templateFile = templateFile;
	}

	public File getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

}
