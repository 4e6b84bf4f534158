/*
 * A validation result that also carries a key, a value and a destination. It counts as equal to
 * another result of this type when those three strings match.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.util.KeyPath;

class UniqueAclDestinationValidationResult extends ValidationResult {
   
  private String key;
  private String value;
  private String destination;
   
  public UniqueAclDestinationValidationResult(Level level, String issue, String url, KeyPath keypath, String key, String value, String destination) {
    super(level, issue, url, keypath);
    this.key = key;
    this.value = value;
    this.destination = destination;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof UniqueAclDestinationValidationResult) {
      UniqueAclDestinationValidationResult oacl = (UniqueAclDestinationValidationResult)o;
      // Only these three fields are compared, so results with different levels, messages, links or
      // key paths can still be equal.
      return destination.equals(oacl.destination) && key.equals(oacl.key) && value.equals(oacl.value);
    }
    return false;
  }
}
