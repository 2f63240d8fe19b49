package io.milerix.platform.metadb.core.model.entities.environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads a cloud service account's JSON key file (project_id, private_key, private_key_id, client_email, ...).
 */
public class ServiceCredentials {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static JsonNode read(String credentialsPath) {
        try {
            return MAPPER.readTree(new File(credentialsPath));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read service credentials " + credentialsPath, e);
        }
    }
}
