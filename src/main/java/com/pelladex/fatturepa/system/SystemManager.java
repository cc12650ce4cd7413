/*
 * Opens one lazily created JDBC connection to an IBM i system through the AS400 driver and reads
 * the FATTUREPA table into a SystemData. getData first closes the previous result set and
 * statement, then runs two filtered queries to fill the lookup maps, and leaves a third, ordered
 * query open inside the returned SystemData. That result set shares the statement and systemData
 * fields with closeStm, so it stays usable only until the next getData or close. The constructor
 * throws an unchecked exception when the driver class cannot be loaded.
 */
package com.pelladex.fatturepa.system;

import com.pelladex.fatturepa.properties.GeneralProps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SystemManager {
	
	private final GeneralProps properties;
	private volatile Connection connection = null;
	private Statement statement = null;
	private SystemData systemData = null;
	
	SystemManager(GeneralProps properties) {
		try {
			// Loads the driver class so that DriverManager can resolve jdbc:as400 URLs.
			Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Non è stato trovato il driver per l'accesso al sistema!");
		}
		this.properties = properties;	
	}
	
	/**
	 * Closes the statement and result set before the connection; close errors are ignored.
	 */
	void close() {
		closeStm();
		if(connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (SQLException e) {
				//Do nothing
			}
		}
	}
	
	private void closeStm() {
		if(systemData != null && systemData.getData() != null) {
			try {
				systemData.getData().close();
			} catch (SQLException e) {
				//Do nothing
			}
			// systemData is cleared only when it holds a result set.
			systemData = null;
		}
		if(statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				//Do nothing
			}
			statement = null;
		}
	}
	
	/**
	 * Double-checked creation: the volatile field makes a connection published by one thread
	 * visible to others without locking.
	 */
	protected Connection getConnection() throws Exception {
		if(connection != null)
			return connection;
		synchronized(this) {
			if(connection != null)
				return connection;
			Properties p = new Properties();
			p.setProperty("user",properties.getUser());
			p.setProperty("password",properties.getPassword());
			p.setProperty("libraries",properties.getLibrary());
			p.setProperty("translate binary","true");
		
			StringBuilder connString = new StringBuilder("jdbc:as400://");
			connString.append(properties.getSystemName());
			
			connection = DriverManager.getConnection(connString.toString(), p);
			return connection;
		}
	}
	
	public SystemData getData() throws Exception {
		try {
			this.closeStm();
			this.systemData = new SystemData();
			statement = this.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
			// Each filtered result set closes before the same statement runs its next query.
			try(ResultSet rs = statement.executeQuery("select * from FATTUREPA where fattag='EsigibilitaIVA'")) {
				while(rs.next()) {
					this.systemData.addVatData(new SystemData.VATKey(rs.getString("FATVAT"), rs.getString("FATNUM")), rs.getString("FATDAT").trim());
				}
			}
			try(ResultSet rs = statement.executeQuery("select * from FATTUREPA where fattag='FormatoTrasmissione'")) {
				while(rs.next()) {
					this.systemData.addDocType(new SystemData.VATKey(rs.getString("FATVAT"), rs.getString("FATNUM")), rs.getString("FATDAT").trim());
				}
			}
			// Ordering by VAT number and document number keeps each document's rows contiguous,
			// which the XML writer needs to detect document boundaries; FATPRG orders rows within
			// a document.
			this.systemData.setData(statement.executeQuery("select * from FATTUREPA order by FATVAT, FATNUM, FATPRG"));
			return systemData;
		} catch (Exception e) {
			// Releases the half-built statement and result set before rethrowing.
			this.closeStm();
			throw e;
		}
	}

}
