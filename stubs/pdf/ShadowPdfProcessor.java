// A stand-in for the PDF engine that Robolectric lacks (host code, not the app's): on SDK 35 PdfRenderer
// and its Page hand every call to the hidden android.graphics.pdf.PdfProcessor, so this shadow of it lets
// the real PdfRenderer code run, handing the work on to Apache PDFBox. Registered in
// src/test/resources/robolectric.properties.

import static android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = VANILLA_ICE_CREAM)
public class ShadowPdfProcessor {
  private PDDocument doc;

  @Implementation
  protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
    ensurePdfDestroyed();
    // Reads the whole file from its start; the descriptor stays open, PdfRenderer closes it.
    FileInputStream in = new FileInputStream(input.getFileDescriptor());
    in.getChannel().position(0);
    doc = Loader.loadPDF(in.readAllBytes());
  }

  @Implementation
  protected int getNumPages() {
    return doc.getNumberOfPages();
  }

  @Implementation
  protected int getPageWidth(int page) {
    return Math.round(doc.getPage(page).getCropBox().getWidth());
  }

  @Implementation
  protected int getPageHeight(int page) {
    return Math.round(doc.getPage(page).getCropBox().getHeight());
  }

  @Implementation
  protected void retainPage(int page) {}

  @Implementation
  protected void releasePage(int page) {}

  /** Draws the page over the whole bitmap (the app passes no clip and no transform). */
  @Implementation
  protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms)
      throws IOException {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] px = new int[w * h];
    bitmap.getPixels(px, 0, w, 0, 0, w, h);
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, px, 0, w);
    Graphics2D g = image.createGraphics();
    g.setBackground(Color.WHITE); // PDFBox clears the page with it; black by default
    PDRectangle box = doc.getPage(page).getCropBox();
    g.scale(w / box.getWidth(), h / box.getHeight());
    new PDFRenderer(doc).renderPageToGraphics(page, g);
    g.dispose();
    image.getRGB(0, 0, w, h, px, 0, w);
    bitmap.setPixels(px, 0, w, 0, 0, w, h);
  }

  @Implementation
  protected void ensurePdfDestroyed() throws IOException {
    if (doc != null) doc.close();
    doc = null;
  }
}
