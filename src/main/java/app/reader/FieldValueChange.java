package app.reader;

/** Undo step for a form field edit: puts back the value and changed mark it had before. */
public final class FieldValueChange implements Runnable {
    public final FormField field;
    public final String oldValue;
    public final boolean oldChanged;

    public FieldValueChange(FormField field, String oldValue, boolean oldChanged) {
        this.field = field;
        this.oldValue = oldValue;
        this.oldChanged = oldChanged;
    }

    @Override
    public final void run() {
        field.value = oldValue;
        field.changed = oldChanged;
    }
}
