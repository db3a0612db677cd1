/*
 * Parses an HTTP response body into a DOM Document as the loader's result; extractDocument is
 * public and static, so the same parsing runs without a loader instance, and parse errors
 * propagate as exceptions.
 */
package com.pelrorio.core.android.net;

import com.pelrorio.core.net.Loader;

import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;

public class XmlLoader extends Loader<Document> {

    public static Document extractDocument(Response response) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body().byteStream());
    }

    @Override
    protected Document onResponse(Response response) throws Exception {
        return extractDocument(response);
    }
}
