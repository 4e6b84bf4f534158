/*
 * In a fault-tolerant model, requires the listen list named by the constraint's key-path property
 * to have an entry marked ft_active. Only primary_listens and secondary_listens are checked; other
 * properties and non-FT models pass.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

public class FtSetupsMustHaveFtActive implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean ok = true;
		
		ValidationContext ctx = constraint.getValidationContext();
		EmsServerModel model = ctx.getModel();
		
		if (model.isFT()){
			// The property decides which of the model's two active checks applies, so one class
			// serves both listen lists.
			String property = constraint.getKeypath().getProperty();
			if ( "primary_listens".equals(property) &&  ( ! model.hasPrimaryActive())) {
				String m = "Fault tolerant configurations should have a primary listens marked as ft_active.";
				constraint.addValidationErrorResult(m);
				ok = false;
			} else if ("secondary_listens".equals(property) &&  ( ! model.hasSecondaryActive())){
				String m = "Fault tolerant configurations should have a secondary listens marked as ft_active.";
				constraint.addValidationErrorResult(m);
				ok = false;
			}
		}
		return ok;
	}

}
