package oracle.rat.tfa.tnt.processors;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.records.Record;

import org.apache.commons.cli.CommandLine;

/**
 * Interface for classes that process pieces of data from an instance of Reader. Concerete implementers of this
 * interface accumulate statistics about whatever their intent may be.
 */
public interface MessageProcessor {

    /**
     * Each call handles one record together with the Source it came from.
     */
    public void process(Record r, Source s);

    /**
     * Set value to use for the host when it is not present in the source record.
     */
    public void setDefaultHost(String defaultHost);

    /**
     * Set the date format used to parse timestamps. If a processor does not use a date format, it simply doesn't
     * honor this setting.
     *
     * @param dateFormat
     */
    public void setDateFormat(String dateFormat);

    public String getDateFormat();

    /**
     * Set the commandLine object for implementations that need specific options from it.
     */
    public void setCommandLine(CommandLine commandLine);

    public CommandLine getCommandLine();

    /**
     * BaseMessageProcessor returns an empty array here, not null, when there is nothing to render.
     */
    public Renderable[] init();
}
