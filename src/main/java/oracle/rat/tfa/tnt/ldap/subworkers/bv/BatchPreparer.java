package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.ArrayList;
import java.util.Properties;

/**
*  This interface is an extension point for the Batch Verifier.
*  A component implementing this interface is executed during BatchVerifier
*  initialisation.  The implementing class must have a zero-arg constructor and
*  is configured by setting the 'batchpreparer' property to its fully qualified
*  class name.
**/

public interface BatchPreparer
{
	/**
	 * Anything thrown here is rethrown by BatchVerifier as IllegalArgumentException. results is
	 * the init messages list.
	 */
	public void prepare(Properties properties, ArrayList results) throws Exception;
}
