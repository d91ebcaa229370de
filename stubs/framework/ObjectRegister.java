package framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Stand-in for the in-house framework's ObjectRegister: the process-wide register of named
 * objects, the singleton beans of a Spring XML application context file, with the framework and
 * application properties files that the task pools read.
 */
public class ObjectRegister {

	private static String contextFilename;
	private static String propertiesFilename;
	private static String applicationPropertiesFilename;
	private static ApplicationContext context;

	public static synchronized void setContextFilename(String filename) {
		contextFilename = filename;
		context = null;
	}

	public static synchronized void setPropertiesFilename(String filename) {
		propertiesFilename = filename;
	}

	public static synchronized void setApplicationPropertiesFilename(String filename) {
		applicationPropertiesFilename = filename;
	}

	public static synchronized String getApplicationPropertiesFilename() {
		return applicationPropertiesFilename;
	}

	/**
	 * The bean of that name, the context file being loaded on first use.
	 */
	public static synchronized Object getObject(String name) {
		if (context == null) {
			if (contextFilename == null) {
				throw new IllegalStateException("No application context file is set, unable to get " + name);
			}
			context = new FileSystemXmlApplicationContext("file:" + new File(contextFilename).getAbsolutePath());
		}
		return context.getBean(name);
	}

	/**
	 * A property of the application properties file, else of the framework properties file, else
	 * the default.
	 */
	static synchronized String getProperty(String key, String defaultValue) {
		String[] files = { applicationPropertiesFilename, propertiesFilename };
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null) {
				Properties props = new Properties();
				try {
					FileInputStream in = new FileInputStream(files[i]);
					props.load(in);
					in.close();
				} catch (IOException e) {
					throw new IllegalArgumentException("Error, unable to read " + files[i] + ": " + e.getMessage());
				}
				if (props.getProperty(key) != null) {
					return props.getProperty(key).trim();
				}
			}
		}
		return defaultValue;
	}
}
