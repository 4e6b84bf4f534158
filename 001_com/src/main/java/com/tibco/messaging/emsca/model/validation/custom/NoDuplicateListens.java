/*
 * Checks an array of listen objects for URLs that repeat after EmsServerUrl.expand, and for URLs
 * that fail to expand. Each problem gets an error naming the entry's key path with its array
 * index.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.EmsServerUrl;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NoDuplicateListens implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean ok = true;
		JSONArray listens = (JSONArray) constraint.getValue();
		Set<String> reported = new HashSet<String>();
		
		Set<String> urls = new HashSet<String>();
		for (int i=0, max=listens.size(); i < max; i++){
			JSONObject jo = (JSONObject) listens.get(i);
			String url = (String) jo.get("url");
			
			try {
				String expanded = EmsServerUrl.expand(url);
				// The first occurrence is stored and each later match is reported. For three equal
				// URLs at indexes 0, 1 and 2, errors name [1] and [2].
				if (urls.contains(expanded)) {
					
					String m = MessageFormat.format("The listen url at {0} specifies the duplicate listens {1}.", constraint.getKeypath()+"["+i+"]/url", expanded);
					constraint.addValidationErrorResult(m);
					reported.add(expanded);
					ok = false;
				}
				urls.add(expanded);
			} catch (Exception ex) {
				String m = MessageFormat.format("The listen url at {0} is incorrectly formatted: {1}.", constraint.getKeypath()+"["+i+"]/url", url);
				constraint.addValidationErrorResult(m);
				ok = false;
			}
		}
		
		return ok;
	}

}
