package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in, not app code: a page of ShadowPdfRenderer. Sizes are in points, as on a device; render
 * draws the page through PDFBox over the bitmap's pixels, with the given transform (or scaled to the
 * bitmap when there is none) and clip.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;
    private PDRectangle box;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
        this.box = owner.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box.getHeight();
    }

    /**
     * renderMode is ignored and the bitmap's config is not checked, whereas
     * PdfRenderer.Page.render throws IllegalArgumentException for a bitmap that is not ARGB_8888
     * or for a mode other than display or print.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (closed) throw new IllegalStateException("Already closed");
        int width = destination.getWidth();
        int height = destination.getHeight();
        AffineTransform at;
        if (transform == null) {
            at = AffineTransform.getScaleInstance(width / box.getWidth(), height / box.getHeight());
        } else {
            float[] v = new float[9];
            transform.getValues(v);
            at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
        }
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (destClip != null) g.setClip(destClip.left, destClip.top, destClip.width(), destClip.height());
            g.transform(at);
            owner.renderer.renderPageToGraphics(index, g, 1f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, width, height, pixels, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
        owner.pageClosed();
    }

    @Implementation
    protected void finalize() {}
}
