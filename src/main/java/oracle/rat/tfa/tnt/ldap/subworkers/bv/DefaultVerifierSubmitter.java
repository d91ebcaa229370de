/*
 * Passes connection opening and token verification straight to the verifier and adds no behavior
 * of its own.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import oracle.rat.tfa.tnt.ldap.Verifier;

public class DefaultVerifierSubmitter implements VerifierSubmitter {
  public void openConnections(Verifier verifier) {
    verifier.openConnections();
  }

  public void verifyToken(Verifier verifier, String token) {
    verifier.verifyToken(token);
  }

}
