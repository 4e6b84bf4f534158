/*
 * Serializes a transaction into JSON with escaped identifiers and a base64 reference; match
 * decodes such a reference to pick the same transaction out of a list.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.Tibjmsx;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TransactionInfo;

import org.json.simple.JSONObject;

public class TransactionInfoSerializer extends EmsInfoJSONSerializer<TransactionInfo> {
	public TransactionInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(final TransactionInfo info) {
		final JSONObject jo = new JSONObject();

		jo.put("format_id", info.getFormatId());
		final byte[] gtidBytes = info.getGlobalTransactionId();
		final String gtid = escape(gtidBytes);
		final byte[] bqBytes = info.getBranchQualifier();
		final String bqal = escape(bqBytes);
		// The name is the escaped global ID followed directly by the escaped branch qualifier,
		// with no separator.
		jo.put("name", gtid + bqal);
		jo.put("gtid", gtid);
		// The lengths count raw bytes, not escaped characters, and both arrays must be non-null.
		jo.put("gtid_len", gtidBytes.length);
		jo.put("branch_qualifier", bqal);
		jo.put("bqual_len", bqBytes.length);
		jo.put("state", String.valueOf(info.getState()));
		jo.put("ref", Tibjmsx.base64Encode(info.toString()));

		return jo;
	}
	
	/**
	 * Printable ASCII other than '%' is copied as it is; every other byte becomes '%' plus its
	 * signed decimal value, e.g. 0x0A gives "%10", 0xFF gives "%-1" and '%' gives "%37".
	 */
	public static String escape(byte[] bytes) {
		final StringBuilder buf = new StringBuilder(128);
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] < 0x20) || (bytes[i] > 0x7e) || (bytes[i] == '%')) {
				buf.append("%" + Byte.toString(bytes[i]));
			} else {
				buf.append((char) bytes[i]);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Returns the first transaction whose toString equals the decoded reference, or null if none
	 * match.
	 */
	public static TransactionInfo match(String ref, TransactionInfo[] infos) {
		final String decoded = new String(Tibjmsx.base64Decode(ref));
		for (TransactionInfo info : infos) {
			if (decoded.equals(info.toString())) {
				return info;
			}
		}
		
		return null;
	}
}
