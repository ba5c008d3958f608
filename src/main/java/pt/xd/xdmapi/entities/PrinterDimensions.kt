package pt.xd.xdmapi.entities

/**
 * Resolution (dpi), paper width (mm) and characters per line of a printer
 */
class PrinterDimensions(val printerDpi: Int, val printerWidth: Float, val numberOfCharacters: Int)
