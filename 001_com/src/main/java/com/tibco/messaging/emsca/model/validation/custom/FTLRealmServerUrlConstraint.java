/*
 * Validates the FTL Realm Service URL, but only while tibftl_transports is present and not Boolean
 * false. The value is split on '|' and each URL piece must parse as a java.net.URL.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;

public class FTLRealmServerUrlConstraint implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		EmsServerModel m = constraint.getValidationContext().getModel();
		JSONObject jo = m.getTibemsd();
		Object ftlEnabled = jo.get("tibftl_transports");
		// Only a missing key or Boolean.FALSE turns the check off; any other value, including a
		// non-Boolean, keeps it on.
		if (ftlEnabled == null || Boolean.FALSE.equals(ftlEnabled)) {
			return true;
		}
		constraint.getProperty();
		String v = (String) constraint.getValue();
		if (v == null || v.trim().length() == 0) {
			constraint.addValidationErrorResult("The FTL Realm Service URL is required.");
			return false;		
		}
		
		try{
			// Delimiters are returned as tokens, so "a|b" gives "a", "|", "b": even positions are
			// URLs and odd positions are separators.
			StringTokenizer st = new StringTokenizer(v, "|", true);
			int tokenCount = st.countTokens();
			for (int i = 0; i < tokenCount; i++) {
				String token = st.nextToken();
				// The last token is parsed even at an odd index. For "a|" that last token is "|",
				// which is not a URL and gives the malformed error. For "a||b" the second "|"
				// lands at index 2 and is parsed, with the same result.
				if (( i % 2 == 0) || ( ! st.hasMoreTokens())) {
					new URL(token);
				}
			}
			return true;
		} catch (MalformedURLException mue){
			constraint.addValidationErrorResult("The FTL Realm Service URL is malformed.");
			return false;
		}
	}

}
