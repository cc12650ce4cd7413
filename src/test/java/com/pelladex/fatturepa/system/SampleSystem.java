package com.pelladex.fatturepa.system;

import com.pelladex.fatturepa.properties.GeneralProps;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Test data: settings for the sample system in stubs/, and FATTUREPA rows of a test's own. */
public class SampleSystem {

	public static GeneralProps props(String library, File out) {
		GeneralProps gp = new GeneralProps();
		gp.setConnectionName("TEST");
		gp.setSystemName("sample");
		gp.setUser("QPGMR");
		gp.setPassword("SECRET");
		gp.setLibrary(library);
		gp.setOutputDir(out);
		gp.setTemplateFile(new File("stubs/template.xls"));
		return gp;
	}

	/** Rows of {FATVAT, FATNUM, FATTAG, FATDAT, FATTIP}, numbered in order, read as getData reads them. */
	public static SystemData rows(String[]... rows) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:");
		c.createStatement().execute("create table FATTUREPA (FATVAT char(13), FATNUM char(7), FATPRG char(4), FATTAG varchar(40), FATDAT varchar(100), FATTIP char(1))");
		PreparedStatement ps = c.prepareStatement("insert into FATTUREPA values (?, ?, ?, ?, ?, ?)");
		int prg = 0;
		for (String[] row : rows) {
			ps.setString(1, row[0]);
			ps.setString(2, row[1]);
			ps.setString(3, String.format("%04d", ++prg));
			ps.setString(4, row[2]);
			ps.setString(5, row[3]);
			ps.setString(6, row[4]);
			ps.executeUpdate();
		}
		SystemData sd = new SystemData();
		sd.setData(c.createStatement().executeQuery("select * from FATTUREPA order by FATVAT, FATNUM, FATPRG"));
		return sd;
	}

}
