/*
 * STAND-IN, built only with -Dstubs: replaces the IBM i JDBC driver (net.sf.jt400) that
 * SystemManager loads by name, since these machines have no IBM i system. It accepts
 * jdbc:as400://NAME and hands on to H2: system NAME is a private in-memory H2 database in DB2
 * mode, built from the SQL script NAME.sql in the folder named by the system property
 * "as400.stub.dir" (default "stubs"). The "libraries" property is the schema where FATTUREPA
 * lives. User and password are not checked.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

public class AS400JDBCDriver implements Driver {

	private static final String PREFIX = "jdbc:as400://";

	static {
		try {
			DriverManager.registerDriver(new AS400JDBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String system = url.substring(PREFIX.length());
		File script = new File(System.getProperty("as400.stub.dir", "stubs"), system + ".sql");
		if (!script.isFile())
			throw new SQLException(MessageFormat.format("Impossibile connettersi al sistema {0}: il sistema non esiste ({1} non trovato)", system, script.getPath()), "08001");
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=DB2");
		try (Reader reader = Files.newBufferedReader(script.toPath())) {
			RunScript.execute(connection, reader);
			String library = info.getProperty("libraries");
			if (library != null && !library.isEmpty()) connection.setSchema(library);
			return connection;
		} catch (IOException e) {
			connection.close();
			throw new SQLException(e);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
