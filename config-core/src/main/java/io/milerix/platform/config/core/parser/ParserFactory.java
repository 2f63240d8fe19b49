/*
 * Picks a Parser implementation for a configuration source. The exact string "mongo" selects
 * MongoParser, which receives the auth token; any other value is treated as a file path, and its
 * extension chooses the file parser.
 */
package io.milerix.platform.config.core.parser;

import io.milerix.platform.config.core.parser.api.Parser;
import io.milerix.platform.config.core.parser.impl.IniParser;
import io.milerix.platform.config.core.parser.impl.JSONParser;
import io.milerix.platform.config.core.parser.impl.MongoParser;
import io.milerix.platform.config.core.parser.impl.PropertiesParser;
import io.milerix.platform.config.core.parser.impl.XMLParser;

import org.apache.commons.io.FilenameUtils;

public class ParserFactory {
    public Parser getInstance(String resourcePath, String authToken) throws Exception {
        if (resourcePath.equals("mongo"))
            return new MongoParser(authToken);
        // The extension is lowercased, so "App.JSON" and "app.json" both select JSONParser.
        String identifier = FilenameUtils.getExtension(resourcePath).toLowerCase();
        switch (identifier) {
            case "conf":
            case "properties":
                return new PropertiesParser(resourcePath);
            case "ini":
                return new IniParser(resourcePath);
            case "json":
                return new JSONParser(resourcePath);
            case "xml":
                return new XMLParser(resourcePath);
        }
        // An unrecognised extension, or a path with no extension, returns null, so callers must
        // check for it before use.
        return null;
    }
}
