package oracle.rat.tfa.tnt;

import framework.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.rat.tfa.tnt.parsers.ActivityLogParser;
import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.parsers.ODLHandler;
import oracle.rat.tfa.tnt.parsers.OSWatcherParser;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.util.FileUtils;

/**
 * The log files toaster reads: either the files named on the command line, or the files of a
 * configured <group>.N.fileset whose names match filename, in dir and in the subdirectories
 * matching the directory pattern down to the recursion level, plus those matching nestedfilename
 * in nesteddir. Each file is read by the reader of its type and every record is handed to the
 * message processor.
 */
public class FileSet implements ConfigurationAware {

    /** Oracle Diagnostic Logging XML, the default type */
    public static final String TYPE_ODL = "odl";
    public static final String ODL_DATE_FORMAT = EmailLogParser.DEFAULT_DATE_FORMAT;
    /** OSWatcher archive files, read by OSWatcherParser */
    public static final String TYPE_OSWATCHER = "oswatcher";
    public static final String OSWATCHER_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
    /** calendar activity logs, read by ActivityLogParser */
    public static final String TYPE_ACTIVITY = "activity";
    public static final String ACTIVITY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String[] files;
    private File dir;
    private Pattern filename;
    private String hostname;
    private String type = TYPE_ODL;
    private int recursionLevel = 0;
    private Pattern nestedFilename;
    private String nestedDir;
    private String nestedType = TYPE_ODL;
    private boolean oldFilesIgnored = true;
    private Pattern directoryPattern;
    private boolean filestampsIgnored = true;
    private Date compareStartTime;
    private MessageProcessor messageProcessor;

    /**
     * The files named as plain command-line arguments, read as ODL.
     */
    public FileSet(String[] files) {
        this.files = files;
    }

