// Stand-in for com.dantsu.escposprinter.exceptions.EscPosEncodingException (ESC/POS printer library, not served here).
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String message) {
        super(message);
    }
}
