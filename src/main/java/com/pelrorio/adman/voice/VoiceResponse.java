/*
 * Models the answers a voice ad offers and builds them from a DOM node. parse visits each Response
 * child, gathers its Keywords/Keyword texts in order and turns each Values/Value into a typed
 * value: media and tracking_events become lists read by VASTParser, and any other type keeps its
 * trimmed text. isRepeat and isIntent then classify a response by the value types it holds, not by
 * its action.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.utils.NodeListWrapper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * One answer a voice ad offers: its action, the keywords that choose it and the values that
 * ResponseRunner runs in order. Read from the ad's Extension of type "response".
 */
public class VoiceResponse {
    public final String action;
    public final String[] keywords;
    public final Value[] values;

    public VoiceResponse(String action, String[] keywords, Value[] values) {
        this.action = action;
        this.keywords = keywords;
        this.values = values;
    }

    /**
     * A value tagged with the type attribute it was read under; the subclasses only fix T for the
     * three shapes parse produces.
     */
    public static class Value<T> {
        public final String type;
        public final T value;

        public Value(String type, T value) {
            this.type = type;
            this.value = value;
        }
    }

    public static class TextValue extends Value<String> {
        public TextValue(String type, String value) {
            super(type, value);
        }
    }

    public static class MediaValue extends Value<List<VASTMedia>> {
        public MediaValue(String type, List<VASTMedia> value) {
            super(type, value);
        }
    }

    public static class TrackingValue extends Value<List<VASTTrackingEvent>> {
        public TrackingValue(String type, List<VASTTrackingEvent> value) {
            super(type, value);
        }
    }

    /**
     * A repeat response asks the listener to answer again.
     */
    public boolean isRepeat() {
        return hasValue("repeat");
    }

    /**
     * An intent response sends the user to another app.
     */
    public boolean isIntent() {
        // Any one of the three contact types makes a response an intent, so a response holding
        // both link and repeat values is both an intent and a repeat.
        return hasValue("link") || hasValue("phone") || hasValue("phone+text");
    }

    private boolean hasValue(String type) {
        // Linear scan with equals, so type names must match exactly, case included; a response
        // with no values is neither a repeat nor an intent.
        for (Value value : values) {
            if (value.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the Response elements of a response extension.
     */
    public static List<VoiceResponse> parse(Node extension) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        List<VoiceResponse> responses = new ArrayList<>();
        for (Node node : new NodeListWrapper((NodeList) xPath.evaluate("Response", extension, XPathConstants.NODESET))) {
            List<String> keywords = VASTParser.extractNodesValues(xPath, node, "Keywords/Keyword");
            List<Value> values = new ArrayList<>();
            for (Node valueNode : new NodeListWrapper((NodeList) xPath.evaluate("Values/Value", node, XPathConstants.NODESET))) {
                // Every Value element needs a type attribute: without one, getNamedItem returns
                // null and the dereference throws before the response is added.
                String type = valueNode.getAttributes().getNamedItem("type").getNodeValue();
                switch (type) {
                    case "media":
                        values.add(new MediaValue(type, VASTParser.extractMedias(xPath, valueNode)));
                        break;
                    case "tracking_events":
                        values.add(new TrackingValue(type, VASTParser.extractEvents(xPath, valueNode)));
                        break;
                    default:
                        // Unknown types fall here too, so a new type is kept as trimmed text
                        // rather than rejected.
                        values.add(new TextValue(type, valueNode.getTextContent().trim()));
                        break;
                }
            }
            // Each Response likewise needs an action attribute; keywords and values keep their
            // document order in the arrays.
            responses.add(new VoiceResponse(
                    node.getAttributes().getNamedItem("action").getNodeValue(),
                    keywords.toArray(new String[0]),
                    values.toArray(new Value[0])));
        }
        return responses;
    }
}
