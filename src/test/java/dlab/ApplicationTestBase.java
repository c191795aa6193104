package dlab;

import java.io.File;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the program as the README does, in file mode on the sample config home (copied to
 * target/test-classes as a classpath root). Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
@SpringBootTest(classes = DlabNetApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ApplicationTestBase {

	protected static final String CONFIG_HOME = new File("target/test-classes").getAbsolutePath();

	static {
		System.setProperty("DLAB_CONFIG_HOME", CONFIG_HOME);
		System.setProperty("DLAB_INSTANCE_ID", "WAS01");
		System.setProperty("DLAB_PROPERTY_TYPE", "file");
	}
}
