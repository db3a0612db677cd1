package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VAST;

import org.w3c.dom.Document;

import okhttp3.Response;

/**
 * Follows a wrapper chain. Each new response is merged with the previous wrapper, so the final
 * inline ad carries the tracking of every wrapper in the chain.
 */
public class VASTLoader extends Loader<VAST> {

    private static final int DEPTH_LIMIT = 10;

    private int depth = 0;
    private VAST parent;

    @Override
    protected VAST onResponse(Response response) throws Exception {
        Document doc = XmlLoader.extractDocument(response);
        VAST vast = VASTParser.parseDocument(doc);
        if (parent != null) {
            VASTParser.merge(vast, parent);
        }
        if (vast.isWrapper()) {
            parent = vast;
            depth++;
            // depth counts wrappers followed. The eleventh wrapper in a chain throws.
            if (depth > DEPTH_LIMIT) {
                throw new VASTException("Depth limit exceeded");
            }
            String url = vast.getWrapper().adTagURI;
            Log.d("VASTLoader", "adTagURI: " + url);
            // The result of loading the wrapper's adTagURI becomes the result of this response.
            return runRequest(url);
        }

        return vast;
    }

    @Override
    public void doRelease() {
        super.doRelease();
        depth = 0;
        parent = null;
    }
}
