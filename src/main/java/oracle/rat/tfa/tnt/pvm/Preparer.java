package oracle.rat.tfa.tnt.pvm;

/**
 * Prepares a Verifiable before an attribute rule runs it (an attribute rule's pvmpreparer).
 */
public interface Preparer {

    public void prepare(Verifiable pvm) throws Exception;
}
