/*
 * Parses the XML file into a DOM document once, at construction, and keeps that document for all
 * later calls. The request methods route update, delete and add through change, which applies the
 * edit to the DOM and then rewrites the whole file to the same path. get only reads. Every request
 * method returns a Response holding either a result or an error under the request's key instead of
 * throwing. XPath evaluation goes through CoreUtil.xpath. select requires at least one match, and
 * singleElement requires exactly one element.
 */
package io.milerix.platform.config.core.parser.impl;

import io.milerix.platform.config.common.model.Error;
import io.milerix.platform.config.common.model.RequestType;
import io.milerix.platform.config.common.model.Result;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.common.model.response.Response;
import io.milerix.platform.config.common.util.Constants;
import io.milerix.platform.config.core.parser.api.Parser;
import io.milerix.platform.config.core.util.CoreUtil;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the whole XML file as a DOM document. Keys are XPath expressions. get returns the selected
 * nodes as JSON (CoreUtil.generateJSON: "#text", "#comment", "@attribute", repeated tags as
 * arrays). add takes the same JSON form: a key ending in "/@name" adds an attribute, a key ending
 * in "/text()" adds text, any other key selects the one element that receives the tags of value.
 */
public class XMLParser implements Parser {

    /**
     * Shared by every call: edits accumulate here, and each write serializes all of it.
     */
    private Document xmlFile;
    /**
     * The same path is read by the constructor and overwritten by write.
     */
    private String sourceFilePath;
    private static final Logger logger = LoggerFactory.getLogger(XMLParser.class);

    /**
     * Parsing happens here, so an unreadable or malformed file makes the constructor throw, and no
     * parser exists for it.
     */
    public XMLParser(String filePath) throws Exception {
        this.sourceFilePath = filePath;
        logger.info("Initialising XML file: {}", this.sourceFilePath);
        this.xmlFile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    @Override
    public void write() throws Exception {
        logger.info("Writing XML file: {}", this.sourceFilePath);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // the declaration is written only when the file had one
        this.xmlFile.setXmlStandalone(true);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, this.xmlFile.getXmlEncoding() == null ? "yes" : "no");
        transformer.transform(new DOMSource(this.xmlFile), new StreamResult(new File(this.sourceFilePath)));
    }

    @Override
    public Response update(UpdateConfigRequest updateConfigRequest) {
        return change(updateConfigRequest.getKey(), RequestType.UPDATE, () -> update(updateConfigRequest.toJsonObject()));
    }

    @Override
    public Response delete(DeleteConfigRequest deleteConfigRequest) {
        return change(deleteConfigRequest.getKey(), RequestType.DELETE, () -> delete(deleteConfigRequest.getKey()));
    }

    @Override
    public Response add(AddConfigRequest addConfigRequest) {
        return change(addConfigRequest.getKey(), RequestType.ADDITION, () -> add(addConfigRequest.toJsonObject()));
    }

    /**
     * Lets change take lambdas that throw checked exceptions, which Runnable does not allow.
     */
    private interface Change {
        void apply() throws Exception;
    }

    /** Applies the change and writes the file: the key's result, or its error. */
    private Response change(String key, RequestType request, Change change) {
        Response response = new Response();
        try {
            // write runs only after apply returns, so a change that throws leaves the file on disk
            // untouched and reports its message as the error.
            change.apply();
            write();
            response.addResult(new Result().setKey(key).setRequest(request));
        } catch (Exception e) {
            response.addError(new Error().setError(e.getMessage()).setKey(key).setRequest(request));
        }
        return response;
    }

    @Override
    public Response get(GetConfigRequest getConfigRequest) {
        return get(getConfigRequest.getKey());
    }

    @Override
    public Response get(String path) {
        Response response = new Response();
        logger.info("Fetching XML file xpath: {}", path);
        try {
            NodeList nodes = select(path);
            Result result = new Result();
            result.setKey(path).setValue(CoreUtil.generateJSON(nodes)).setRequest(RequestType.GET);
            response.addResult(result);
        } catch (Exception e) {
            Error error = new Error();
            error.setKey(path).setError(e.getMessage()).setRequest(RequestType.GET);
            response.addError(error);
        }
        return response;
    }

