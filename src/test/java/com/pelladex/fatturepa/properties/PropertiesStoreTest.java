/*
 * Saves a connection with PropertiesStore and reads it back to check each field, and checks the
 * file's permissions. A second test writes a bare XML properties file to see what unset keys come
 * back as.
 */
package com.pelladex.fatturepa.properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.fatturepa.system.SampleSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesStoreTest {

	/**
	 * This is the store's own file, not the temporary directory, so each test here, and
	 * PropertiesUITest, which shares this constant, replaces what is there.
	 */
	static final File PROPS = new File(PropertiesStore.PROPERTY_FILE_PATH + PropertiesStore.PROPERTY_FILE_NAME);

	@TempDir
	File dir;

	@Test
	void everyFieldSurvivesTheRoundTrip() throws IOException {
		// The file is deleted before reload so the store starts with no connections from an
		// earlier test.
		PROPS.delete();
		PropertiesStore store = PropertiesStore.get();
		store.reload();
		File template = new File(dir, "template.xls");
		// The template is given as a real file in the temporary directory, and the paths are later
		// compared in canonical form.
		template.createNewFile();
		GeneralProps gp = SampleSystem.props("FATLIB", dir);
		gp.setXls(true);
		gp.setTemplateFile(template);
		store.addProperty(gp);
		store.saveProperties();
		// Only the owner may read the passwords.
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(PROPS.toPath());
		assertFalse(perms.contains(PosixFilePermission.GROUP_READ) || perms.contains(PosixFilePermission.OTHERS_READ));

		store.reload();
		GeneralProps read = store.getProperty("TEST");
		// Only the connection named by SampleSystem.props, "TEST", is in the file.
		assertArrayEquals(new String[] { "TEST" }, store.getPropertiesName());
		assertEquals("sample", read.getSystemName());
		assertEquals("QPGMR", read.getUser());
		assertEquals("SECRET", read.getPassword());
		assertEquals("FATLIB", read.getLibrary());
		// SampleSystem.props never sets xml, so it stays false through save and load.
		assertFalse(read.isXml());
		assertTrue(read.isXls());
		assertEquals(template.getCanonicalFile(), read.getTemplateFile());
		assertEquals(dir.getCanonicalFile(), read.getOutputDir());
	}

	@Test
	void missingKeysReadBackAsEmptyFalseOrUnset() throws IOException {
		Properties pr = new Properties();
		// "title" is the only key, and it gives the connection name used by getProperty.
		pr.setProperty("title", "BARE");
		PROPS.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(PROPS)) {
			pr.storeToXML(os, null);
		}
		PropertiesStore store = PropertiesStore.get();
		store.reload();
		GeneralProps read = store.getProperty("BARE");
		// Missing text keys come back as empty strings, while missing files come back as null.
		assertEquals("", read.getSystemName());
		assertEquals("", read.getUser());
		assertEquals("", read.getPassword());
		assertEquals("", read.getLibrary());
		assertFalse(read.isXml());
		assertFalse(read.isXls());
		assertNull(read.getTemplateFile());
		assertNull(read.getOutputDir());
	}

}
