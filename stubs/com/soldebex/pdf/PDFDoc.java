// Stand-in for the PDF engine's document (com.soldebex.pdf.PDFDoc); the document work is handed to PDFBox.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;
import com.soldebex.fdf.FDFDoc;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PDFDoc implements com.soldebex.sdf.a_2 {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, PDFDoc> docs = new ConcurrentHashMap<>();

    private final long handle = nextHandle.getAndIncrement();
    private final String path;
    private PDDocument document;
    private final ReentrantLock lock = new ReentrantLock();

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
}
