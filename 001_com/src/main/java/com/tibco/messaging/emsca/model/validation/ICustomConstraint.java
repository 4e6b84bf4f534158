/*
 * Hook for custom checks: validate returns whether the given CustomConstraint passes.
 */
package com.tibco.messaging.emsca.model.validation;

public interface ICustomConstraint {
	public boolean validate(CustomConstraint constraint);
}
