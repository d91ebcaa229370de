package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * Submits verification tasks for verification.
 */
public interface VerifierSubmitter {
	
	/**
	 * This method will establish one (or more) connections to the target
	 * specified in the input Verifier.
	 * @param v Verifier
	 */
	public void openConnections(Verifier v);
	
	/**
	 * This method will perform a single verification on the input Verifier.
	 * @param v Verifier
	 * @param token token to verify
	 */
	public void verifyToken(Verifier v, String token);

}
