// Stand-in for the PDF engine's document (com.soldebex.pdf.PDFDoc); the document work is handed to PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.fdf.FDFDoc;
import com.soldebex.pdf.annots.FileAttachment;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.util.Matrix;

public class PDFDoc implements com.soldebex.sdf.a_2 {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, PDFDoc> docs = new ConcurrentHashMap<>();

    private final long handle = nextHandle.getAndIncrement();
    private final String path;
    private PDDocument document;
    private final ReentrantLock lock = new ReentrantLock();
    private boolean securityChanged;

    /**
     * Opens the file. One that needs a password stays locked until unlockWithPassword; one that is
     * not a PDF throws.
     */
    public PDFDoc(String path) throws PDFNetException {
        this.path = path;
        try {
            document = Loader.loadPDF(new File(path));
        } catch (InvalidPasswordException e) {
            document = null;
        } catch (IOException e) {
            throw new PDFNetException("PDFDoc", e);
        }
        docs.put(handle, this);
    }

    /**
     * A document made in memory (no file behind it).
     */
    PDFDoc(PDDocument document) {
        this.path = null;
        this.document = document;
        docs.put(handle, this);
    }

    public static PDFDoc __Create(long handle) {
        return docs.get(handle);
    }

    public long getHandle() {
        return handle;
    }

    public String getDocumentId() {
        return path + "#" + handle;
    }

    /**
     * The file's path.
     */
    public String x() {
        return path;
    }

    /**
     * Null for a document that is not encrypted.
     */
    public SecurityHandler getSecurityHandler() {
        if (document != null && !document.isEncrypted()) {
            return null;
        }
        return new SecurityHandler(document != null ? document.getCurrentAccessPermission()
                : new org.apache.pdfbox.pdmodel.encryption.AccessPermission(), document != null);
    }

    /**
     * True when the document opened without a password.
     */
    public boolean initSecurityHandler() {
        return document != null;
    }