    /**
     * @param dir the directory to search
     * @param filename regular expression the file names must match
     * @param hostname default host of the records, may be null
     * @throws IllegalArgumentException if dir is not a directory or filename is missing or invalid
     */
    public FileSet(File dir, String filename, String hostname) {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("directory does not exist: " + dir.getPath());
        }
        if (filename == null) {
            throw new IllegalArgumentException("no fileset filename for directory " + dir.getPath());
        }
        this.dir = dir;
        this.filename = Pattern.compile(filename);
        this.hostname = hostname;
    }

    public void setConfigurationProperties(Properties props) {
        // nothing kept: no reader of a fileset type uses the configuration properties
    }

    public void setConfigurationFile(File file) {
        // nothing kept: no reader of a fileset type uses the configuration file
    }

    public void setTask(Task task) {
        // nothing kept: no reader of a fileset type uses the task
    }

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void setType(String type) {
        if (type != null) {
            this.type = checkType(type);
        }
    }

    public void setRecursionLevel(String level) {
        if (level != null) {
            recursionLevel = Integer.parseInt(level.trim());
        }
    }

    public void setNestedFilename(String nestedFilename) {
        if (nestedFilename != null) {
            this.nestedFilename = Pattern.compile(nestedFilename);
        }
    }

    public void setNestedDir(String nestedDir) {
        this.nestedDir = nestedDir;
    }

    public void setNestedType(String nestedType) {
        if (nestedType != null) {
            this.nestedType = checkType(nestedType);
        }
    }

    public void setTimezone(String timezone) {
        // nothing kept: no reader of a fileset type uses a timezone
    }

    /**
     * "false" reads the fileset's files even when they were last modified before the compare
     * start time.
     */
    public void setOldFilesIgnored(String oldFilesIgnored) {
        if (oldFilesIgnored != null) {
            this.oldFilesIgnored = Boolean.valueOf(oldFilesIgnored.trim()).booleanValue();
        }
    }

    /**
     * Regular expression the names of the subdirectories searched must match, null for all.
     */
    public void setDirectoryPattern(String directoryPattern) {
        if (directoryPattern != null) {
            this.directoryPattern = Pattern.compile(directoryPattern);
        }
    }

    /**
     * false skips the files last modified before the compare start time.
     */
    public void ignoreFilestamps(boolean ignore) {
        filestampsIgnored = ignore;
    }

    public void setTimestampCompareStartTime(Date startTime) {
        compareStartTime = startTime;
    }

    private String checkType(String type) {
        if (!TYPE_ODL.equalsIgnoreCase(type.trim()) && !TYPE_OSWATCHER.equalsIgnoreCase(type.trim())
                && !TYPE_ACTIVITY.equalsIgnoreCase(type.trim())) {
            throw new IllegalArgumentException("unknown fileset type: " + type);
        }
        return type.trim().toLowerCase();
    }

    /**
     * Reads every file of the set.
     * @return an info message for each file read or skipped, a fatal message for each file that
     * could not be read
     */
    public Renderable[] parse() throws IOException, InterruptedException {
        ArrayList messages = new ArrayList();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                readFile(new File(files[i]), TYPE_ODL, messages);
            }
        } else {
            readDirectory(dir, 0, messages);
        }
        return Toaster.convertToRenderable(messages);
    }

    private void readDirectory(File directory, int level, ArrayList messages) throws InterruptedException {
        File[] entries = directory.listFiles();
        if (entries == null) {
            messages.add(new ReadErrorText("Error, unable to list directory " + directory.getPath()));
            return;
        }
        Arrays.sort(entries);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isFile() && filename.matcher(entries[i].getName()).matches()) {
                readFile(entries[i], type, messages);
            }
        }
        if (nestedDir != null && nestedFilename != null) {
            File[] nested = new File(directory, nestedDir).listFiles();
            if (nested != null) {
                Arrays.sort(nested);
                for (int i = 0; i < nested.length; i++) {
                    if (nested[i].isFile() && nestedFilename.matcher(nested[i].getName()).matches()) {
                        readFile(nested[i], nestedType, messages);
                    }
                }
            }
        }
        if (level < recursionLevel) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()
                        && (directoryPattern == null || directoryPattern.matcher(entries[i].getName()).matches())) {
                    readDirectory(entries[i], level + 1, messages);
                }
            }
        }
    }

    private void readFile(File file, String fileType, ArrayList messages) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("reading of fileset interrupted before " + file.getPath());
        }
        if (!filestampsIgnored && oldFilesIgnored && compareStartTime != null
                && file.lastModified() < compareStartTime.getTime()) {
            messages.add(new PlainInfoText("skipped " + file.getPath() + ", last modified before " + compareStartTime));
            return;
        }
        messageProcessor.setDefaultHost(hostname);
        try {
            // the reader of the file's type, one branch for each type checkType admits
            if (TYPE_ODL.equals(fileType)) {
                messageProcessor.setDateFormat(ODL_DATE_FORMAT);
                readODLFile(file);
            } else if (TYPE_OSWATCHER.equals(fileType)) {
                messageProcessor.setDateFormat(OSWATCHER_DATE_FORMAT);
                OSWatcherParser parser = new OSWatcherParser();
                parser.setMessageProcessor(messageProcessor);
                parser.parse(file);
            } else if (TYPE_ACTIVITY.equals(fileType)) {
                messageProcessor.setDateFormat(ACTIVITY_DATE_FORMAT);
                ActivityLogParser parser = new ActivityLogParser();
                parser.setMessageProcessor(messageProcessor);
                parser.parse(file);
            }
            messages.add(new PlainInfoText("read " + file.getPath()));
        } catch (Exception e) {
            messages.add(new ReadErrorText("Error, unable to read file " + file.getPath() + ", exception: " + e));
        }
    }

    private void readODLFile(File file) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        ODLHandler handler = new ODLHandler();
        handler.setMessageProcessor(messageProcessor);
        // ODL log files hold a sequence of elements without a root, so wrap them in one
        InputStream stream = FileUtils.getCompositeInputStream("<?xml version=\"1.0\" ?><documentelement>",
                new FileInputStream(file), "</documentelement>");
        try {
            parser.parse(stream, handler, file.getPath());
        } finally {
            stream.close();
        }
    }

    /**
     * A file or directory that could not be read.
     */
    static class ReadErrorText extends PlainText implements FatalMessage {

        ReadErrorText(String text) {
            super(text);
        }
    }
}
