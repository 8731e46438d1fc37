// Stand-in for the PDF engine's security handler (com.soldebex.sdf.SecurityHandler), read from PDFBox's permissions.
package com.soldebex.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

public class SecurityHandler {

    private final AccessPermission permission;
    private final boolean opened;

    public SecurityHandler(AccessPermission permission, boolean opened) {
        this.permission = permission;
        this.opened = opened;
    }

    /**
     * 0 owner, 1 open, 2 document use (opening and reading), 3 modify, 4 extract content, 5 annotations,
     * 6 fill forms, 7 print.
     */
    public boolean getPermission(int p) {
        switch (p) {
            case 0:
                return permission.isOwnerPermission();
            case 1:
            case 2:
                return opened;
            case 3:
                return opened && permission.canModify();
            case 4:
                return opened && permission.canExtractContent();
            case 5:
                return opened && permission.canModifyAnnotations();
            case 6:
                return opened && permission.canFillInForm();
            case 7:
                return opened && permission.canPrint();
            default:
                return false;
        }
    }
}
