package afm;

import geom.FontBBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The font metrics that DocumentStore.parseAfm keeps from an AFM file. */
public final class AfmFont {
    public String fontName;
    public String familyName;
    public FontBBox fontBBox;
    public String encodingScheme;
    public String characterSet;
    public float capHeight;
    public float xHeight;
    public float ascender;
    public float descender;
    public final List<String> comments = new ArrayList<>();
    public float italicAngle;
    public List<CharMetric> charMetrics;
    public Map<String, CharMetric> charMetricsByName;
}
