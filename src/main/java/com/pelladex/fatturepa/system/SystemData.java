/*
 * Holds the data read for one export run: an open result set with every invoice row, plus two
 * lookup maps keyed by a VAT-number and document-number pair. The nested key type compares both
 * fields with equals and hashCode, treating nulls as equal to each other, so a key rebuilt from
 * another row read finds the same map entry. The caller fills the maps and sets the result set
 * before the rows are consumed.
 */
package com.pelladex.fatturepa.system;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SystemData {
	
	/**
	 * Left open by the producer; the consumer advances it row by row.
	 */
	private ResultSet data = null;
	/**
	 * Per-document value read from rows tagged EsigibilitaIVA.
	 */
	private Map<VATKey, String> vatData = new HashMap<>();
	/**
	 * Per-document value read from rows tagged FormatoTrasmissione, used as the root version
	 * attribute.
	 */
	private Map<VATKey, String> docType = new HashMap<>();
	
	public static class VATKey {
		
		private final String VATNo;
		private final String docNo;
		
		public VATKey(String VATNo, String docNo) {
			super();
			this.VATNo = VATNo;
			this.docNo = docNo;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((VATNo == null) ? 0 : VATNo.hashCode());
			result = prime * result + ((docNo == null) ? 0 : docNo.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VATKey other = (VATKey) obj;
			if (VATNo == null) {
				if (other.VATNo != null)
					return false;
			} else if (!VATNo.equals(other.VATNo))
				return false;
			if (docNo == null) {
				if (other.docNo != null)
					return false;
			} else if (!docNo.equals(other.docNo))
				return false;
			return true;
		}
		
	}

	public ResultSet getData() {
		return data;
	}

	public void setData(ResultSet data) {
		this.data = data;
	}

	/**
	 * Returns null when no row supplied a value for the key.
	 */
	public String getVatData(VATKey key) {
		return vatData.get(key);
	}

	/**
	 * A duplicate key replaces the earlier value, so the last row read wins.
	 */
	public void addVatData(VATKey key, String vatData) {
		this.vatData.put(key, vatData);
	}

	public String getDocType(VATKey key) {
		return docType.get(key);
	}

	public void addDocType(VATKey key, String docType) {
		this.docType.put(key, docType);
	}
	
}
