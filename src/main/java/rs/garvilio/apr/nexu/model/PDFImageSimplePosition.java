/*
 * Pairs one of four corner positions for a PDF image with a name. toString returns only that name,
 * and the position is read back through its getter.
 */
package rs.garvilio.apr.nexu.model;

public class PDFImageSimplePosition {

    public enum SimpleImagePosition {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    SimpleImagePosition imagePosition;

    String name;

    public PDFImageSimplePosition(SimpleImagePosition pos, String name) {
        imagePosition = pos;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public SimpleImagePosition getImagePosition() {
        return imagePosition;
    }
}
