package com.vd.tyrix.print;

import java.awt.print.PrinterException;

/**
 * Something the user can print, such as the editor's current document.
 */
@FunctionalInterface
public interface PrintTarget {
    /**
     * Asks the user for a printer and prints; a cancelled print dialog prints nothing.
     */
    void print() throws PrinterException;
}