    @Override
    public boolean containsKey(String contentPath) {
        try {
            // An expression that fails to evaluate counts as absent here, whereas select turns it
            // into INVALID_XPATH.
            return CoreUtil.xpath(contentPath, this.xmlFile).getLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the text of every selected element or text node, or the value of every selected
     * attribute. upd_type "append" adds upd_value to the end of the present text.
     */
    @Override
    public void update(JsonObject keyHierarchy) throws Exception {
        String key = keyHierarchy.getString(Constants.KEY_KEY);
        logger.info("Updating XML file xpath: {}", key);
        Object value = keyHierarchy.getValue(Constants.UPDATED_VALUE_STRING);
        NodeList nodes = select(key);
        // select has already ensured at least one node, so item(0) exists; the message depends on
        // whether that first node is an attribute.
        if (value instanceof JsonObject || value instanceof JsonArray) {
            throw new Exception(nodes.item(0) instanceof Attr ? Constants.BAD_INPUT_FOR_ATTRIBUTE : Constants.ERROR_PROPERTY_VALUE);
        }
        boolean append = Constants.APPEND_KEY.equals(keyHierarchy.getString(Constants.UPDATE_TYPE_STRING));
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // On an element, setTextContent replaces all children, child elements included, with
            // one text node; appending 1 to a port of 8080 gives 80801.
            node.setTextContent(append ? node.getTextContent() + value : String.valueOf(value));
        }
    }

    @Override
    public void delete(String path) throws Exception {
        logger.info("Deleting XML file xpath: {}", path);
        NodeList nodes = select(path);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Attributes have no parent node, so they are removed through their owner element;
            // every other node is removed through its parent.
            if (node instanceof Attr) {
                ((Attr) node).getOwnerElement().removeAttributeNode((Attr) node);
            } else {
                node.getParentNode().removeChild(node);
            }
        }
    }

