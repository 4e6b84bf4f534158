/*
 * Reports each URL that appears in both the primary and the secondary listen lists. Both lists are
 * compared in their expanded form. A URL that cannot be expanded is left out of the comparison
 * without an error.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.EmsServerUrl;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;

public class NoSharedListens implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean retVal = true;
		
		EmsServerModel model = constraint.getValidationContext().getModel();
		HashSet<String> primary = normalize(model.getPrimaryListenURLs());
		HashSet<String> secondary = normalize(model.getSecondaryListenURLs());
		
		// retainAll turns the primary set into the intersection in place, so after this line it
		// holds only shared URLs.
		primary.retainAll(secondary);
		
		if (primary.size() > 0 ){
			retVal = false;
			String[] shared = primary.toArray(new String[0]);
			// Each shared URL gets its own error, in HashSet order.
			for (int i = 0; i < shared.length; i++){
				String m = "The secondary listens ''{0}'' is already specified as a primary listens.";
				m = MessageFormat.format(m, shared[i]);			
				constraint.addValidationErrorResult(m);
			}
		}
		return retVal;
	}

	/**
	 * Expands each URL into a set, silently dropping any that throw, so duplicates within one list
	 * collapse.
	 */
	private HashSet<String> normalize(List<String> urls) {
		HashSet<String> retVal = new HashSet<String>();
		for (String u : urls){
			try {
				retVal.add(EmsServerUrl.expand(u));
			} catch (Exception e){ }
		}
		return retVal;
	}

}
