// Stand-in for the PDF engine's document (com.soldebex.pdf.PDFDoc); the document work is handed to PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PDFDoc {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, PDFDoc> docs = new ConcurrentHashMap<>();

    private final long handle = nextHandle.getAndIncrement();
    private final String path;
    private PDDocument document;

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
     * Saves the document to the path; the save mode and progress object are not used.
     */
    public void a(String path, SDFDoc.a_2 mode, Object progress) throws PDFNetException {
        try {
            opened().save(new File(path));
        } catch (IOException e) {
            throw new PDFNetException("save", e);
        }
    }
}
