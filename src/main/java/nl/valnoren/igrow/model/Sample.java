package nl.valnoren.igrow.model;

/**
 * One row of t_sample: length in millimetres, weight in grams, timestamp in milliseconds.
 */
public class Sample {
    public long sampleId;
    public long childId;
    public long timestamp;
    public float length;
    public long weight;
    public int breastfed;
    public int source;
}