    @Override
    public void add(JsonObject jsonObject) throws Exception {
        String key = jsonObject.getString(Constants.KEY_KEY);
        Object value = jsonObject.getValue(Constants.VALUE_KEY);
        logger.info("Adding XML file xpath: {}", key);
        // For /Server/Service/@port the split falls at index 15, so the attribute name is port and
        // the element path is /Server/Service.
        int attributeAt = key.lastIndexOf("/@");
        // The split must come after the first character and nothing may follow the attribute name;
        // /a/@b/c has a slash after @b and is therefore handled as an element path.
        if (attributeAt > 0 && key.indexOf('/', attributeAt + 1) < 0) {
            String name = key.substring(attributeAt + 2);
            Element element = singleElement(key.substring(0, attributeAt), Constants.ERROR_ADDING_ATTRIBUTE_TO_XPATH,
                    Constants.MULTIPLE_ATTRIBUTE_REQUESTED, Constants.ERROR_ADDING_ATTRIBUTE);
            if (element.hasAttribute(name)) {
                throw new Exception(Constants.ERROR_ATTRIBUTE_ALREADY_PRESENT);
            }
            setAttribute(element, name, value);
        } else if (key.endsWith("/text()")) {
            Element element = singleElement(key.substring(0, key.length() - "/text()".length()), Constants.ERROR_ADDING_TEXT,
                    Constants.MULTIPLE_TAGS_TEXT_REQUESTED, Constants.ERROR_ADDING_TEXT);
            element.appendChild(this.xmlFile.createTextNode(String.valueOf(value)));
        } else {
            Element element = singleElement(key, Constants.INVALID_XPATH, Constants.BAD_REQUEST_TO_ADD_ELEMENT,
                    Constants.BAD_REQUEST_TO_ADD_ELEMENT);
            if (!(value instanceof JsonObject)) {
                throw new Exception(Constants.ERROR_XML_TAG_CONTENT);
            }
            // Content is built on a detached copy first, so a bad value partway through the JSON
            // leaves the real element unchanged.
            Element staged = this.xmlFile.createElement(element.getTagName());
            addContent(staged, (JsonObject) value);
            NamedNodeMap attributes = staged.getAttributes();
            // Copied attributes overwrite same-named attributes on the target, unlike the
            // attribute branch above, which refuses an attribute that is already present.
            for (int i = 0; i < attributes.getLength(); i++) {
                element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            // appendChild moves the node out of staged, so the loop ends once every staged child
            // has moved, in its original order.
            while (staged.hasChildNodes()) {
                element.appendChild(staged.getFirstChild());
            }
        }
    }

    // Selected nodes of an XPath; none, or an expression that is not a node set, is INVALID_XPATH
    private NodeList select(String path) throws Exception {
        NodeList nodes;
        try {
            nodes = CoreUtil.xpath(path, this.xmlFile);
        } catch (Exception e) {
            throw new Exception(Constants.INVALID_XPATH);
        }
        // Zero matches is treated the same as an expression that cannot be evaluated.
        if (nodes.getLength() == 0) {
            throw new Exception(Constants.INVALID_XPATH);
        }
        return nodes;
    }

    /**
     * Callers pass their own messages for no match, several matches and a non-element match; only
     * a failing expression always reports INVALID_XPATH.
     */
    private Element singleElement(String path, String absent, String multiple, String notElement) throws Exception {
        NodeList nodes;
        try {
            nodes = CoreUtil.xpath(path, this.xmlFile);
        } catch (Exception e) {
            throw new Exception(Constants.INVALID_XPATH);
        }
        if (nodes.getLength() == 0) {
            throw new Exception(absent);
        }
        if (nodes.getLength() > 1) {
            throw new Exception(multiple);
        }
        if (!(nodes.item(0) instanceof Element)) {
            throw new Exception(notElement);
        }
        return (Element) nodes.item(0);
    }

    private void setAttribute(Element element, String name, Object value) throws Exception {
        // Only scalar values are accepted; a number such as 8080 is stored as the text 8080.
        if (value instanceof JsonObject || value instanceof JsonArray) {
            throw new Exception(Constants.BAD_INPUT_FOR_ATTRIBUTE);
        }
        element.setAttribute(name, String.valueOf(value));
    }

    // Fields of content: "@name" an attribute, "#text" / "#comment" text or a comment, any other a tag
    private void addContent(Element parent, JsonObject content) throws Exception {
        for (String name : content.fieldNames()) {
            Object value = content.getValue(name);
            if (name.startsWith("@")) {
                setAttribute(parent, name.substring(1), value);
            } else if (name.equals(Constants.TEXT_KEY) || name.equals(Constants.COMMENT_KEY)) {
                // A single value or an array is accepted; each array item becomes a separate text
                // or comment node.
                JsonArray texts = value instanceof JsonArray ? (JsonArray) value : new JsonArray().add(value);
                for (Object text : texts) {
                    parent.appendChild(name.equals(Constants.TEXT_KEY) ? this.xmlFile.createTextNode(String.valueOf(text))
                            : this.xmlFile.createComment(String.valueOf(text)));
                }
            } else {
                // {"Connector": [{"@port": "8080"}, {"@port": "8443"}]} yields two Connector
                // children, each with its own port attribute.
                JsonArray tags = value instanceof JsonArray ? (JsonArray) value : new JsonArray().add(value);
                for (Object tag : tags) {
                    // A tag's content must be an object; a bare string under a tag name is
                    // rejected.
                    if (!(tag instanceof JsonObject)) {
                        throw new Exception(Constants.ERROR_XML_TAG_CONTENT);
                    }
                    Element child = this.xmlFile.createElement(name);
                    addContent(child, (JsonObject) tag);
                    parent.appendChild(child);
                }
            }
        }
    }
}
