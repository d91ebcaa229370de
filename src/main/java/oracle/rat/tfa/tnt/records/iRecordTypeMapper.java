package oracle.rat.tfa.tnt.records;

import oracle.rat.tfa.tnt.Renderable;

/**
 * Gives a record's type from its message text.
 */
public interface iRecordTypeMapper {

    public String mapType(StringBuffer message);

    /**
     * Messages about the mapper's configuration, e.g. patterns that did not compile.
     */
    public Renderable[] getMapperMessages();
}