    /**
     * Whether the file is damaged: its cross-reference table or trailer could not be read as they
     * stand, so the document opened only as PDFBox rebuilt them from the objects it found.
     */
    public boolean wasRepaired() {
        if (path == null) {
            return false;
        }
        try (RandomAccessRead source = new RandomAccessReadBufferedFile(path);
             PDDocument strict = new PDFParser(source).parse(false)) {
            return false;
        } catch (InvalidPasswordException e) {
            // read as it stands, up to the password
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public boolean unlockWithPassword(String password) {
        try {
            PDDocument unlocked = Loader.loadPDF(new File(path), password);
            if (document != null) {
                document.close();
            }
            document = unlocked;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private PDDocument opened() throws PDFNetException {
        if (document == null) {
            throw new PDFNetException("", 0, "PDFDoc.java", "opened", "The document needs a password");
        }
        return document;
    }

    public int getPageCount() throws PDFNetException {
        return opened().getNumberOfPages();
    }

    /**
     * Pages are numbered from 1.
     */
    public Page getPage(int pageNum) throws PDFNetException {
        PDDocument d = opened();
        if (pageNum < 1 || pageNum > d.getNumberOfPages()) {
            throw new PDFNetException("", 0, "PDFDoc.java", "getPage", "No page " + pageNum);
        }
        return new Page(d.getPage(pageNum - 1));
    }

    /**
     * The first bookmark of the document's outline; null when it has none.
     */
    public Bookmark getFirstBookmark() throws PDFNetException {
        org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline outline = opened().getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : Bookmark.of(document, outline.getFirstChild());
    }

    public Page b(int pageNum) throws PDFNetException {
        return getPage(pageNum);
    }

    /**
     * Saves the document to the path, through a file beside it, so the path may be the file the
     * document was opened from. INCREMENTAL appends the changes to the bytes the document was opened
     * from, where it was opened from a file and its protection is unchanged; otherwise, and with
     * REMOVE_UNUSED, the whole document is written anew, with only the objects it still uses. The
     * progress object is not used.
     */
    public void a(String path, SDFDoc.a_2 mode, Object progress) throws PDFNetException {
        PDDocument d = opened();
        File target = new File(path);
        File temp = new File(target.getAbsoluteFile().getParentFile(), "." + target.getName() + ".saving");
        try {
            if (mode == SDFDoc.a_2.INCREMENTAL && this.path != null && !securityChanged) {
                try (OutputStream out = new FileOutputStream(temp)) {
                    d.saveIncremental(out);
                }
            } else {
                d.save(temp);
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            throw new PDFNetException("save", e);
        }
    }

    /**
     * Opens a document held in memory; it has no path.
     */
    public PDFDoc(byte[] data) throws PDFNetException {
        this.path = null;
        try {
            document = Loader.loadPDF(data);
        } catch (IOException e) {
            throw new PDFNetException("PDFDoc", e);
        }
        docs.put(handle, this);
    }

    public long z() {
        return handle;
    }

    public boolean b() {
        return initSecurityHandler();
    }

    /**
     * An engine option the stand-in has no counterpart for: it is taken and changes nothing.
     */
    public void a(boolean option) {
    }

    /**
     * Closes the document.
     */
    public void a() throws PDFNetException {
        docs.remove(handle);
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            throw new PDFNetException("close", e);
        }
    }

    /**
     * Exports the annotations (the flags are not used).
     */
    public FDFDoc c(int flags) throws PDFNetException {
        return new FDFDoc(opened());
    }

    /**
     * An iterator over the pages.
     */
    public k i() throws PDFNetException {
        return new k(opened());
    }

    /**
     * Locks the document for this thread; ao.b unlocks it.
     */
    public void t() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * The saved document's bytes (flags and progress object are not used).
     */
    public byte[] a(long flags, Object progress) throws PDFNetException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            opened().save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new PDFNetException("save", e);
        }
    }

    public void a(String path, long flags, Object progress) throws PDFNetException {
        a(path, (SDFDoc.a_2) null, progress);
    }

    /**
     * The PDFBox document (the tools library's stand-in reads the words of its pages).
     */
    public PDDocument pdDocument() throws PDFNetException {
        return opened();
    }

    /**
     * Inserts an empty page of the given size (PDF units) so that it becomes page pageNum; one
     * past the last page appends it.
     */
    public Page insertBlankPage(int pageNum, double width, double height) throws PDFNetException {
        PDDocument d = opened();
        if (pageNum < 1 || pageNum > d.getNumberOfPages() + 1) {
            throw new PDFNetException("", 0, "PDFDoc.java", "insertBlankPage", "No page " + pageNum);
        }
        PDPage page = new PDPage(new PDRectangle((float) width, (float) height));
        if (pageNum > d.getNumberOfPages()) {
            d.addPage(page);
        } else {
            d.getPages().insertBefore(page, d.getPage(pageNum - 1));
        }
        return new Page(page);
    }

    public void deletePage(int pageNum) throws PDFNetException {
        PDDocument d = opened();
        if (pageNum < 1 || pageNum > d.getNumberOfPages()) {
            throw new PDFNetException("", 0, "PDFDoc.java", "deletePage", "No page " + pageNum);
        }
        d.removePage(pageNum - 1);
    }

    /**
     * Draws each annotation's appearance (made first where it has none) into its page, and the
     * form fields' too, and removes them; links stay, hidden annotations and pop-ups go.
     */
    public void flattenAnnotations() throws PDFNetException {
        PDDocument d = opened();
        try {
            PDAcroForm form = d.getDocumentCatalog().getAcroForm(null);
            if (form != null) {
                form.flatten();
            }
            for (PDPage page : d.getPages()) {
                List<PDAnnotation> annotations = page.getAnnotations();
                if (annotations.isEmpty()) {
                    continue;
                }
                List<PDAnnotation> kept = new ArrayList<>();
                try (PDPageContentStream cs = new PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    for (PDAnnotation annotation : annotations) {
                        if (annotation instanceof PDAnnotationLink) {
                            kept.add(annotation);
                        } else if (!(annotation instanceof PDAnnotationPopup) && !annotation.isHidden() && !annotation.isNoView()) {
                            drawAppearance(d, cs, annotation);
                        }
                    }
                }
                page.setAnnotations(kept);
            }
        } catch (IOException e) {
            throw new PDFNetException("flattenAnnotations", e);
        }
    }

    private static void drawAppearance(PDDocument d, PDPageContentStream cs, PDAnnotation annotation) throws IOException {
        if (annotation.getNormalAppearanceStream() == null) {
            annotation.constructAppearances(d);
        }
        PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
        PDRectangle rect = annotation.getRectangle();
        if (appearance == null || rect == null || appearance.getBBox() == null) {
            return;
        }
        // the appearance's box, after its own matrix, is fitted to the annotation's rectangle
        Rectangle2D box = appearance.getBBox().transform(appearance.getMatrix()).getBounds2D();
        Matrix fit = Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY());
        fit.concatenate(Matrix.getScaleInstance(box.getWidth() > 0 ? rect.getWidth() / (float) box.getWidth() : 1,
                box.getHeight() > 0 ? rect.getHeight() / (float) box.getHeight() : 1));
        fit.concatenate(Matrix.getTranslateInstance((float) -box.getX(), (float) -box.getY()));
        cs.saveGraphicsState();
        cs.transform(fit);
        cs.drawForm(appearance);
        cs.restoreGraphicsState();
    }

    /**
     * From the next save on, the file opens only with the password (AES, 256 bits); an empty or
     * null password takes the protection away.
     */
    public void setPassword(String password) throws PDFNetException {
        PDDocument d = opened();
        securityChanged = true;
        if (password == null || password.isEmpty()) {
            d.setAllSecurityToBeRemoved(true);
            return;
        }
        StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
        policy.setEncryptionKeyLength(256);
        try {
            d.protect(policy);
        } catch (IOException e) {
            throw new PDFNetException("setPassword", e);
        }
    }

    /**
     * Makes the document smaller: each image is scaled down to at most maxImageDpi where it is
     * drawn (no limit when 0) and stored as JPEG of the given quality (0 to 1) where that is
     * smaller; content streams stored plain are compressed. A save with REMOVE_UNUSED then also
     * leaves out what nothing uses.
     */
    public void compress(int maxImageDpi, float imageQuality) throws PDFNetException {
        PDDocument d = opened();
        try {
            Map<COSBase, PDImageXObject> replaced = new HashMap<>();
            for (PDPage page : d.getPages()) {
                Iterator<PDStream> contents = page.getContentStreams();
                while (contents.hasNext()) {
                    deflate(contents.next().getCOSObject());
                }
                ContentScanner scanner = new ContentScanner(page);
                scanner.processPage(page);
                compressImages(d, page.getResources(), scanner.imageSizes, maxImageDpi, imageQuality, replaced);
            }
        } catch (IOException e) {
            throw new PDFNetException("compress", e);
        }
    }

    private static void deflate(COSStream stream) throws IOException {
        if (stream.getFilters() != null) {
            return;
        }
        byte[] data;
        try (InputStream in = stream.createInputStream()) {
            data = in.readAllBytes();
        }
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(data);
        }
    }

