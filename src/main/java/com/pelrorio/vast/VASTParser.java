/*
 * Turns a VAST XML document into model objects using XPath queries relative to each node.
 * parseDocument selects every /VAST/Ad element and passes each to parseAd. parseAd reads either an
 * InLine (impressions, errors, linear tracking, clicks, media files, skip offset, companions,
 * extensions) or a Wrapper (the same tracking plus the next document's VASTAdTagURI) through the
 * extract helpers. An Ad whose parse raises XPathExpressionException is logged and left out, so
 * the result can hold fewer ads than the document. Other exceptions, from missing attributes or
 * bad numbers, leave parseDocument. merge appends a wrapper's tracking to the next ad in a chain.
 */
package com.pelrorio.vast;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTVideoClicks;
import com.pelrorio.vast.model.VASTWrapper;
import com.pelrorio.vast.utils.NodeListWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.FROYO)
public class VASTParser {
    private static final String TAG = VASTParser.class.getSimpleName();

    /**
     * Returns the text of every node matching xpath under node, in document order, or an empty
     * list. The text is not trimmed, so a URL written on its own indented line keeps its
     * whitespace.
     */
    public static List<String> extractNodesValues(XPath xPath, Node node, String xpath) throws XPathExpressionException {
        NodeList nodes = (NodeList) xPath.evaluate(xpath, node, XPathConstants.NODESET);
        List<String> array = new ArrayList<>();
        if (nodes != null) {
            for (Node impression : new NodeListWrapper(nodes)) {
                array.add(impression.getTextContent());
            }
        }
        return array;
    }

