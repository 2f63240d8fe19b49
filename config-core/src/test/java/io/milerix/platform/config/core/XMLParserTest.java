/*
 * Tests the XML parser that ParserFactory returns for a .xml path, using a small Tomcat-style
 * server.xml that is written into a fresh temporary folder before each test. Each call to parser()
 * reads the file as it is on disk at that moment. A second parser therefore checks what an earlier
 * one saved with write(). get returns an element as JSON: attributes sit under "@" keys, text
 * under "#text", and repeated sibling tags become an array. Refused requests are checked by
 * matching the exception message against a Constants value.
 */
package io.milerix.platform.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.config.common.util.Constants;
import io.milerix.platform.config.core.parser.ParserFactory;
import io.milerix.platform.config.core.parser.api.Parser;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLParserTest {

    /**
     * The rule gives every test its own directory and deletes it afterwards, so changes saved by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;

    @Before
    public void copyServerXml() throws Exception {
        file = folder.newFile("server.xml");
        // The XML declaration and the comment are here so the add test can check that write()
        // keeps them. The two Connector elements give a repeated tag for the array case and for
        // the several-match refusals.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- c -->\n<Server port=\"8005\">\n"
                + "  <Service name=\"Catalina\">\n    <Connector port=\"8080\"/>\n    <Connector port=\"8009\"/>\n"
                + "  </Service>\n</Server>\n").getBytes(StandardCharsets.UTF_8));
    }

    private Parser parser() throws Exception {
        // Builds a new parser on every call, so each one parses the file's current contents.
        return new ParserFactory().getInstance(file.getPath(), null);
    }

    /**
     * Returns null when add succeeds, or else the exception's message, so a refusal can be checked
     * with a single assertEquals.
     */
    private static String addError(Parser parser, String key, Object value) {
        try {
            parser.add(new JsonObject().put("key", key).put("value", value));
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void getGivesNodesAsJsonAndRepeatedTagsAsArray() throws Exception {
        // The value of the first result wraps the selected element under its own tag name, which
        // is why the next line first reads "Service".
        JsonObject value = parser().get("/Server/Service").getResultList().get(0).toJsonObject().getJsonObject("value");
        assertEquals("Catalina", value.getJsonObject("Service").getString("@name"));
        // Connector occurs twice, so it comes back as a JsonArray in document order, and index 1
        // is the port 8009 element.
        assertEquals("8009", value.getJsonObject("Service").getJsonArray("Connector").getJsonObject(1).getString("@port"));
        // A path that selects nothing and a malformed expression both end up in the error list as
        // INVALID_XPATH; get does not throw for them.
        assertEquals(Constants.INVALID_XPATH, parser().get("/Server/Nothing").getErrorList().get(0).getError());
        assertEquals(Constants.INVALID_XPATH, parser().get("/Server[").getErrorList().get(0).getError());
    }

    @Test
    public void addPutsElementsAttributesAndTextIntoTheOneSelectedElement() throws Exception {
        Parser parser = parser();
        // In the value, "Engine" names a child element to create, "@name" an attribute and "#text"
        // the text of Host, all added under the single Service.
        parser.add(new JsonObject().put("key", "/Server/Service").put("value", new JsonObject()
                .put("Engine", new JsonObject().put("@name", "Catalina").put("Host", new JsonObject().put("#text", "localhost")))));
        // A key ending in an attribute step adds that attribute to the one element it selects.
        parser.add(new JsonObject().put("key", "/Server/@shutdown").put("value", "SHUTDOWN"));
        parser.add(new JsonObject().put("key", "/Server/Service/Engine/text()").put("value", "x"));
        // The changes reach the file only here, and the reread parser below sees only what this
        // call saved.
        parser.write();

        Parser reread = parser();
        assertEquals("localhost", ((JsonObject) reread.get("/Server/Service/Engine/Host").getResultList().get(0).getValue())
                .getJsonObject("Host").getString("#text"));
        // containsKey takes a full XPath with predicates and is true when the expression matches a
        // node.
        assertTrue(reread.containsKey("/Server[@shutdown='SHUTDOWN']"));
        assertTrue(reread.containsKey("/Server/Service/Engine[@name='Catalina' and text()='x']"));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.startsWith("<?xml") && written.contains("<!-- c -->"));
    }

    @Test
    public void addIsRefusedOnSeveralOrAbsentTagsPresentAttributesAndNestedValues() throws Exception {
        Parser parser = parser();
        // //Connector selects two elements, and adding child elements needs exactly one target.
        assertEquals(Constants.BAD_REQUEST_TO_ADD_ELEMENT, addError(parser, "//Connector", new JsonObject().put("A", new JsonObject())));
        assertEquals(Constants.ERROR_XML_TAG_CONTENT, addError(parser, "/Server", new JsonObject().put("A", "text")));
        // Server already has a port attribute, and add refuses to replace an existing one.
        assertEquals(Constants.ERROR_ATTRIBUTE_ALREADY_PRESENT, addError(parser, "/Server/@port", "1"));
        assertEquals(Constants.MULTIPLE_ATTRIBUTE_REQUESTED, addError(parser, "//Connector/@secure", "true"));
        // The parent element of the attribute does not exist.
        assertEquals(Constants.ERROR_ADDING_ATTRIBUTE_TO_XPATH, addError(parser, "/Server/Nothing/@a", "1"));
        // An attribute value must be a single value, not a JSON object.
        assertEquals(Constants.BAD_INPUT_FOR_ATTRIBUTE, addError(parser, "/Server/@a", new JsonObject().put("b", "c")));
        assertEquals(Constants.MULTIPLE_TAGS_TEXT_REQUESTED, addError(parser, "//Connector/text()", "t"));
    }

    @Test
    public void updateSetsOrAppendsEverySelectedValueAndDeleteRemovesNodes() throws Exception {
        Parser parser = parser();
        // append joins the new text to the end of each selected value: 8080 becomes 80809 and 8009
        // becomes 80099.
        parser.update(new JsonObject().put("key", "//Connector/@port").put("upd_value", "9").put("upd_type", "append"));
        parser.update(new JsonObject().put("key", "/Server/@port").put("upd_value", 8015).put("upd_type", "overwrite"));
        // This path names the appended value 80099, so it only matches because the update above
        // ran first.
        parser.delete("/Server/Service/Connector[@port='80099']");
        parser.write();

        Parser reread = parser();
        // One path checks the overwritten Server port and the appended first Connector together.
        assertTrue(reread.containsKey("/Server[@port='8015']/Service/Connector[@port='80809']"));
        assertTrue(!reread.containsKey("//Connector[@port='80099']"));
        // Unlike get, delete of a path that selects nothing throws, with INVALID_XPATH as the
        // message.
        try {
            reread.delete("/Server/Nothing");
            fail();
        } catch (Exception e) {
            assertEquals(Constants.INVALID_XPATH, e.getMessage());
        }
    }
}