    private static void compressImages(PDDocument d, PDResources resources, Map<COSBase, float[]> sizes, int maxDpi,
            float quality, Map<COSBase, PDImageXObject> replaced) throws IOException {
        if (resources == null) {
            return;
        }
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(name);
            if (xObject instanceof PDFormXObject) {
                deflate(xObject.getCOSObject());
                compressImages(d, ((PDFormXObject) xObject).getResources(), sizes, maxDpi, quality, replaced);
            } else if (xObject instanceof PDImageXObject) {
                COSBase key = xObject.getCOSObject();
                if (!replaced.containsKey(key)) {
                    replaced.put(key, smallerImage(d, (PDImageXObject) xObject, sizes.get(key), maxDpi, quality));
                }
                if (replaced.get(key) != null) {
                    resources.put(name, replaced.get(key));
                }
            }
        }
    }

    /**
     * The image scaled to maxDpi over the largest size it is drawn at (PDF units), as JPEG; null
     * when that is not smaller or the image can't be read.
     */
    private static PDImageXObject smallerImage(PDDocument d, PDImageXObject image, float[] drawnSize, int maxDpi,
            float quality) {
        if (image.isStencil()) {
            return null;
        }
        try {
            BufferedImage pixels = image.getImage();
            int width = pixels.getWidth();
            int height = pixels.getHeight();
            if (drawnSize != null && maxDpi > 0) {
                width = Math.max(1, Math.min(width, (int) Math.ceil(drawnSize[0] / 72 * maxDpi)));
                height = Math.max(1, Math.min(height, (int) Math.ceil(drawnSize[1] / 72 * maxDpi)));
            }
            if (width != pixels.getWidth() || height != pixels.getHeight()) {
                BufferedImage scaled = new BufferedImage(width, height, pixels.getColorModel().hasAlpha()
                        ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(pixels, 0, 0, width, height, null);
                g.dispose();
                pixels = scaled;
            }
            PDImageXObject jpeg = JPEGFactory.createFromImage(d, pixels, quality);
            return storedLength(jpeg) < storedLength(image) ? jpeg : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long storedLength(PDImageXObject image) throws IOException {
        PDImageXObject mask = image.getSoftMask();
        return image.getCOSObject().getLength() + (mask != null ? mask.getCOSObject().getLength() : 0);
    }

    /**
     * The files the document carries: those of its embedded-files list, then those of its pages'
     * file attachment annotations, each once.
     */
    public List<FileAttachment> getFileAttachments() throws PDFNetException {
        PDDocument d = opened();
        List<PDComplexFileSpecification> specs = new ArrayList<>();
        try {
            PDDocumentNameDictionary names = d.getDocumentCatalog().getNames();
            if (names != null && names.getEmbeddedFiles() != null) {
                addEmbeddedFiles(names.getEmbeddedFiles(), specs);
            }
            for (PDPage page : d.getPages()) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    if (annotation instanceof PDAnnotationFileAttachment) {
                        PDFileSpecification spec = ((PDAnnotationFileAttachment) annotation).getFile();
                        if (spec instanceof PDComplexFileSpecification) {
                            specs.add((PDComplexFileSpecification) spec);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new PDFNetException("getFileAttachments", e);
        }
        List<FileAttachment> attachments = new ArrayList<>();
        List<COSBase> seen = new ArrayList<>();
        for (PDComplexFileSpecification spec : specs) {
            FileSpec file = new FileSpec(spec);
            if (file.embedded() != null && !seen.contains(spec.getCOSObject())) {
                seen.add(spec.getCOSObject());
                attachments.add(new FileAttachment(file));
            }
        }
        return attachments;
    }

    private static void addEmbeddedFiles(PDNameTreeNode<PDComplexFileSpecification> node,
            List<PDComplexFileSpecification> specs) throws IOException {
        if (node.getNames() != null) {
            specs.addAll(node.getNames().values());
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                addEmbeddedFiles(kid, specs);
            }
        }
    }
}