    /**
     * A Tracking element without an event attribute is skipped. offset is null when the attribute
     * is absent. The URL is the untrimmed text content.
     */
    public static List<VASTTrackingEvent> extractEvents(XPath xPath, Node node) throws XPathExpressionException {
        NodeList trackingEvents = (NodeList) xPath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);
        List<VASTTrackingEvent> events = new ArrayList<>();
        for (Node trackingEvent : new NodeListWrapper(trackingEvents)) {
            NamedNodeMap attr = trackingEvent.getAttributes();
            Node eventNode = attr.getNamedItem("event");
            Node offsetNode = attr.getNamedItem("offset");
            if (eventNode != null) {
                events.add(new VASTTrackingEvent(
                        attr.getNamedItem("event").getNodeValue(),
                        trackingEvent.getTextContent(),
                        offsetNode != null ? offsetNode.getNodeValue() : null
                ));
            }
        }
        return events;
    }

    /**
     * clickThrough comes from the first ClickThrough element, or is null. The ClickTracking list
     * is never null but may be empty.
     */
    public static VASTVideoClicks extractClicks(XPath xPath, Node node) throws XPathExpressionException {
        Node clickThroughNode = (Node) xPath.evaluate("VideoClicks/ClickThrough", node, XPathConstants.NODE);
        NodeList clickTracking = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", node, XPathConstants.NODESET);

        String clickThrough = clickThroughNode != null ? clickThroughNode.getTextContent() : null;
        List<String> clicks = new ArrayList<>();
        for (Node clickTrack : new NodeListWrapper(clickTracking)) {
            clicks.add(clickTrack.getTextContent());
        }
        return new VASTVideoClicks(clicks, clickThrough);
    }

    /**
     * One VASTMedia for each MediaFile. For example, bitrate="128" gives 128, while "high" or a
     * missing attribute gives 0.
     */
    public static List<VASTMedia> extractMedias(XPath xPath, Node node) throws XPathExpressionException {
        NodeList video = (NodeList) xPath.evaluate("MediaFiles/MediaFile", node, XPathConstants.NODESET);
        List<VASTMedia> videos = new ArrayList<>();
        int bitrate;
        for (Node mediaFile : new NodeListWrapper(video)) {
            NamedNodeMap attr = mediaFile.getAttributes();
            try {
                // A missing or non-numeric bitrate becomes 0. type, width and height get no such
                // fallback: missing or bad values throw out of this method.
                Node bitrateNode = attr.getNamedItem("bitrate");
                bitrate = bitrateNode != null ? Integer.parseInt(bitrateNode.getNodeValue()) : 0;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
            videos.add(new VASTMedia(
                    mediaFile.getTextContent(),
                    attr.getNamedItem("type").getNodeValue(),
                    bitrate,
                    Integer.parseInt(attr.getNamedItem("width").getNodeValue()),
                    Integer.parseInt(attr.getNamedItem("height").getNodeValue())
            ));
        }
        return videos;
    }

    /**
     * node is a CompanionAds element, so the query finds its direct Companion children.
     */
    public static List<VASTCompanion> extractCompanions(XPath xPath, Node node) throws XPathExpressionException {
        NodeList companionNodes = (NodeList) xPath.evaluate("Companion", node, XPathConstants.NODESET);
        List<VASTCompanion> companions = new ArrayList<>();
        for (Node companionNode : new NodeListWrapper(companionNodes)) {
            // A Companion without a StaticResource (an HTML or iframe one) is passed over. The
            // StaticResource needs creativeType and the Companion width and height, or this throws.
            Node companion = (Node) xPath.evaluate("StaticResource", companionNode, XPathConstants.NODE);
            if (companion == null) {
                continue;
            }
            NamedNodeMap attr = companionNode.getAttributes();
            NamedNodeMap properties = companion.getAttributes();
            companions.add(new VASTCompanion(
                    companion.getTextContent(),
                    properties.getNamedItem("creativeType").getNodeValue(),
                    Integer.parseInt(attr.getNamedItem("width").getNodeValue()),
                    Integer.parseInt(attr.getNamedItem("height").getNodeValue())
            ));
        }
        return companions;
    }

    /**
     * Extensions are keyed by their type, so a later Extension with the same type replaces an
     * earlier one.
     */
    public static Map<String, VASTExtension> extractExtensions(XPath xPath, Node node) throws XPathExpressionException {
        Map<String, VASTExtension> map = new HashMap<>();

        NodeList extensions = (NodeList) xPath.evaluate("Extensions/Extension", node, XPathConstants.NODESET);
        for (Node extensionNode : new NodeListWrapper(extensions)) {
            VASTExtension extension = new VASTExtension(extensionNode);
            map.put(extension.type, extension);
        }

        return map;
    }

    /**
     * The skipoffset attribute is read from the Linear element itself. It is null when absent,
     * otherwise whatever VASTSkipOffset.parse returns.
     */
    public static VASTSkipOffset extractSkipoffset(XPath xPath, Node node) throws XPathExpressionException {
        Node skipoffset = node.getAttributes().getNamedItem("skipoffset");
        return skipoffset != null ? VASTSkipOffset.parse(skipoffset.getNodeValue()) : null;
    }

    public static VASTAd parseAd(XPath xPath, Node adNode) throws XPathExpressionException {
        // id is required, and a missing one throws NullPointerException. A non-numeric sequence
        // throws NumberFormatException. Neither is caught by parseDocument.
        String adID = adNode.getAttributes().getNamedItem("id").getNodeValue();
        Node sequenceNode = adNode.getAttributes().getNamedItem("sequence");
        Integer sequence = sequenceNode != null ? Integer.parseInt(sequenceNode.getNodeValue()) : null;

        Node inline = (Node) xPath.evaluate("InLine", adNode, XPathConstants.NODE);
        Node wrapper = (Node) xPath.evaluate("Wrapper", adNode, XPathConstants.NODE);
        // When an Ad holds both elements, InLine wins and the Wrapper is ignored.
        if (inline != null) {
            List<String> impressions = extractNodesValues(xPath, inline, "Impression");
            List<String> errors = extractNodesValues(xPath, inline, "Error");
            // A NODE result is the first match in document order, so only the first linear
            // creative is read.
            Node linear = (Node) xPath.evaluate("Creatives/Creative/Linear", inline, XPathConstants.NODE);
            List<VASTTrackingEvent> events = extractEvents(xPath, linear);
            VASTVideoClicks clicks = extractClicks(xPath, linear);
            List<VASTMedia> videos = extractMedias(xPath, linear);
            VASTSkipOffset skipoffset = extractSkipoffset(xPath, linear);

            Node companionAds = (Node) xPath.evaluate("Creatives/Creative/CompanionAds", inline, XPathConstants.NODE);
            // An empty list stands in for a missing CompanionAds element, so callers can iterate
            // without a null check.
            List<VASTCompanion> companions = companionAds != null ? extractCompanions(xPath, companionAds) : new ArrayList<VASTCompanion>();
            Map<String, VASTExtension> extensions = extractExtensions(xPath, inline);

            return new VASTInline(adID, sequence, impressions, errors, events, clicks, videos, companions, extensions, skipoffset);
        }

        if (wrapper != null) {
            List<String> impressions = extractNodesValues(xPath, wrapper, "Impression");
            List<String> errors = extractNodesValues(xPath, wrapper, "Error");
            Node linear = (Node) xPath.evaluate("Creatives/Creative/Linear", wrapper, XPathConstants.NODE);
            List<VASTTrackingEvent> events = extractEvents(xPath, linear);
            VASTVideoClicks clicks = extractClicks(xPath, linear);
            Node adTagURINode = (Node) xPath.evaluate("VASTAdTagURI", wrapper, XPathConstants.NODE);
            // A Wrapper without VASTAdTagURI throws NullPointerException here. The URI keeps any
            // surrounding whitespace.
            String adTagURI = adTagURINode.getTextContent();
            return new VASTWrapper(adID, sequence, impressions, errors, events, clicks, adTagURI);
        } else {
            // This exception type makes parseDocument log the ad and skip it.
            throw new XPathExpressionException("No InLine or Wrapper TAG");
        }
    }

    /**
     * Each call creates its own XPath, so parses share no XPath state. A document with no Ad
     * elements yields a VAST with an empty list.
     */
    public static VAST parseDocument(Document doc) throws VASTException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList ads;
        List<VASTAd> adArray = new ArrayList<>();
        try {
            // The absolute path requires the document root to be a VAST element. Any other root
            // gives no ads.
            ads = (NodeList) xPath.evaluate("/VAST/Ad", doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new VASTException("Invalid VAST", e);
        }

        for (Node adNode : new NodeListWrapper(ads)) {
            try {
                adArray.add(parseAd(xPath, adNode));
            } catch (XPathExpressionException e) {
                Log.w(TAG, "Parse Ad failed", e);
            }
        }

        return new VAST(adArray);
    }

    /**
     * Acts only when parent is a wrapper. The wrapper's tracking events, click tracking,
     * impressions and errors are appended after the entries of ad's inline ad, or of its wrapper
     * in the middle of a chain, in place.
     */
    public static void merge(VAST ad, VAST parent) {
        // For example, in a chain A to B to C, VASTLoader merges A into B and then B into C. C's
        // impressions end up as C's own, then B's, then A's. Nothing happens when parent is not a
        // wrapper.
        if (parent.isWrapper() && (ad.isInline() || ad.isWrapper())) {
            VASTAd wtag = parent.getWrapper();
            VASTAd itag = ad.isInline() ? ad.getInline() : ad.getWrapper();
            for (VASTTrackingEvent e : wtag.events) {
                itag.events.add(e);
            }
            for (String e : wtag.videoClicks.clickTracking) {
                itag.videoClicks.clickTracking.add(e);
            }
            for (String e : wtag.impressions) {
                itag.impressions.add(e);
            }
            for (String e : wtag.errors) {
                itag.errors.add(e);
            }
        }
    }
}
