package afm;

import java.util.List;

import util.Ligature;

/** One character line of an AFM file's char metrics section. */
public final class CharMetric {
    public int code;
    public float width;
    public String name;
    public List<Ligature> ligatures;
}
