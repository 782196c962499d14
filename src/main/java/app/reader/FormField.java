package app.reader;

import java.util.ArrayList;

/** A form field read from the document, with its current and original value and its widgets. */
public final class FormField {
    public final ArrayList<AnnotationTextCache> kids = new ArrayList<>();
    public int type;
    public String name;
    public int flags;
    public String value = "";
    public String defaultValue = "";
    public String[] options;
    public String[] exportValues;
    public boolean checked;
    public boolean multiline;
    public boolean readOnly;
    public float fontSizeOverride;
    /**
     * -1 when the field sets no limit.
     */
    public int maxLength = -1;

    /**
     * For choice fields, returns the export value at the index whose option equals value.
     * Otherwise, or when nothing matches, returns value itself.
     */
    public String getDisplayValue() {
        if (type == 4 && options != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(value) && exportValues != null && i < exportValues.length)
                    return exportValues[i];
            }
        }
        return value;
    }
}
