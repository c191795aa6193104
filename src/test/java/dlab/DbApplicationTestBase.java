package dlab;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Starts the program in db mode: before the context starts, schema.sql and data.sql (the sample rows) are loaded into
 * MariaDB database `test` (the application.yml default) and the history tables are emptied. A subclass may add
 * property rows in its own static block, which runs after this one and before the start.
 */
public abstract class DbApplicationTestBase extends ApplicationTestBase {

	protected static final JdbcTemplate DB = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/test", "root", ""));

	static {
		System.setProperty("DLAB_PROPERTY_TYPE", "db");
		new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"), new ClassPathResource("db/data.sql"))
				.execute(DB.getDataSource());
		DB.execute("DELETE FROM DF_ERROR_HIS");
		DB.execute("DELETE FROM DF_MONITOR_HIS");
		DB.execute("DELETE FROM DF_MESSAGE_INSTANCE_LOG");
	}

	/** Sets a property of instance WAS01 (read at start). */
	protected static void setProperty(String groupId, String propertyId, String value) {
		DB.update("INSERT IGNORE INTO DF_PROPERTY (PROPERTY_GROUP_ID, PROPERTY_ID) VALUES (?, ?)", groupId, propertyId);
		DB.update("REPLACE INTO DF_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_GROUP_ID, PROPERTY_ID, PROPERTY_VALUE)"
				+ " VALUES ('WAS01', ?, ?, ?)", groupId, propertyId, value);
	}

	/** WAS02: the properties of WAS01 with agent port 50002, and no gateways (no system-instance rows). */
	protected static void addInstanceWas02() {
		DB.update("REPLACE INTO DF_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_GROUP_ID, PROPERTY_ID, PROPERTY_VALUE)"
				+ " SELECT 'WAS02', PROPERTY_GROUP_ID, PROPERTY_ID, PROPERTY_VALUE FROM DF_INSTANCE_PROPERTY WHERE INSTANCE_ID = 'WAS01'");
		DB.update("UPDATE DF_INSTANCE_PROPERTY SET PROPERTY_VALUE = '50002' WHERE INSTANCE_ID = 'WAS02' AND PROPERTY_ID = 'MANAGEMENT_PORT'");
		DB.update("DELETE FROM DF_SYSTEM_INSTANCE WHERE INSTANCE_ID = 'WAS02'");
	}

	/** POSTs a JSON body to the HTTP JSON gateway. */
	protected static HttpResponse<String> postJson(String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/gw/GW_HTTP_JSON.svc"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** Polls until the condition holds (rows are written by queue consumers and schedulers). */
	protected static boolean waitFor(Supplier<Boolean> condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 2; i++) {
			if (condition.get()) {
				return true;
			}
			Thread.sleep(500);
		}
		return condition.get();
	}
}
