/*
 * Static helpers for the Dataproc cluster code. They load the Dataproc defaults JSON from a
 * configurable path and load the per-runtime Spark defaults file into a mutable map. They also
 * read a service-credentials JSON file and send bearer-authenticated GET or POST calls to the
 * Dataproc REST API. A public table maps each stage status to the statuses it may move to. Each
 * loader turns any failure into an IWException, so callers handle a single exception type.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.Maps;

import io.milerix.platform.common.clients.JerseyClient;
import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class DataprocUtil {
	
	/**
	 * Maps a current status to the statuses it may move to. Pending and running list themselves
	 * plus later states. Completed, failed and canceled map only to themselves, so once a stage is
	 * in one of those it can never leave it.
	 */
	public static final Map<ApplicationStageStatus, List<ApplicationStageStatus>> stateMapForApplicationStageStatus = new HashMap<ApplicationStageStatus, List<ApplicationStageStatus>>() {{
		// For pending state
		put(ApplicationStageStatus.pending,
				Arrays.asList(ApplicationStageStatus.pending, ApplicationStageStatus.running, ApplicationStageStatus.completed,
						ApplicationStageStatus.failed, ApplicationStageStatus.canceled));
		// For running state
		put(ApplicationStageStatus.running,
				Arrays.asList(ApplicationStageStatus.running, ApplicationStageStatus.completed,
						ApplicationStageStatus.failed, ApplicationStageStatus.canceled));
		// For completed state
		put(ApplicationStageStatus.completed, Collections.singletonList(ApplicationStageStatus.completed));
		// For failed state
		put(ApplicationStageStatus.failed, Collections.singletonList(ApplicationStageStatus.failed));
		// For canceled state
		put(ApplicationStageStatus.canceled, Collections.singletonList(ApplicationStageStatus.canceled));
	}};

	public static JsonObject getDataprocDefaults() {

		try {
			// The config key dataproc_defaults_file_path wins; otherwise the path is built from
			// the home directory, e.g. a home of /opt/iw gives
			// /opt/iw/conf/dataproc_defaults.json.
			String defaultsFilePath = IWConf.getStaticConf().getString("dataproc_defaults_file_path", String.format("%s/conf/dataproc_defaults.json",
					CommonsUtil.getIWHome()));
			// The bytes are decoded with the platform default charset.
			String defaultsStr = new String(Files.readAllBytes(Paths.get(defaultsFilePath)));

			return new JsonObject(defaultsStr);
		} catch(Exception e) {
			// A missing file, a read error or malformed JSON all end up here as an IWException.
			throw new IWException("Failed to load dataproc default configurations: ", e);
		}
	}
	
	public static Map<String, String> getDataprocSparkDefaults(RuntimeVersionProperties runtimeVersionProperties){
		try {
			// The runtime version properties choose the folder under conf/sparkconf, so each
			// runtime version can carry its own Spark defaults.
			String runtimeFolderName = JobDispatcherCommonsUtil.getRuntimeVersionFolderName(runtimeVersionProperties.toMap());
			
			String defaultsFilePath = String.format("%s/conf/sparkconf/%s/dataproc_spark_defaults.conf",
					CommonsUtil.getIWHome(),runtimeFolderName);
			Properties sparkProps = new Properties(); 
			// A missing file is not an error: the Properties stay empty and the method returns an
			// empty map.
			if(new File(defaultsFilePath).exists()) {
				try (FileReader reader = new FileReader(defaultsFilePath)) {
					sparkProps.load(reader);
				}
			}
			
			// Guava's fromProperties gives an immutable view, so copying it into a HashMap lets
			// callers add or overwrite entries.
			return Maps.newHashMap(Maps.fromProperties(sparkProps));
		}catch (Exception e) {
			throw new IWException("Failed to load dataproc default configurations: ", e);
		}
	}

	public static JsonObject getServiceCredentials(String credentialsPath) {
		String jsonStr;
		try {			
			try (FileReader reader = new FileReader(credentialsPath)) {
				// Reads the whole file into memory; the try-with-resources closes the reader even
				// if reading fails.
				jsonStr = IOUtils.toString(reader);
			}
			return new JsonObject(jsonStr);
		} catch (IOException ie) {	
			// An unreadable or missing file lands here; a JSON parse failure falls to the general
			// catch below. Both are rethrown as IWException.
			throw new IWException("Error in reading service credentials ", ie);
		} catch (Exception e) {
			throw new IWException("Error in reading service credentials", e);
		}
	}
	
	public static String sendRequest(final String requestType, final String url,
										final DataprocClusterConfiguration dataprocClusterConfiguration) throws IOException {
        // The connection configuration must be a DataprocClusterConnectionConfiguration; any other
        // type fails the cast with a ClassCastException.
        DataprocClusterConnectionConfiguration configuration = (DataprocClusterConnectionConfiguration) dataprocClusterConfiguration.getClusterConnectionConfiguration();
        // The connection's credentials: the service account scoped to cloud-platform, or the
        // plain access token of the settings.
        GoogleCredentials gCredentials = configuration.build().getClientCredentials();
        // The setting dataproc_rest_url (e.g. a Dataproc stand-in) replaces the REST API's base
        // address.
        String restUrl = url.replace("https://dataproc.googleapis.com", IWConf.getStaticConf().getString("dataproc_rest_url", "https://dataproc.googleapis.com"));

        // Refreshes the credentials when needed, so the access token read below is populated
        // before it goes into the header.
        gCredentials.getRequestMetadata();
        JerseyClient jerseyClient = new JerseyClient();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + gCredentials.getAccessToken().getTokenValue());
        // POST requests always send an empty JSON object as their body.
        String postData = "{}";
	    // The method name is matched case-sensitively: "get" or "PUT" reach the
	    // UnsupportedOperationException.
	    if (requestType.equals("GET")) {
            return jerseyClient.executeGetRequest(restUrl, headers);
        } else if (requestType.equals("POST")) {
	        return jerseyClient.executePostRequest(restUrl, postData, headers);
        } else {
	        throw new UnsupportedOperationException(String.format("%s method is not supported", requestType));
        }

    }

}
