/*
 * Warns when a fault-tolerant server has fewer than two distinct EMSCA listen URLs. Each URL is
 * compared in the form EmsServerUrl.expand returns, so spellings that expand to the same URL count
 * once. Non-FT models always pass.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.EmsServerUrl;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmscaFTListensMustBeGreaterThanOne implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean ok = true;
		
		ValidationContext ctx = constraint.getValidationContext();
		EmsServerModel model = ctx.getModel();
		
		if (model.isFT()){
			List<String> listenURLs = model.getEmscaListenURLs();
			// The set keeps only distinct expanded URLs, so two entries that expand alike count as
			// one.
			Set<String> urls = new HashSet<String>();
			for (String u : listenURLs){
				// A URL that fails to expand is dropped without a message, so it does not count
				// toward the two needed.
				try {
					String expanded = EmsServerUrl.expand(u);
					urls.add(expanded);
				} catch (Exception e){}
			}
			
			// Zero or one distinct URL gives a warning, not an error, yet the method still returns
			// false.
			if (urls.size() < 2){
				String m = "Fault tolerant configurations should have at least two unique EMSCA listens.";
				constraint.addValidationWarningResult(m);
				ok = false;
			}
		}
		return ok;
	}

}
