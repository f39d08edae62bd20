package pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in, not app code: Robolectric has no native PdfRenderer. It reads the whole PDF behind the
 * descriptor into Apache PDFBox, which reports the page count and sizes and renders the pages
 * (see ShadowPdfRendererPage).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    PDDocument document;
    PDFRenderer renderer;
    private boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        document = Loader.loadPDF(in.readAllBytes());
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @org.robolectric.annotation.RealObject
    private PdfRenderer realRenderer;

    void pageClosed() {
        pageOpen = false;
    }

    @Implementation
    protected void close() {
        // The descriptor is read but never closed here, whereas PdfRenderer takes ownership of it
        // and closes it when the renderer closes.
        throwIfClosed();
        try {
            document.close();
        } catch (IOException ignored) {
        }
        document = null;
    }

    @Implementation
    protected void finalize() {}

    void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }
}
