/*
 * Builds the PDF bytes in memory when writeTo runs. startPage hands each page a canvas over a
 * white ARGB bitmap and keeps that bitmap, so whatever the app draws before writeTo lands in it.
 * writeTo then writes a catalog, a page tree and, for each kept bitmap, a page object, a content
 * stream and a deflated RGB image, followed by the cross-reference table and trailer.
 */
package my.com.jallevo.pkopitiamv1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric
 * lacks: each page is drawn on a bitmap, and writeTo() writes a PDF with one image per page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * One bitmap per startPage call, in call order. Their order is the page order in the file.
     */
    private final ArrayList<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // A new bitmap starts transparent, and the alpha channel is dropped when written, so
        // undrawn areas come out white rather than black.
        bitmap.eraseColor(Color.WHITE);
        pages.add(bitmap);
        // The real Page class is built by reflection around the shadow's own Canvas, so app
        // drawing goes to the bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Nothing to flush, since drawing already went straight into the kept bitmap.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Buffered so that pdf.size() gives each object's byte offset for the xref table.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Page i becomes object 3+3i, because objects 1 and 2 are the catalog and page tree. With
        // two pages the kids list is "3 0 R 6 0 R ".
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = pages.get(i);
            // The page's content stream is object first+1 and its image is first+2.
            int w = bitmap.getWidth(), h = bitmap.getHeight(), first = 3 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (first + 1)
                    + " 0 R /Resources << /XObject << /Im" + i + " " + (first + 2) + " 0 R >> >> >>");
            // Scales the unit-square image to w by h points, so one bitmap pixel maps to one
            // point.
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q").getBytes(StandardCharsets.US_ASCII);
            stream(pdf, offsets, "<< /Length " + content.length + " >>", content);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(rgb)) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int pixel = bitmap.getPixel(x, y);
                        // Writes red, green and blue from the ARGB int, dropping alpha. Row 0 is
                        // written first, which PDF images take as the top row.
                        deflate.write(new byte[]{(byte) (pixel >> 16), (byte) (pixel >> 8), (byte) pixel});
                    }
                }
            }
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>", rgb.toByteArray());
        }
        // The startxref value must be the byte offset of the "xref" keyword.
        int xref = pdf.size();
        // Entry 0 is the mandatory free entry, so the count is objects+1. Two pages give 7 objects
        // and a count of 8.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry must be exactly 20 bytes: a 10-digit offset, generation 00000, "n", space
            // and newline.
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /**
     * An object's number is its 1-based position in offsets, so objects must be written in
     * numbering order.
     */
    private static void object(ByteArrayOutputStream pdf, ArrayList<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void stream(ByteArrayOutputStream pdf, ArrayList<Integer> offsets, String dictionary, byte[] data) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
        pdf.write(data);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
