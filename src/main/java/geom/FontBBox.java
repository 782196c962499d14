package geom;

/** A font's bounding box: lower-left x, y and upper-right x, y in glyph units. */
public final class FontBBox {
    public float llx, lly, urx, ury;
}
