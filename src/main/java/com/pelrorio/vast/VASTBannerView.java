/*
 * Shows a VAST companion banner as a full-size image scaled to fit, and reports clicks on it as
 * CLICK control events through the shared dispatcher. prepare downloads the companion's bitmap and
 * runs the caller's callback once the load ends, whether it worked or not; dispose later clears
 * the view and recycles that bitmap. With no companion the view stays blank and prepare just runs
 * the callback.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.vast.model.VASTCompanion;

public class VASTBannerView extends ImageView implements View.OnClickListener {

    private static final String TAG = VASTBannerView.class.getSimpleName();

    private final VASTCompanion companion;
    protected final EventDispatcher dispatcher;

    private Bitmap image;

    public VASTBannerView(Context context, VASTCompanion companion, EventDispatcher dispatcher) {
        super(context);

        this.companion = companion;
        this.dispatcher = dispatcher;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(this);
    }

    /**
     * True when there is no companion, so nothing would be shown.
     */
    public boolean isEmpty() {
        return companion == null;
    }

    public void prepare(final Runnable callback) {
        if(companion == null) {
            callback.run();
            return;
        }

        BitmapLoader loader = new BitmapLoader();
        loader.GET(companion.url, new ICallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                Log.d(TAG, "Load banner image success");
                image = result;
                // The bitmap is set through post so that the view is touched on its UI thread; the
                // callback below runs without waiting for that.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(image);
                    }
                });

                callback.run();
            }

            @Override
            public void onFail(Throwable error) {
                Log.e(TAG, "Load banner image failed", error);
                // A failed load still runs the callback so the caller is not left waiting; the
                // view then stays blank.
                callback.run();
            }
        });
    }

    /**
     * Releases the loaded bitmap on the view's UI thread, once the view no longer draws it.
     */
    public void dispose() {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(null);
                if (image != null) {
                    image.recycle();
                    image = null;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.CLICK));
    }
}
