package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * This validator can be used to check that the policy property for an RV queue/transport is valid
 *
 */
public class RvQueuePolicyValidator implements ICustomConstraint {
	
	/**
	 * Checks the RV queue Policy property. for an RV queue/transport
	 * The policy property must be one of these three values TIBRVQUEUE_DISCARD_NONE, TIBRVQUEUE_DISCARD_FIRST or 
	 * TIBRVQUEUE_DISCARD_LAST. If the second or third value is specified, the policy value must contain a 
	 * second and third item, separated by colon. 
	 * 
	 * The second item is a count of the maximum number of messages to store on the queue.
	 * 
	 * The third item is the number of messages to discard when the queue is full. For example use the value 
	 * "TIBRVQUEUE_DISCARD_LAST:2:1" to specify a policy of TIBRVQUEUE_DISCARD_LAST, keep 2 messages in the queue and
	 * drop one when the queue is full.
	 * 
	 */
	public RvQueuePolicyValidator() {}

	/**
	 * Checks the RV queue Policy property. for an RV queue/transport
	 * The policy property must be one of these three values TIBRVQUEUE_DISCARD_NONE, TIBRVQUEUE_DISCARD_FIRST or 
	 * TIBRVQUEUE_DISCARD_LAST. If the second or third value is specified, the policy value must contain a 
	 * second and third item, separated by colon. 
	 * 
	 * @param constraint the constraint to validate.
	 */
	@Override
	public boolean validate(CustomConstraint constraint) {
		Object value = constraint.getValue();
		if(value == null || "".equals(value)) return true;

		String policy = null;
		String maxMessages = null; // used only by TIBRVQUEUE_DISCARD_FIRST and TIBRVQUEUE_DISCARD_LAST
		String discardCount = null; // used only by TIBRVQUEUE_DISCARD_FIRST and TIBRVQUEUE_DISCARD_LAST

		String sv = value.toString();
		// StringTokenizer merges adjacent colons and skips empty items.
		// "TIBRVQUEUE_DISCARD_LAST::1" therefore yields max "1" and no discard count, and fails
		// the discard check.
		StringTokenizer st = new StringTokenizer(sv, ":");

		// the first (only) mandatory item in the string is the policy value
		// if there are more values, put them into maxMessages and discardCount
		// if there are more than 3 items, then return false
		if ( st.hasMoreTokens() ) {
			policy = st.nextToken();
			if ( st.hasMoreTokens() ) {
				  maxMessages = st.nextToken();
				  if ( st.hasMoreTokens() ) {
					  discardCount = st.nextToken();
					  // A fourth item is rejected before the policy name is looked at.
					  if ( st.hasMoreTokens() ) {
						  String m = "The property {0} at {1} has more elements than expected: {2}";
						  m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath(), sv);
						  
						  constraint.addValidationErrorResult(m);
						  return false;
					  }
				  }
			}
		}

		// if policy is not one of the accepted values bail out.
		if (  
		      !"TIBRVQUEUE_DISCARD_NONE".equals(policy) &&
		      !"TIBRVQUEUE_DISCARD_FIRST".equals(policy) &&
		      !"TIBRVQUEUE_DISCARD_LAST".equals(policy) 
		   ) {   // Unknown policy.

			// A value made only of colons gives no tokens, leaves policy null and ends here.
			String m = "The property {0} at {1} specifies the policy an unknown policy. Only TIBRVQUEUE_DISCARD_NONE, " +
					"TIBRVQUEUE_DISCARD_FIRST or TIBRVQUEUE_DISCARD_LAST are supported.";
			m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath());
			constraint.addValidationErrorResult(m);
			return false;
		}

		// if the TIBRVQUEUE_DISCARD_NONE policy is present, then do not allow the other components
		if ( "TIBRVQUEUE_DISCARD_NONE".equals(policy)  && 
				( maxMessages != null || 
				  discardCount != null) 
		   ) {  

			String m = "The property {0} specifies the policy TIBRVQUEUE_DISCARD_NONE, but also provided values for max " +
					"messages or quantity discard";
			m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath(), sv);
			constraint.addValidationErrorResult(m);
			return false;
		}  

		// If TIBRVQUEUE_DISCARD_FIRST or TIBRVQUEUE_DISCARD_LAST is present, then require numeric max messages and discard values.
		if ( "TIBRVQUEUE_DISCARD_FIRST".equals(policy) || "TIBRVQUEUE_DISCARD_LAST".equals(policy)  ) {  

			// A missing item and non-numeric text both give null here, so they report the same
			// message.
			Long max = safeParseLong(maxMessages);
			if ( max == null ) {
				// The doubled apostrophe is MessageFormat's escape for one apostrophe. A single
				// one would open a quoted section and leave {2} unreplaced.
				String m = "The property {0} at {1} specifies the policy {2}, but didn''t provide numeric values for max messages.";
				m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath(), policy);
				constraint.addValidationErrorResult(m);
				return false;
			}

			Long discard = safeParseLong(discardCount);
			if ( discard == null ) {
				String m = "The property {0} at {1} specifies the policy {2}, but didn''t provide numeric values for quantity discard.";
				m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath(), policy);
				constraint.addValidationErrorResult(m);
				return false;
			}

			// Only a discard greater than max fails. "TIBRVQUEUE_DISCARD_LAST:2:2" passes and
			// "TIBRVQUEUE_DISCARD_LAST:2:3" does not.
			if ( discard > max ) {
				String m = "The property quantity discard  must be smaller than the max messages.";
				m = MessageFormat.format(m, constraint.getProperty(), constraint.getKeypath(), policy);
				constraint.addValidationErrorResult(m);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null instead of throwing for null, empty or non-numeric text and for values outside
	 * the long range.
	 */
	private Long safeParseLong(String v) {
		Long retVal = null;
		try {
			retVal = Long.valueOf(v);
		} catch (NumberFormatException e) {
		}
		return retVal;
	}
}
