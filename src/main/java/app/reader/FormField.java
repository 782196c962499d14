package app.reader;

import java.util.ArrayList;

/** A form field read from the document, with its current and original value and its widgets. */
public final class FormField {
    public final ArrayList<AnnotationTextCache> kids = new ArrayList<>();
    public int type;
    public String name;
    public int alignment;
    public String value = "";
    public String defaultValue = "";
    public String[] exportValues;
    public String[] displayValues;
    public boolean changed;
    public boolean multiline;
    public boolean readOnly;
    public float fontSizeOverride;
    /**
     * -1 when the field sets no limit.
     */
    public int maxLength = -1;

    /**
     * For choice fields, returns the display value at the index whose export value equals value.
     * Otherwise, or when nothing matches, returns value itself.
     */
    public String getDisplayValue() {
        if (type == 4 && exportValues != null) {
            for (int i = 0; i < exportValues.length; i++) {
                if (exportValues[i].equals(value) && displayValues != null && i < displayValues.length)
                    return displayValues[i];
            }
        }
        return value;
    }
}
