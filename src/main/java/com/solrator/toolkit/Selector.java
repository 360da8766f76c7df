package com.solrator.toolkit;

/**
 *  Applies a rule to the content of a Set and returns a resulting Set.
 */
public interface Selector {
	/**
	 *  Apply the rule to the given Set and return the resulting Set.
	 *  @param   in
	 *      Set of certificates to have the selector applied to.
	 *  @return  The Set resulting from the application of the selector.
	 *  @exception ClassCastException  If the wrong type of Set is passed in.
	 *  @exception NullPointerException  If the wrong type of parameter is passed in.
	 */
	public Set applyTo(Set in) throws ClassCastException, NullPointerException;
}
